/*
 * Builds the notification for Upsight push messages. It picks icons by platform level, uses the
 * default notification sound, shows the full message in big-text style and cancels the
 * notification when it is tapped. Before Lollipop the application icon is the small icon and no
 * large icon is set. From Lollipop on, a drawable named ic_notification_small is preferred, with
 * the application icon as fallback, and the application icon is decoded as the large icon.
 */
package com.telvator.bfglib.bfgPush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.upsight.android.UpsightContext;
import com.upsight.android.googlepushservices.UpsightPushNotificationBuilderFactory;

public class bfgCustomUpsightNotificationBuilderFactory implements UpsightPushNotificationBuilderFactory {

    private static final String NOTIFICATION_SMALL_ICON = "ic_notification_small";

    @Override
    public NotificationCompat.Builder getNotificationBuilder(UpsightContext upsightContext, String title, String msg, String payLoad) {
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int smallIconResId;
        Bitmap largeIconBitmap = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            smallIconResId = upsightContext.getApplicationInfo().icon;
        } else {
            smallIconResId = upsightContext.getResources().getIdentifier(NOTIFICATION_SMALL_ICON, "drawable", upsightContext.getPackageName());
            // getIdentifier returns 0 when the app's package has no drawable with that name.
            if (smallIconResId == 0) {
                smallIconResId = upsightContext.getApplicationInfo().icon;
            }
            largeIconBitmap = BitmapFactory.decodeResource(upsightContext.getResources(), upsightContext.getApplicationInfo().icon);
        }


        return new NotificationCompat.Builder(upsightContext.getApplicationContext())
                .setSmallIcon(smallIconResId)
                .setLargeIcon(largeIconBitmap)
                .setSound(ringtoneUri)
                .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true);
    }
}
