// Stand-in for the Facebook Android SDK 4.x: com.facebook.FacebookSdk.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public interface InitializeCallback {
        void onInitialized();
    }

    private static volatile Context sApplicationContext;

    /** The id only matters to Facebook's servers, which are not reachable here. */
    public static void setApplicationId(String applicationId) {
    }

    /** The stand-in logs nothing of its own. */
    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }

    public static void sdkInitialize(Context applicationContext, InitializeCallback callback) {
        sApplicationContext = applicationContext;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static boolean isInitialized() {
        return sApplicationContext != null;
    }
}
