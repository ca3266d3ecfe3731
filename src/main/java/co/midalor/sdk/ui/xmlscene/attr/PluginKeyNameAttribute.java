package co.midalor.sdk.ui.xmlscene.attr;

import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectWidget;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

/**
 * This passes the connect plugin key name to the connect widget that owns the attribute. It is
 * set while the scene builds, so before the scene calls the widget's init.
 */
public class PluginKeyNameAttribute extends WidgetTextAttribute {

    public static final String ATTRIBUTE_NAME = "pluginKeyName";

    @Override
    protected void passTo(IXMLSceneConcreteViewBuilder owner, String pluginKeyName) {
        // RaveConnectFriendsWidget is tested first; if it extends RaveConnectWidget, this order
        // keeps it on its own setter. Other owners ignore the key.
        if (owner instanceof RaveConnectFriendsWidget) {
            ((RaveConnectFriendsWidget)owner).setPluginKeyName(pluginKeyName);
        } else if (owner instanceof RaveConnectWidget) {
            ((RaveConnectWidget)owner).setPluginKeyName(pluginKeyName);
        }
    }
}
