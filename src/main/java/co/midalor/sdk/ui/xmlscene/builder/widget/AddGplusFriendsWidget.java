/*
 * Scene builder for the add-gplus-friends-widget tag, storing a contactsAddedMessage string as the
 * Facebook and phone contact widgets do. When attributes are added, it asks the authentication
 * manager for the connect plugin registered as "Google+". If there is none, or its service is not
 * available, it appends a zero size attribute before passing the collection to the base builder.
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

/**
 * Container of the controls that add Google+ friends, collapsed when Google+ can't be used.
 */
public class AddGplusFriendsWidget extends AbsPWidgetBuilder {
    public static final String PEGASUS_XML_TAG = "add-gplus-friends-widget";
    private String             contactsAddedMessage;

    public String getContactsAddedMessage() {
        return contactsAddedMessage;
    }

    public void setContactsAddedMessage(String contactsAddedMessage) {
        this.contactsAddedMessage = contactsAddedMessage;
    }

    @Override
    public IXMLSceneConcreteViewBuilder<View> addAttributes(Collection<IXMLSceneAttribute> coll) {
        // Collapse the widget to zero size if the Google+ plugin isn't available
        RaveConnectPlugin connectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Google+");
        if (connectPlugin == null || !connectPlugin.isServiceAvailable()) {
            PSizeAttribute size = new PSizeAttribute();
            size.setupValue("{0,0}");
            // The zero size goes into the caller's own collection, which must therefore be
            // modifiable, and the caller still holds it after the call.
            coll.add(size);
        }
        return super.addAttributes(coll);
    }
}
