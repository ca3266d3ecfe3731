// Stand-in for Google Play services (ads identifier): com.google.android.gms.ads.identifier.AdvertisingIdClient.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class AdvertisingIdClient {

    public static final class Info {
        private String id;
        private boolean limitAdTrackingEnabled;

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Without Play services the id cannot be had; with them, the id lives in their service, which
     * this stand-in cannot bind to, so the call fails as an unreachable service does.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // No main-thread check; Play services throw IllegalStateException there.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
        throw new IOException("The advertising id service is not reachable");
    }
}
