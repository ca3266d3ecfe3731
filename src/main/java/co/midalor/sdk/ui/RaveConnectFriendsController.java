package co.midalor.sdk.ui;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;

/**
 * Adds friend download state on top of the connect controller and observes its own connect state
 * changes.
 */
public class RaveConnectFriendsController extends RaveConnectController implements RaveConnectController.RaveConnectStateObserver {
    private static final String TAG = "RaveConnectFriendsController";
    private boolean downloaded = false;

    public enum RaveFindFriendsState {
        FIND_FRIENDS_STATE_NOT_DOWNLOADED,
        FIND_FRIENDS_STATE_DOWNLOADING,
        FIND_FRIENDS_STATE_DOWNLOADED
    }

    public interface RaveConnectFriendsStateObserver {
        void onFindFriendsStateChanged(RaveFindFriendsState state);
    }

    public RaveConnectFriendsController(String keyName) {
        super(keyName);
        // Registers itself so that connect state changes update the friend state below.
        setObserver(this);
    }

    @Override
    public void onConnectStateChanged(ConnectState state) {

        // If this provider is flagged and it has a controller, but the provider is disabled,
        // we want to disable it.
        if (state == ConnectState.CONNECT_STATE_DISABLED) {
            // Set before the observer check so the flag is kept even when nobody is listening.
            disabled = true;
        }

        if (friendsObserver == null) {
            return;
        }

        if (state == ConnectState.CONNECT_STATE_CONNECTING) {
            friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADING);

        } else if (state == ConnectState.CONNECT_STATE_CONNECTED) {
            // Friends aren't synced yet, so start syncing them.
            if (!MidaLor.contactsManager.isFriendSyncEnabled(pluginKeyName)) {
                // When connected but sync is off, the sync completion reports the final state, so
                // the downloaded update is skipped here.
                syncFriends();
                return;
            }

            MidaLor.getProgress().dismiss();
            downloaded = true;
            friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED);

        } else if (state == ConnectState.CONNECT_STATE_DISCONNECTED) {
            // Disconnecting clears the friends, so the flag and the contacts are reset together.
            downloaded = false;
            // go ahead and remove the friends. it doesn't make sense to keep them any longer.
            removeFriendsFromProvider();
        }
    }

    private RaveConnectFriendsStateObserver friendsObserver;

    public boolean getDownloaded() {
        return downloaded;
    }

    public void setFriendsObserver(RaveConnectFriendsStateObserver friendsObserver) {
        this.friendsObserver = friendsObserver;

        if (this.friendsObserver == null) {
            return;
        }

        // Without a connect plugin the provider can't be used, so mark it as disabled.
        if (MidaLor.authenticationManager.getConnectPlugin(pluginKeyName) == null) {
            // Without a connect plugin the provider stays disabled, so the later attempt methods
            // return early.
            disabled = true;
            friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
            return;
        }

        // If friend sync is already enabled send the appropriate update.
        if (MidaLor.contactsManager.isFriendSyncEnabled(pluginKeyName)) {
            downloaded = true;
            friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED);
        } else {
            downloaded = false;
            friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
        }

        // Pushes the current connect state once the initial friend state has been reported.
        if (autoUpdate) {
            updateConnectState();
        }
    }

    public void removeFriendsFromProvider() {
        // Reset even without an observer, but sync is only stopped when an observer is set.
        downloaded = false;
        if (friendsObserver == null) {
            return;
        }

        MidaLor.contactsManager.stopFriendSyncFor(pluginKeyName);

        friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
    }

    public void syncFriends() {
        MidaLor.contactsManager.startFriendSyncFor(pluginKeyName, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException e) {
                MidaLor.getProgress().dismiss();
                RaveConnectFriendsStateObserver observer = friendsObserver;
                if (e != null) {
                    downloaded = false;
                    // The observer may have been cleared while syncing, so it is only called when
                    // still set.
                    if (observer != null) {
                        observer.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
                    }
                } else {
                    downloaded = true;
                    if (observer != null) {
                        observer.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED);
                    }
                }
            }
        });
    }

    /**
     * This is the entry point when the user attempts to get friends.
     * These are the steps performed:
     * 1. Do nothing if disabled or friends are already downloaded
     * 2. If authenticated and the plugin is not ready, attempt to connect
     * 3. Otherwise start the friend sync
     **/
    public void attemptGetFriends() {
        // If disabled, don't do anything.
        if (disabled) {
            return;
        }

        if (downloaded) {
            return;
        }

        // If we're authenticated and the plugin is not ready, connect first
        if (MidaLor.isAuthenticated()) {

            // Check plugin readiness
            if(!MidaLor.authenticationManager.lastKnownReadinessOf(pluginKeyName)){
                // The connect flow continues the sync through onConnectStateChanged once it
                // reports connected.
                attemptConnect();
                return;
            }
        }

        // This runs when unauthenticated too, and needs a non-null observer.
        friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADING);
        // Start syncing the friends right away.
        syncFriends();

    }

    /**
     * This is the entry point for when the user attempts to forget their friends.
     * Currently these are the steps involved:
     * 1. Check if we're disabled. If true do nothing.
     * 2. Return if we haven't downloaded friends
     * 3. Check if we're authenticated.
     * 4a. attemptDisconnect() since they're authenticated
     * 4b. If not, just remove all friends from contacts provider
     */
    public void attemptForgetFriends() {
        // If disabled, don't do anything.
        if (disabled) {
            return;
        }

        // If we didn't download friends, we shouldn't remove them.
        if (!downloaded) {
            return;
        }

        // When authenticated, disconnect; otherwise just remove the friends.
        if (MidaLor.isAuthenticated()) {
            // The disconnect is expected to report disconnected, which then removes the friends.
            attemptDisconnect();
        } else {
            removeFriendsFromProvider();
        }
    }
}
