/*
 * Builds the Google+ connect widget from scene XML, and hides it when the "Google+" connect plugin
 * is missing or reports its service as unavailable, by adding a zero size attribute before the
 * inherited attribute handling runs.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PSizeAttribute;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import java.util.Collection;

public class GPlusConnectWidget extends AbsPWidgetBuilder {
    public static final String PEGASUS_XML_TAG = "gplus-connect-widget";
    private String             connectedMessage;

    public String getConnectedMessage() {
        return connectedMessage;
    }

    public void setConnectedMessage(String connectedMessage) {
        this.connectedMessage = connectedMessage;
    }

    @Override
    public IXMLSceneConcreteViewBuilder<View> addAttributes(Collection<IXMLSceneAttribute> coll) {
        // Collapse the widget to zero size if the Google+ plugin isn't available
        RaveConnectPlugin connectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Google+");
        // The size attribute is appended to the caller's collection, so it is applied along with
        // the XML attributes; "{0,0}" gives a width and height of zero.
        if (connectPlugin == null || !connectPlugin.isServiceAvailable()) {
            PSizeAttribute size = new PSizeAttribute();
            size.setupValue("{0,0}");
            coll.add(size);
        }
        return super.addAttributes(coll);
    }
}
