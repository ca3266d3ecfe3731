// Stand-in for Google Play services (common): com.google.android.gms.common.ConnectionResult.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SERVICE_INVALID = 9;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    /** No resolution screens exist here, so no failure carries one. */
    public boolean hasResolution() {
        return false;
    }

    /**
     * This stub throws even though no resolution exists, while Play services returns without doing
     * anything when hasResolution is false.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("ConnectionResult " + statusCode + " has no resolution");
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
