/*
 * Tracks the connect state of one named connect plugin and reports it to at most one observer.
 * updateConnectState works the state out from the authentication manager. attemptConnect and
 * attemptDisconnect first report a transitional state, then the outcome from their completion
 * callbacks. The disabled flag makes both attempts return at once and makes every state update
 * report disabled.
 */
package co.midalor.sdk.ui;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.util.logger.RaveLog;

/**
 * Connect state of one connect plugin, reported to a single observer. Connecting and
 * disconnecting go through the authentication manager.
 */
public class RaveConnectController {
    private static final String TAG = "RaveConnectController";

    public enum ConnectState {
        CONNECT_STATE_DISABLED,
        CONNECT_STATE_CONNECTING,
        CONNECT_STATE_CONNECTED,
        CONNECT_STATE_DISCONNECTING,
        CONNECT_STATE_DISCONNECTED
    }

    public interface RaveConnectStateObserver {
        void onConnectStateChanged(ConnectState state);
    }

    /**
     * Key under which the plugin and its readiness are looked up in the authentication manager; it
     * is fixed at construction.
     */
    protected final String pluginKeyName;

    /**
     * Not changed by this class itself. While true, attempts do nothing and updateConnectState
     * reports CONNECT_STATE_DISABLED.
     */
    protected boolean disabled = false;

    /**
     * When set, a newly set observer is told the current state at once.
     */
    protected boolean autoUpdate = true;

    /**
     * A single observer: setting a new one replaces the old, and null silences all notifications.
     */
    private RaveConnectStateObserver observer;

    public RaveConnectController(String pluginKeyName) {
        this.pluginKeyName = pluginKeyName;
    }

    public void setObserver(RaveConnectStateObserver observer) {
        this.observer = observer;

        // Passing null skips the update, since nothing would hear it.
        if (observer != null && autoUpdate) {
            updateConnectState();
        }
    }

    /**
     * Reports the current state: disabled when the plugin is missing or its service unavailable,
     * otherwise connected or disconnected after the plugin's last known readiness.
     */
    public void updateConnectState() {
        RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
        // Checks the disabled flag, then a missing plugin, then the plugin's service availability;
        // any one of them gives disabled before readiness is consulted.
        if (disabled || plugin == null || !plugin.isServiceAvailable()) {
            notifyObserver(ConnectState.CONNECT_STATE_DISABLED);
        } else if (MidaLor.authenticationManager.lastKnownReadinessOf(pluginKeyName)) {
            notifyObserver(ConnectState.CONNECT_STATE_CONNECTED);
        } else {
            notifyObserver(ConnectState.CONNECT_STATE_DISCONNECTED);
        }
    }

    /**
     * A failed attempt reports the state found afterwards.
     */
    public void attemptConnect() {
        if (disabled) {
            return;
        }

        // Reported before the request starts, so the observer sees connecting, then connected on
        // success or the recomputed state on failure.
        notifyObserver(ConnectState.CONNECT_STATE_CONNECTING);
        MidaLor.authenticationManager.connectTo(pluginKeyName, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                if (exception != null) {
                    RaveLog.e(TAG, "Connecting to " + pluginKeyName + " failed", exception);
                    // On failure the state is recomputed rather than fixed, so a plugin that
                    // became unavailable shows as disabled.
                    updateConnectState();
                } else {
                    // On success, connected is reported directly, without reading readiness again.
                    notifyObserver(ConnectState.CONNECT_STATE_CONNECTED);
                }
            }
        });
    }

    public void attemptDisconnect() {
        if (disabled) {
            return;
        }

        // Mirrors attemptConnect: disconnecting first, then disconnected on success or the
        // recomputed state on failure.
        notifyObserver(ConnectState.CONNECT_STATE_DISCONNECTING);
        MidaLor.authenticationManager.disconnectFrom(pluginKeyName, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                if (exception != null) {
                    RaveLog.e(TAG, "Disconnecting from " + pluginKeyName + " failed", exception);
                    updateConnectState();
                } else {
                    notifyObserver(ConnectState.CONNECT_STATE_DISCONNECTED);
                }
            }
        });
    }

    /**
     * Every notification passes through here, so a change with no observer set is dropped, not
     * queued.
     */
    private void notifyObserver(ConnectState state) {
        if (observer != null) {
            observer.onConnectStateChanged(state);
        }
    }
}
