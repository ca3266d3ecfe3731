/*
 * Shows a connect or disconnect view for one plugin and switches that plugin's connection through
 * a controller. toggle reads whether the plugin is ready to choose between connect and disconnect.
 * The controller reports each state change through onConnectStateChanged into updateUI. An
 * optional click group blocks taps from the moment toggle starts until the controller reports
 * connected or disconnected.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveClickGroup;
import co.midalor.sdk.ui.RaveConnectController;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

public class RaveConnectWidget extends AbsPWidgetBuilder implements RaveConnectController.RaveConnectStateObserver {
    public static final String PEGASUS_XML_TAG = "rave-connect-widget";
    
    private String connectedMessage;
    private String pluginKeyName;
    
    private View connectView;
    private View disconnectView;
    
    private RaveConnectController connectController;
    private RaveConnectWidgetUIObserver uiObserver;
    private RaveClickGroup clickGroup;
    
    /**
     * The plugin key must be set before this call because both view ids are built from it, and
     * updateUI later uses both views without a null check.
     */
    public void init (RaveSceneContext scene, RaveConnectController controller, RaveConnectWidgetUIObserver uiObserver) {
        this.connectView = scene.findViewByXMLId("connect-view-"+pluginKeyName);
        this.disconnectView = scene.findViewByXMLId("disconnect-view-"+pluginKeyName);
        this.connectController = controller;
        
        this.connectController.setObserver(this);
        this.uiObserver = uiObserver;
    }
    
    public void updateUI(RaveConnectController.ConnectState state) {
        // A plugin that is still ready but in the disconnecting state already counts as not
        // connected, so the connect view shows while the disconnect is in progress.
        boolean isConnected = MidaLor.isPluginReady(this.pluginKeyName) && (state != RaveConnectController.ConnectState.CONNECT_STATE_DISCONNECTING);
        this.connectView.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        this.disconnectView.setVisibility(isConnected ? View.VISIBLE : View.GONE);
        
        if (this.uiObserver != null) {
            this.uiObserver.onWidgetToggle(isConnected);
        }
        
        // Intermediate states leave the group disabled, so taps stay blocked until the connection
        // settles.
        if (this.clickGroup != null && (state == RaveConnectController.ConnectState.CONNECT_STATE_CONNECTED || state == RaveConnectController.ConnectState.CONNECT_STATE_DISCONNECTED)) {
            this.clickGroup.enable();
        }
    }
    
    public void toggle() {
        // While the group is disabled the tap is ignored; this class re-enables it only in
        // updateUI.
        if (this.clickGroup != null && !this.clickGroup.isEnabled) {
            return;
        }
    
        if (this.clickGroup != null) {
            this.clickGroup.disable();
        }
        
        boolean isConnected = MidaLor.isPluginReady(this.pluginKeyName);
        if (!isConnected) {
            this.connectController.attemptConnect();
        } else {
            this.connectController.attemptDisconnect();
        }
    }
    
    public void setPluginKeyName(String pluginKeyName) {
        this.pluginKeyName = pluginKeyName;
    }

    public String getConnectedMessage() {
        return connectedMessage;
    }

    public void setConnectedMessage(String connectedMessage) {
        this.connectedMessage = connectedMessage;
    }

    @Override
    public void onConnectStateChanged(RaveConnectController.ConnectState status) {
        this.updateUI(status);
    }

    public interface RaveConnectWidgetUIObserver {
        public void onWidgetToggle(boolean isConnected);
    }

    public void setClickGroup(RaveClickGroup clickGroup) {
        this.clickGroup = clickGroup;
    }
}
