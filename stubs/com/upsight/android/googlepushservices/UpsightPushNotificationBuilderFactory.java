// Stand-in for the Upsight Android SDK: com.upsight.android.googlepushservices.UpsightPushNotificationBuilderFactory.
package com.upsight.android.googlepushservices;

import android.support.v4.app.NotificationCompat;

import com.upsight.android.UpsightContext;

public interface UpsightPushNotificationBuilderFactory {

    NotificationCompat.Builder getNotificationBuilder(UpsightContext upsight, String title, String message, String payload);
}
