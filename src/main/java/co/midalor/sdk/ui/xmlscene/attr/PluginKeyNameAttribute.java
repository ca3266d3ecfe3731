package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectWidget;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * This passes the connect plugin key name to the connect widget that owns the attribute. It is
 * set while the scene builds, so before the scene calls the widget's init.
 */
public class PluginKeyNameAttribute implements IXMLSceneAttribute {

    public static final String ATTRIBUTE_NAME = "pluginKeyName";

    private String pluginKeyName;

    @Override
    public void setupValue(String value) {
        this.pluginKeyName = value;
    }

    @Override
    public void apply(BuildingResult buildingResult) {

    }

    @Override
    public void onPreBuildView(Context androidContext, IXMLSceneConcreteViewBuilder sceneContext,
                               IXMLSceneConcreteViewBuilder ownerContext) {
        if (ownerContext instanceof RaveConnectFriendsWidget) {
            ((RaveConnectFriendsWidget)ownerContext).setPluginKeyName(pluginKeyName);
        } else if (ownerContext instanceof RaveConnectWidget) {
            ((RaveConnectWidget)ownerContext).setPluginKeyName(pluginKeyName);
        }
    }

    @Override
    public void apply(Context androidContext, XMLSceneViewBuilder sceneViewBuilder) {
    }
}
