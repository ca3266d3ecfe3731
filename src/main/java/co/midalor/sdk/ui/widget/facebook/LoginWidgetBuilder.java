/*
 * Builds a scene widget that starts a login through a connect plugin named by key when it is
 * tapped. The constructor first registers an id attribute through addAttributes and then binds a
 * click listener under the given action name. On tap, the plugin is looked up; if it is missing,
 * an error dialog is shown and no login is attempted. Otherwise authenticationManager.loginWith
 * runs, and its result goes to whichever completion listener is set when it finishes, so
 * setCompletionListener may be called after construction.
 */
package co.midalor.sdk.ui.widget.facebook;

import android.app.AlertDialog;
import android.view.View;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import java.util.ArrayList;
import java.util.List;

public class LoginWidgetBuilder extends AbsPWidgetBuilder {

    /**
     * Read only when a login completes; if it is null, the result of that login is dropped.
     */
    private RaveCompletionListener listener;

    public void setCompletionListener(RaveCompletionListener listener) {
        this.listener = listener;
    }

    /** Initiates a new login widget builder, with the set of attributes.
     *
     * @param onTapActionName -> on tap action name.
     * @param pluginKeyName   -> plugin key name.
     * @param widgetId        -> the widget identifier.
     */
    public LoginWidgetBuilder(String onTapActionName, final String pluginKeyName, String widgetId) {
        // The list is mutable because subclasses that override addAttributes may append to it
        // before the id attribute is applied.
        List<IXMLSceneAttribute> attrCollection = new ArrayList<IXMLSceneAttribute>(2);
        IXMLSceneAttribute pId = new PIdAttribute();
        pId.setupValue(widgetId);
        attrCollection.add(pId);
        // This runs inside the constructor, so a subclass override of addAttributes executes
        // before that subclass's own fields are initialized.
        addAttributes(attrCollection);
        addOnTapListener(onTapActionName, new View.OnClickListener() {
            @Override
            public void onClick(final View originalView) {
                // The lookup only decides whether to show the error dialog; the login itself is
                // started by key through the authentication manager.
                RaveConnectPlugin connectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
                if (connectPlugin == null) {
                    new AlertDialog.Builder(originalView.getContext()).setMessage("No plugin found for " + pluginKeyName)
                            .setTitle("Error").setPositiveButton("OK", null).create().show();
                    return;
                }
                MidaLor.authenticationManager.loginWith(pluginKeyName, new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                        // The listener is read at completion time rather than captured at tap
                        // time, so a listener set later still receives the result.
                        if (listener != null) {
                            listener.onComplete(error);
                        }
                    }
                });

            }
        });
    }
}
