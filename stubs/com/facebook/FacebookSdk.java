// Stand-in for the Facebook Android SDK 4.x: com.facebook.FacebookSdk.
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {

    public interface InitializeCallback {
        void onInitialized();
    }

    private static volatile String sApplicationId;
    private static volatile Context sApplicationContext;
    private static final Set<LoggingBehavior> sLoggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (sLoggingBehaviors) {
            sLoggingBehaviors.add(behavior);
        }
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
