package com.telvator.bfglib;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

/**
 * In placement debug mode, asks the user what to do with a placement instead of presenting it.
 */
public class bfgPlacementsDebugUI {

	/**
	 * When the top activity is not a FragmentActivity, nothing is shown and the placement is left
	 * unhandled.
	 */
	public static void requestPlacementHandlingUserInput(final String placementName) {
		final Activity activity = bfgManager.sharedInstance().getTopMostViewController();
		// The dialog is a support fragment, so it needs a FragmentActivity to host it.
		if (activity instanceof FragmentActivity) {
			// Fragment transactions must run on the UI thread, and this may be called from any
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					bfgPlacementsDebugDialogFragment.newInstance(placementName)
							.show(((FragmentActivity) activity).getSupportFragmentManager(), bfgPlacementsDebugDialogFragment.TAG);
				}
			});
		}
	}
}
