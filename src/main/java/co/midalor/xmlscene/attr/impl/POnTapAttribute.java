/*
 * Binds a named tap action to the built view's click listener. The listener is looked up first on
 * the nearest widget builder, found by walking up from the view's own builder, and then on that
 * builder's listener provider. A null result is logged and still set.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.view.View;

import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.XMLSceneLog;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.IXMLSceneWidgetBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class POnTapAttribute implements IXMLSceneAttribute {

    private String actionName;

    private static String TAG = "POnTapAttribute";

    public POnTapAttribute() {
        super();
    }

    @Override
    public void setupValue(String value) {
        this.actionName = value;
    }

    @Override
    public void apply(BuildingResult result) {

        if (result == null || result.view == null || result.builder == null) return;

        View.OnClickListener listener = null;
        IXMLSceneWidgetBuilder parent = findWidgetParent(result.builder);
        if (parent != null) {
            listener = parent.getOnTapListenerByName(actionName);
        }

        // The provider is asked only when there is no widget builder or that builder had no
        // listener of that name.
        if (listener == null) {
            IOnTapListenerProvider provider = result.builder.getOnTapListenerProvider();
            if (provider != null) {
                listener = provider.getListenerByName(actionName);
            }
        }

        if (listener == null) {
            XMLSceneLog.w(TAG, "Tap listener for [" + actionName + "] is null");
        }

        // Setting null removes any click listener the view had before.
        result.view.setOnClickListener(listener);
    }

    /**
     * The builder itself is checked before its parents, so a widget builder resolves to itself.
     * instanceof is false for null, which lets the null test come second and end the walk at the
     * top.
     */
    private IXMLSceneWidgetBuilder findWidgetParent(IXMLSceneConcreteViewBuilder builder) {
        if (builder instanceof IXMLSceneWidgetBuilder) return (IXMLSceneWidgetBuilder) builder;
        if (builder == null) return null;
        return findWidgetParent(builder.getParentBuilder());
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder result) {
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder, IXMLSceneConcreteViewBuilder viewBuilder) {
    }
}
