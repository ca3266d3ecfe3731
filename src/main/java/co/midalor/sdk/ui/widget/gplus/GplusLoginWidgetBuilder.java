/*
 * Specializes the login widget for the "Google+" plugin key, with a fixed widget id and tap action
 * name. Its addAttributes override runs during the superclass constructor. When the Google+ plugin
 * is missing or reports its service as unavailable, the override appends a size attribute of {0,0}
 * before passing the collection on, so the widget is built with zero size.
 */
package co.midalor.sdk.ui.widget.gplus;

import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.ui.widget.facebook.LoginWidgetBuilder;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PSizeAttribute;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

import java.util.Collection;

public class GplusLoginWidgetBuilder extends LoginWidgetBuilder {

    public static final String SIGN_IN_WITH_GPLUS_WIDGET_ID = "sign-in-with-gplus-widget";

    /**
     * Holds the same string as the widget id, so the XML tag and the widget id match.
     */
    public static final String PEGASUS_XML_TAG = "sign-in-with-gplus-widget";

    public static final String SIGN_IN_WITH_GPLUS_ON_TAP_ACTION_NAME = "signInWithGooglePlus";

    public GplusLoginWidgetBuilder() {
        super(SIGN_IN_WITH_GPLUS_ON_TAP_ACTION_NAME, "Google+", SIGN_IN_WITH_GPLUS_WIDGET_ID);
    }

    @Override
    public IXMLSceneConcreteViewBuilder<View> addAttributes(Collection<IXMLSceneAttribute> attrCollection) {
        RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(
                "Google+");
        // Both a missing plugin and an unavailable service shrink the widget. Otherwise no size
        // attribute is added and the layout decides the size.
        if (plugin == null || !plugin.isServiceAvailable()) {
            PSizeAttribute sizeAttribute = new PSizeAttribute();
            sizeAttribute.setupValue("{0,0}");
            attrCollection.add(sizeAttribute);
        }

        // The superclass then applies the attributes, including the id attribute added by the
        // LoginWidgetBuilder constructor.
        return super.addAttributes(attrCollection);
    }
}
