/*
 * Scene builder for the facebook-connect-widget tag that adds only a connectedMessage string to
 * its base builder, stored and returned as set and null until set.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * Container of the Facebook connect controls.
 */
public class FacebookConnectWidget extends AbsPWidgetBuilder {
    public static final String PEGASUS_XML_TAG = "facebook-connect-widget";
    private String             connectedMessage;

    public String getConnectedMessage() {
        return connectedMessage;
    }

    public void setConnectedMessage(String connectedMessage) {
        this.connectedMessage = connectedMessage;
    }
}
