/*
 * Relays in-process configuration sync broadcasts to a set of listeners. register subscribes the
 * receiver to four sync actions through LocalBroadcastManager, and onReceive maps each action to a
 * listener call. A completed sync passes the application configuration fetched from the manager, a
 * failed one passes the error code and message, and start and stop are only logged. Listeners are
 * kept in a LinkedHashSet, so each is called once per broadcast, in the order it was added.
 * enableAppConfigNotifierInstance separately toggles this receiver class's component state in the
 * package manager.
 */
package co.midalor.sdk.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.RaveApplicationConfiguration;
import co.midalor.util.logger.RaveLog;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Receives local broadcasts about the current status of the application configuration sync
 */
public class AppConfigNotifier extends BroadcastReceiver implements IAppConfigNotifier {
    private static final String TAG = "AppConfigNotifier";
    /**
     * The set keeps insertion order and drops duplicates, and onReceive iterates it directly. A
     * callback that adds or removes a listener therefore changes the set mid-iteration and throws
     * ConcurrentModificationException.
     */
    private Set<AppConfigNotifierListener> mListeners;

    /**
     * Default Constructor for AppConfigNotifier
     */
    public AppConfigNotifier(Context ctx) {
        // The context argument is not stored; register and unregister each take their own context.
        mListeners = new LinkedHashSet<AppConfigNotifierListener>();
    }

    /**
     * Receives the configuration sync broadcasts and notifies the listeners
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        RaveLog.i(TAG, "Broadcast Received " + intent.getAction());

        String action = intent.getAction();

        if ("CONFIG_ALARM_SERVICE_SYNC_DONE".equals(action)) {
                RaveLog.i(TAG, "Configuration sync complete:");
                // The configuration is read once, when the broadcast arrives, and the same object
                // goes to every listener.
                RaveApplicationConfiguration ac = MidaLor.getManager().getConfigManager().getApplicationConfig();
                RaveLog.i(TAG, "send update to:" + mListeners);
                for (AppConfigNotifierListener listener : mListeners) {
                    listener.onUpdateApplicationConfig(ac);
                }
        }
        else if ("CONFIG_ALARM_SERVICE_SYNC_FAIL".equals(action)) {
            RaveLog.i(TAG, "Configuration sync failed");

            String error = intent.getStringExtra("CONFIG_ALARM_SERVICE_ERROR_MESSAGE");
            // A missing code extra becomes 0, and a missing message becomes null.
            int code = intent.getIntExtra("CONFIG_ALARM_SERVICE_ERROR_CODE", 0);

            for (AppConfigNotifierListener ncl : mListeners) {
                ncl.configSyncFail(code, error);
            }
        }
        else if ("CONFIG_ALARM_SERVICE_SYNC_START".equals(action)) {
            RaveLog.i(TAG, "Configuration sync starting");
        }
        else if ("CONFIG_ALARM_SERVICE_SYNC_STOP".equals(action)) {
            RaveLog.i(TAG, "Configuration sync stopped");
        }
    }

    /**
     * Unregister from receiving configuration sync broadcasts
     * @param context
     */
    @Override
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * Register to receive configuration sync broadcasts
     * @param context
     */
    @Override
    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("CONFIG_ALARM_SERVICE_SYNC_DONE");
        intentFilter.addAction("CONFIG_ALARM_SERVICE_SYNC_FAIL");
        intentFilter.addAction("CONFIG_ALARM_SERVICE_SYNC_START");
        intentFilter.addAction("CONFIG_ALARM_SERVICE_SYNC_STOP");

        // Only broadcasts sent through LocalBroadcastManager within this app process reach the
        // receiver, not system-wide ones.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    /**
     * Adds a listener which will be called when sync receiver receives a message
     * @param listener
     */
    @Override
    public void addAppConfigNotifierListener(AppConfigNotifierListener listener) {
        RaveLog.i(TAG, "addAppConfigNotifierListener:" + listener);
        // Adding the same listener twice has no effect, since the set holds it only once.
        mListeners.add(listener);
    }

    @Override
    public void removeAppConfigNotifierListener(AppConfigNotifierListener listener) {
        RaveLog.i(TAG, "removeAppConfigNotifierListener:" + listener);
        mListeners.remove(listener);
    }

    @Override
    public void enableAppConfigNotifierInstance(Context appContext, final boolean isEnable) {
        ComponentName receiver = new ComponentName(appContext, AppConfigNotifier.class);
        // The result is a PackageManager COMPONENT_ENABLED_STATE value, where 1 is ENABLED and 2
        // is DISABLED. The default state, 0, matches neither branch, so nothing changes in that
        // case.
        int setEnable = appContext.getPackageManager().getComponentEnabledSetting(receiver);
        // Each branch acts only when the requested state differs from the current one. For
        // example, state 1 with isEnable false disables the component, while state 1 with isEnable
        // true does nothing. The log text names the state found, not the state being set.
        if ((setEnable == 1) && (isEnable == false)) {
            RaveLog.d(TAG, "receiver is enabled");
            // DONT_KILL_APP keeps the running app alive while the component state changes.
            appContext.getPackageManager().setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } else if ((setEnable == 2) && (isEnable == true)) {
            RaveLog.d(TAG, "receiver is disabled");
            appContext.getPackageManager().setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
