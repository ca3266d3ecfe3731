package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.os.Build;

public class bfgThirdPartySDKUtils {

    /**
     * Upsight is not initialized when both the app's target SDK and the device are at API 26 or higher.
     */
    public static boolean canInitializeUpsight(Context context) {
        boolean result = true;

        // Both conditions must hold. An app targeting below 26 on a newer device still
        // initialises, and so does an app targeting 26 on an older device.
        if (bfgAppUtils.getTargetSdkVersion(context) >= Build.VERSION_CODES.O &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = false;
        }

        return result;
    }
}
