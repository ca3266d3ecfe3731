/*
 * Switches between a connect view and a disconnect view for one plugin's friends list, driven by
 * state changes from a friends controller. init finds both views by ids built from the plugin key
 * and registers the widget as the controller's observer. toggle asks the controller to fetch or
 * forget friends. The controller's state callback then sets the flag that updateUI uses to pick
 * the visible view and to notify the UI observer.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

public class RaveConnectFriendsWidget extends AbsPWidgetBuilder implements RaveConnectFriendsController.RaveConnectFriendsStateObserver {
    public static final String PEGASUS_XML_TAG = "rave-connect-friends-widget";

    public interface UIObserver {
        public void onWidgetToggle(boolean isConnected);
    }
    
    private RaveConnectFriendsController friendsController;
    
    private String connectedMessage;
    private String pluginKeyName;
    
    private View connectView;
    private View disconnectView;

    private boolean retrievedFriends;
    
    private RaveSceneContext scene;
    
    private UIObserver uiObserver;
    
    /**
     * setPluginKeyName must be called first because the view ids are built from the key: key "K"
     * looks up "connect-view-K" and "disconnect-view-K". A view that isn't found leaves its field
     * null, and updateUI skips it.
     */
    public void init (RaveSceneContext scene, RaveConnectFriendsController controller, UIObserver uiObserver) {
        this.scene = scene;
        this.connectView = scene.findViewByXMLId("connect-view-"+pluginKeyName);
        this.disconnectView = scene.findViewByXMLId("disconnect-view-"+pluginKeyName);
        this.friendsController = controller;
        
        this.uiObserver = uiObserver;
        controller.setFriendsObserver(this);
    }
    
    public void updateUI() {
        if (this.connectView != null) {
            this.connectView.setVisibility(this.retrievedFriends ? View.GONE : View.VISIBLE);
        }
        
        if (this.disconnectView != null) {
            this.disconnectView.setVisibility(this.retrievedFriends ?  View.VISIBLE : View.GONE);
        }
        
        if (this.uiObserver != null) {
            this.uiObserver.onWidgetToggle(this.retrievedFriends);
        }
    }
    
    /**
     * Requires init to have set the controller. Until a downloaded state arrives the flag is
     * false, so the first toggle requests friends.
     */
    public void toggle() {
        if (!this.retrievedFriends) {
            this.friendsController.attemptGetFriends();
        } else {
            this.friendsController.attemptForgetFriends();
        }
    }
    
    @Override
    public void onFindFriendsStateChanged(RaveConnectFriendsController.RaveFindFriendsState status) {
        // Only the downloaded state counts as retrieved; every other state shows the connect view
        // again.
        this.retrievedFriends = (status == RaveConnectFriendsController.RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED);
        this.updateUI();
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

}
