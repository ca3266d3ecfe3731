package com.telvator.bfglib.bfgPush;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgNotification;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Posts push messages as notifications and records, when the app is opened from one, that the
 * session was started by a push.
 */
public class bfgPushManager {
    private static final String TAG = "bfgPushManager";

    /** Extra put on the launch intent of every notification posted here. */
    public static final String BFG_PUSH_EXTRA = "bfgPush";
    /** Key of the push id in the message data. */
    public static final String BFG_PUSH_ID_KEY = "id";

    private static final String NOTIFICATION_SMALL_ICON = "ic_notification_small";

    /**
     * Marks the session as started from a push when extras come from a notification posted here.
     */
    public static void reportPush(Activity activity, Bundle extras) {
        // Only intents built by sendNotification carry the flag, so other launches leave the push
        // state as it was.
        if (extras != null && extras.getBoolean(BFG_PUSH_EXTRA, false)) {
            bfgLog.d(TAG, "App opened from push " + extras.getString(BFG_PUSH_ID_KEY));
            bfgManagerInternal.setFromBFPush(true);
            bfgManagerInternal.setPushId(extras.getString(BFG_PUSH_ID_KEY));
            // Consumed, so a later recreation with the same intent is not counted again.
            activity.getIntent().removeExtra(BFG_PUSH_EXTRA);
        }
    }

    /**
     * Posts a notification that opens the app with the message data as extras. Messages with the
     * same collapse key replace each other.
     */
    public static void sendNotification(Context context, String message, String title, Bundle extras, String collapseKey, boolean autoCancel) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            bfgLog.e(TAG, "No launch activity to open from the push notification.");
            return;
        }
        // The message data goes in before the flag, so a data key named bfgPush cannot override
        // it.
        intent.putExtras(extras);
        intent.putExtra(BFG_PUSH_EXTRA, true);
        // A running top activity gets the intent through onNewIntent instead of a second copy
        // being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The same collapse key always gives the same id, so the new notification replaces the old
        // one and FLAG_UPDATE_CURRENT refreshes its extras. Without a key, the low 32 bits of the
        // clock make an id that is distinct in practice.
        int notificationId = (collapseKey != null) ? collapseKey.hashCode() : (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The app icon stands in when the app ships no dedicated small icon.
        int smallIcon = context.getResources().getIdentifier(NOTIFICATION_SMALL_ICON, "drawable", context.getPackageName());
        if (smallIcon == 0) {
            smallIcon = context.getApplicationInfo().icon;
        }

        bfgNotification.submitNotification(context, notificationId, title, (message != null) ? message : "", smallIcon,
                null, null, null, null, pendingIntent, autoCancel);
    }
}
