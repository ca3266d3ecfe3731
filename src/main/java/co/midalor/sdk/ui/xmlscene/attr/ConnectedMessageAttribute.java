/*
 * Passes a "connectedMessage" value from the scene XML to connect widget builders before their
 * views are built. setupValue stores the text as given, including null or empty text.
 * onPreBuildView then checks the owner builder against five widget types and calls
 * setConnectedMessage on the first that matches. The two apply methods do nothing, so the message
 * takes effect only if setupValue runs before onPreBuildView.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.sdk.ui.xmlscene.builder.widget.FacebookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GPlusConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.TwitterConnectWidget;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class ConnectedMessageAttribute implements IXMLSceneAttribute {

    private static final String TAG = "ConnectedMessageAttribute";

    public static final String ATTRIBUTE_NAME = "connectedMessage";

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
            IXMLSceneConcreteViewBuilder viewContext) {
        // The checks run in order and the first match wins. If any of these widget classes extends
        // another, the earlier check takes it, for example RaveConnectFriendsWidget is tested
        // before RaveConnectWidget. Builders of any other type ignore the message.
        if (viewContext instanceof FacebookConnectWidget) {
            ((FacebookConnectWidget)viewContext).setConnectedMessage(message);
        } else if (viewContext instanceof TwitterConnectWidget) {
            ((TwitterConnectWidget)viewContext).setConnectedMessage(message);
        } else if (viewContext instanceof GPlusConnectWidget) {
            ((GPlusConnectWidget)viewContext).setConnectedMessage(message);
        } else if (viewContext instanceof RaveConnectFriendsWidget) {
            ((RaveConnectFriendsWidget)viewContext).setConnectedMessage(message);
        } else if (viewContext instanceof RaveConnectWidget) {
            ((RaveConnectWidget)viewContext).setConnectedMessage(message);
        }
    }


    @Override
    public void apply(Context androidContext, XMLSceneViewBuilder sceneViewBuilder) {

    }

}
