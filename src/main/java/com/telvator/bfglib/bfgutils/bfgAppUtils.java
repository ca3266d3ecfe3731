/*
 * Wraps PackageManager to switch a manifest component on or off at runtime and to read the app's
 * target SDK level. Each method checks for a null context (and component) and logs an error
 * instead of throwing. getTargetSdkVersion returns 0 on any failure.
 */
package com.telvator.bfglib.bfgutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class bfgAppUtils {
    private static final String TAG = "bfgAppUtils";

    public static void enableComponentInManifest(Context context, ComponentName component) {
        if (context != null && component != null) {
            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP changes the component state without stopping the running process; the
            // new state persists until it is set again.
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            bfgLog.e(TAG, "NullPointerException: Unable to add component.");
        }
    }

    public static void removeComponentFromManifest(Context context, ComponentName component) {
        if (context != null && component != null) {
            PackageManager pm = context.getPackageManager();
            // Mirrors enableComponentInManifest, setting the explicit disabled state instead of
            // the enabled one.
            pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else {
            bfgLog.e(TAG, "NullPointerException: Unable to remove component.");
        }
    }

    /**
     * Returns the target SDK version. Returns 0 if the target SDK cannot be obtained.
     */
    public static int getTargetSdkVersion(Context context) {
        // Stays 0 when the context is null, the lookup throws, or no ApplicationInfo comes back.
        int targetSdkVersion = 0;

        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                // Flags of 0 request the basic ApplicationInfo, which already carries
                // targetSdkVersion.
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
                if (ai != null) {
                    targetSdkVersion = ai.targetSdkVersion;
                }
            } catch (PackageManager.NameNotFoundException e) {
                bfgLog.e(TAG, "Name not found in package manager: " + e);
            } catch (Exception e) {
                bfgLog.e(TAG, "Exception attempting to get target SDK version for app: " + e);
            }
        } else {
            bfgLog.e(TAG, "NullPointerException: Unable to get target SDK version.");
        }

        return targetSdkVersion;
    }

}
