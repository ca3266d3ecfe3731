package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * Container of the controls that recommend the game by e-mail, with the e-mail's subject and
 * HTML body.
 */
public class EmailRecommendWidget extends AbsPWidgetBuilder {
    public static final String PEGASUS_XML_TAG = "email-recommend-widget";
    /**
     * Subject and HTML body are stored as given, with no escaping or checking, and stay null until
     * set.
     */
    private String             subject;
    private String             htmlBody;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }
}
