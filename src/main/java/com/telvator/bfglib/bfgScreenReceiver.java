package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses the game while the screen is off and resumes it when the screen comes back on.
 */
public class bfgScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored. SCREEN_OFF and SCREEN_ON reach only receivers registered at
		// runtime, not ones declared in the manifest.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			bfgManager.pauseApp();
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			bfgManager.resumeApp();
		}
	}
}
