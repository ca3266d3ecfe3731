/*
 * Connects the stored game service token to the code waiting for it. waitForToken answers at once
 * from the stored token and fails when no game service id is set. Otherwise it queues the
 * listener. The shared instance watches setting changes. When the token key gets a non-null value,
 * it announces the refresh and completes every queued listener with that value.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Hands out the game service token kept in the settings. Callers that ask before a token is
 * stored wait until it is set; every new token is announced with
 * BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION.
 */
public class bfgGameTokenManager {
    public static final String BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";

    public interface TokenListener {
        void onCompletion(String token);
        void onError(Exception e);
    }

    private static bfgGameTokenManager sInstance;
    private final List<TokenListener> mWaitingListeners = new ArrayList<>();

    private bfgGameTokenManager() {
        // The observer method is named here by string and matches notification_setting_changed
        // below, so the two names must change together.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_setting_changed", bfgSettings.NOTIFICATION_BFGSETTING_CHANGED, null);
    }

    private static synchronized bfgGameTokenManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgGameTokenManager();
        }
        return sInstance;
    }

    /**
     * The game's id with the game service, or null when the game has none.
     */
    public static String getGameServiceId() {
        return bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_IDENTIFIER, null);
    }

    public static void waitForToken(TokenListener listener) {
        // The instance is created before any check because creating it subscribes to setting
        // changes, which lets a token stored later reach the queued listener.
        bfgGameTokenManager manager = sharedInstance();
        String token = bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, null);
        if (token != null) {
            listener.onCompletion(token);
        } else if (getGameServiceId() == null) {
            listener.onError(new IllegalStateException("No game service id, so no game token"));
        } else {
            // The lock is shared with the drain in notification_setting_changed, so adding a
            // listener cannot interleave with the copy and clear there.
            synchronized (manager.mWaitingListeners) {
                manager.mWaitingListeners.add(listener);
            }
        }
    }

    public void notification_setting_changed(NSNotification notification) {
        Hashtable<String, Object> params = (Hashtable<String, Object>) notification.getObject();
        // The notification object is a table holding the changed "key" and its "value"; other keys
        // and null values leave the queue untouched.
        if (!bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN.equals(params.get("key")) || params.get("value") == null) {
            return;
        }
        NSNotificationCenter.defaultCenter().postNotification(
                NSNotification.notificationWithName(BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION, null), 0);

        String token = params.get("value").toString();
        List<TokenListener> listeners;
        // The listeners are copied and the queue is cleared under the lock, then called outside
        // it, so each queued listener is completed once and then dropped.
        synchronized (mWaitingListeners) {
            listeners = new ArrayList<>(mWaitingListeners);
            mWaitingListeners.clear();
        }
        for (TokenListener listener : listeners) {
            listener.onCompletion(token);
        }
    }
}
