// Stand-in for Google Play services (common): com.google.android.gms.common.GooglePlayServicesUtil.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {

    static final String GMS_PACKAGE = "com.google.android.gms";

    /** SUCCESS when the Play services package is installed and enabled on the device. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Unlike the library, no version or signature check.
            boolean enabled = context.getPackageManager().getApplicationInfo(GMS_PACKAGE, 0).enabled;
            return enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
