/*
 * Text attribute whose passTo forwards the message to whichever of three add-friends widgets owns
 * it: Facebook, Google+ or phone contacts.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import co.midalor.sdk.ui.xmlscene.builder.widget.AddFacebookFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddGplusFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddPhoneContactsWidget;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

/**
 * This passes the contacts added message text to whichever add-friends widget owns the attribute.
 */
public class ContactsAddedMessage extends WidgetTextAttribute {

    public static final String ATTRIBUTE_NAME = "contactsAddedMessage";

    @Override
    protected void passTo(IXMLSceneConcreteViewBuilder owner, String message) {
        // Checked one type at a time, so the first match receives the message. An owner of any
        // other type is left untouched, and the message is dropped without an error.
        if (owner instanceof AddFacebookFriendsWidget) {
            ((AddFacebookFriendsWidget)owner).setContactsAddedMessage(message);
        } else if (owner instanceof AddGplusFriendsWidget) {
            ((AddGplusFriendsWidget)owner).setContactsAddedMessage(message);
        } else if (owner instanceof AddPhoneContactsWidget) {
            ((AddPhoneContactsWidget)owner).setContactsAddedMessage(message);
        }
    }
}
