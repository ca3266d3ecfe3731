/*
 * Scene builder for the add-fb-friends-widget tag that adds only a contactsAddedMessage string to
 * its base builder, stored and returned as set and null until set.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * Container of the controls that add Facebook friends.
 */
public class AddFacebookFriendsWidget extends AbsPWidgetBuilder {
    public static final String PEGASUS_XML_TAG = "add-fb-friends-widget";
    private String             contactsAddedMessage;

    public String getContactsAddedMessage() {
        return contactsAddedMessage;
    }

    public void setContactsAddedMessage(String contactsAddedMessage) {
        this.contactsAddedMessage = contactsAddedMessage;
    }
}
