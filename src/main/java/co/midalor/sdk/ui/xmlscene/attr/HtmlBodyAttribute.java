package co.midalor.sdk.ui.xmlscene.attr;

import co.midalor.sdk.ui.xmlscene.builder.widget.EmailRecommendWidget;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

/**
 * This passes the HTML e-mail body to the e-mail recommend widget that owns the attribute.
 */
public class HtmlBodyAttribute extends WidgetTextAttribute {

    public static final String ATTRIBUTE_NAME = "htmlBody";

    @Override
    protected void passTo(IXMLSceneConcreteViewBuilder owner, String htmlBody) {
        // Any other owner ignores the body, which is passed on as given.
        if (owner instanceof EmailRecommendWidget) {
            ((EmailRecommendWidget)owner).setHtmlBody(htmlBody);
        }
    }
}
