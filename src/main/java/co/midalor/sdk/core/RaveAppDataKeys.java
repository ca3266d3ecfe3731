/*
 * Static wrappers that cover four of the app data keys manager's five methods; fetchUserKey can be
 * reached only through MidaLor.appDataKeysManager itself.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.core.RaveAppDataKeysManager.AppDataKeyListener;
import co.midalor.sdk.core.RaveAppDataKeysManager.RaveAppDataKeysStateListener;
import co.midalor.sdk.core.RaveAppDataKeysManager.RaveAppDataKeysStateObserver;

/**
 * Static pass-throughs to MidaLor.appDataKeysManager.
 */
public class RaveAppDataKeys {

    public static void setStateObserver(RaveAppDataKeysStateObserver observer) {
        // MidaLor creates the manager when its class loads, so these wrappers can be called before
        // initializeRaveWithConfig, although the manager receives its context only when that
        // method runs.
        MidaLor.appDataKeysManager.setStateObserver(observer);
    }

    public static void fetchCurrentState(RaveAppDataKeysStateListener listener) {
        MidaLor.appDataKeysManager.fetchCurrentState(listener);
    }

    public static void fetchSelected(AppDataKeyListener listener) {
        MidaLor.appDataKeysManager.fetchSelected(listener);
    }

    public static void selectKey(String key, RaveCompletionListener listener) {
        MidaLor.appDataKeysManager.selectKey(key, listener);
    }
}
