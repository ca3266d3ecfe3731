/*
 * Runs when Firebase refreshes the instance ID token. It reads the new token and, if the default
 * notification center exists, posts the token under TOKEN_REFRESHED_NOTIFICATION so that observers
 * of that name receive it.
 */
package com.telvator.bfglib.bfgPush;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class bfgFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "BFGFirebaseIID";
    public static final String TOKEN_REFRESHED_NOTIFICATION = "FIREBASE_TOKEN_REFRESHED_NOTIFICATION";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Without a center nothing is logged or posted, so a refresh that arrives before one
        // exists is dropped.
        if(NSNotificationCenter.defaultCenter() != null) {
            bfgLog.d(TAG, "Refreshed token: " + refreshedToken);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(TOKEN_REFRESHED_NOTIFICATION, refreshedToken), 0);
        }
    }
}
