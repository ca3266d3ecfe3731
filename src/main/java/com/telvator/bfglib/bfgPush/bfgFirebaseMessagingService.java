/*
 * Handles incoming Firebase data messages. Every data entry is copied into a Bundle, and the app
 * label is added as the title when none is given. A message carrying message_id is left alone; any
 * other message's text, title, bundle and collapse key go to bfgPushManager.sendNotification.
 */
package com.telvator.bfglib.bfgPush;

import android.os.Bundle;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class bfgFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "bfgFirebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage.getData() == null) {
            bfgLog.e(TAG, "Remote message has no data.");
            return;
        }

        Bundle extras = new Bundle();

        for (String key : remoteMessage.getData().keySet()) {
            extras.putString(key, remoteMessage.getData().get(key));
        }

        // A message without a "title" key still gets one, taken from the app's label through the
        // package manager.
        if (!extras.containsKey("title")) {
            extras.putString("title", getApplicationInfo().loadLabel(getPackageManager()).toString());
        }

        // A message_id key marks an Upsight message, which is only logged here.
        if (remoteMessage.getData().containsKey("message_id")) {
            // Upsight Remote Message
            bfgLog.debug(TAG, "Notification is from Upsight.");
        } else {
            bfgPushManager.sendNotification(
                    this,
                    extras.getString("message"),
                    extras.getString("title"),
                    extras,
                    remoteMessage.getCollapseKey(),
                    true
            );
        }

    }
}
