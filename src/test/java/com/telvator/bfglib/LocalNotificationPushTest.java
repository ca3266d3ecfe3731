/*
 * Checks two ways the SDK posts notifications under Robolectric. In the first,
 * bfgLocalNotificationManager schedules an alarm, and the test replays that alarm's saved intent
 * into NotificationAlarmBroadcastReceiver. In the second, a RemoteMessage goes straight to
 * bfgFirebaseMessagingService. Each test calls BfgTestSupport.freshInstall first, and only the
 * alarm test also starts the SDK with an activity. Posted notifications are read back from the
 * shadow NotificationManager by id: for a local notification that is the id scheduleNotification
 * returned, and for a push it is the hash of the string given with the message.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.quanevo.bfg.placeholder.GameActivity;
import com.telvator.bfglib.bfgPush.bfgFirebaseMessagingService;
import com.telvator.bfglib.bfgPush.bfgPushManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** A local notification scheduled and posted when its alarm fires; a push message posted, under the app's name when it has no title. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPushTest {

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
        BfgTestSupport.freshInstall();
        Application app = RuntimeEnvironment.getApplication();
        BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());

        // The trigger time is one hour ahead: now plus 3,600,000 ms.
        long at = System.currentTimeMillis() + 3600000;
        // The returned id is used again below, through the int cast, as the id the notification is
        // posted under.
        long id = bfgLocalNotificationManager.sharedInstance().scheduleNotification("Come back",
                "The manor is waiting.", android.R.drawable.ic_dialog_info, null, at, true);

        // The shadow only records alarms and never fires them, so the test takes the next recorded
        // alarm and compares its trigger time with the time that was asked for.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        // The alarm's PendingIntent keeps the intent it wraps, and Robolectric exposes it as the
        // saved intent, so the broadcast can be delivered by hand.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // onReceive is called directly with the application context, as the system would call it
        // when the alarm went off.
        new NotificationAlarmBroadcastReceiver().onReceive(app, fired);

        // Notification ids are ints, so the long id is narrowed; this only matches while the id
        // fits in an int.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The manor is waiting.", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheGame() throws Exception {
        BfgTestSupport.freshInstall();
        Application app = RuntimeEnvironment.getApplication();
        // The service reads the plain keys "title" and "message" from the message data.
        Map<String, String> data = new HashMap<String, String>();
        data.put("title", "New chapter");
        data.put("message", "Chapter 2 is out.");
        data.put(bfgPushManager.BFG_PUSH_ID_KEY, "p42");

        // setupService creates the service and runs its onCreate before onMessageReceived is
        // called by hand.
        Robolectric.setupService(bfgFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, "chapters"));

        // The push is looked up by "chapters".hashCode(), the hash of the string passed along with
        // the message.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("chapters".hashCode());
        assertEquals("New chapter", posted.extras.getString(Notification.EXTRA_TITLE));
        // The content intent's saved intent shows where tapping the notification leads:
        // GameActivity, flagged with BFG_PUSH_EXTRA.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra(bfgPushManager.BFG_PUSH_EXTRA, false));
    }

    @Test
    public void pushWithoutATitleIsShownUnderTheAppsName() throws Exception {
        BfgTestSupport.freshInstall();
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> data = new HashMap<String, String>();
        // No "title" key here, so the service has to supply a title of its own.
        data.put("message", "Chapter 3 is out.");

        Robolectric.setupService(bfgFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, "chapters"));

        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("chapters".hashCode());
        // The expected title is the app's own label in this test build.
        assertEquals("Dark Seed", posted.extras.getString(Notification.EXTRA_TITLE));
    }
}
