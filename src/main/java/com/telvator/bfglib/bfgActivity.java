package com.telvator.bfglib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of bfgLib's own screens: reports each lifecycle step to bfgManager, which tracks the
 * activities, the foreground state and the app sessions through them.
 */
public class bfgActivity extends FragmentActivity {

	/**
	 * Whether Rave scenes may be shown over this activity (it is then handed to Rave on start).
	 */
	private boolean mEnableRave = true;

	/**
	 * Read when the activity starts, so it must be set before onStart to affect that start.
	 */
	public void setEnableRave(boolean enableRave) {
		mEnableRave = enableRave;
	}

	public boolean isRaveEnabled() {
		return mEnableRave;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here first; later lifecycle steps only update the state of activities that
		// are already tracked.
		bfgManager.activityCreated(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		bfgManager.start(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bfgManager.resume(this);
	}

	@Override
	protected void onPause() {
		// The super call comes first in every step, so bfgManager always sees the platform step
		// completed.
		super.onPause();
		bfgManager.pause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		bfgManager.stop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bfgManager.activityFinished(this);
	}
}
