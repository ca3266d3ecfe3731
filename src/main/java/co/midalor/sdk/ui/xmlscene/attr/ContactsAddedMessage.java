package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.sdk.ui.xmlscene.builder.widget.AddFacebookFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddGplusFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddPhoneContactsWidget;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * This passes the contacts added message text to whichever add-friends widget owns the attribute.
 */
public class ContactsAddedMessage implements IXMLSceneAttribute {

    public static final String ATTRIBUTE_NAME = "contactsAddedMessage";

    private String message;

    @Override
    public void setupValue(String value) {
        this.message = value;
    }

    @Override
    public void apply(BuildingResult buildingResult) {

    }

    @Override
    public void onPreBuildView(Context androidContext, IXMLSceneConcreteViewBuilder sceneContext,
                               IXMLSceneConcreteViewBuilder ownerContext) {
        if (ownerContext instanceof AddFacebookFriendsWidget) {
            ((AddFacebookFriendsWidget)ownerContext).setContactsAddedMessage(message);
        } else if (ownerContext instanceof AddGplusFriendsWidget) {
            ((AddGplusFriendsWidget)ownerContext).setContactsAddedMessage(message);
        } else if (ownerContext instanceof AddPhoneContactsWidget) {
            ((AddPhoneContactsWidget)ownerContext).setContactsAddedMessage(message);
        }
    }

    @Override
    public void apply(Context androidContext, XMLSceneViewBuilder sceneViewBuilder) {
    }
}
