package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that bfgLocalNotificationManager sets and has it post the stored
 * notification. The process may have been started for the alarm alone, so the manager is
 * initialized from the receiver's context first.
 */
public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application context is passed so the manager keeps no receiver context; if
		// initialization returns false, the alarm intent is dropped.
		if (bfgLocalNotificationManager.initializeWithContext(context.getApplicationContext())) {
			bfgLocalNotificationManager.sharedInstance().processAlarmIntent(intent);
		}
	}
}
