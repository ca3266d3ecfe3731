/*
 * Keeps a process-wide network status that other code reads through
 * `reachabilityForInternetConnection`. `startMonitoringConnectivity` takes an initial reading and
 * registers a receiver for connectivity broadcasts, and each broadcast re-reads the active
 * network. Until that first call, the status reports not reachable. Whenever the status value
 * changes, a reachability-changed notification is posted.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class bfgReachability extends BroadcastReceiver {

	public static final String BFG_REACHABILITY_CHANGED_NOTIFICATION = "BFG_REACHABILITY_CHANGED_NOTIFICATION";

	public static final int BFG_NETWORK_NOT_REACHABLE = 0;
	public static final int BFG_NETWORK_REACHABLE_VIA_WIFI = 1;
	public static final int BFG_NETWORK_REACHABLE_VIA_WWAN = 2;

	private static final String TAG = "bfgReachability";
	
	/**
	 * Returns the cached value only and does not query the system.
	 */
	public static int reachabilityForInternetConnection() {

		return sReachabilityStatus;
	}
	
	private static int sReachabilityStatus = BFG_NETWORK_NOT_REACHABLE;

	/**
	 * The returned receiver is the one registered on the given context, so the caller can later
	 * unregister it with that context.
	 */
	public static bfgReachability startMonitoringConnectivity(Context context) {
		
		updateConnectivity(context, false); // Initial state is needed, this gets us the initial state.
		
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		bfgReachability br = new bfgReachability();
		context.registerReceiver(br, filter);
		
		return br;
	}
	
	// Private helper used to generate reachability notifications.
	private static void updateConnectivity(Context context, boolean noConnectivity) {

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		int currentNetworkStatus = sReachabilityStatus;
		
		// Either the broadcast's no-connectivity extra or a missing or disconnected active network
		// forces the not-reachable state.
		if( (noConnectivity == true) || (activeNetworkInfo == null) || (!activeNetworkInfo.isConnected()) ) {
			currentNetworkStatus = BFG_NETWORK_NOT_REACHABLE;
		}
		else {

			// Network types other than mobile or Wi-Fi keep the previous status. For example,
			// after Wi-Fi drops and another type connects, the status stays at whatever the last
			// reading recorded.
			if( activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {
				currentNetworkStatus = BFG_NETWORK_REACHABLE_VIA_WWAN;
			}
			else if( activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
				currentNetworkStatus = BFG_NETWORK_REACHABLE_VIA_WIFI;
			}
		}
		
		// Notifications fire only on an actual change, so repeated broadcasts with the same state
		// post nothing.
		if( currentNetworkStatus != sReachabilityStatus ) {
			//Update static status info.
			sReachabilityStatus = currentNetworkStatus;
			//If the default NSNC has been instantiated, then go ahead and send out notification about reachability status changing.
			if(	NSNotificationCenter.defaultCenter() != null ) {
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_REACHABILITY_CHANGED_NOTIFICATION, null), 0);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String actionName = intent.getAction();
		
		if( actionName.equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
		
			// If the extra is absent it defaults to false, and the state is then decided by the
			// active network alone.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			bfgReachability.updateConnectivity(context, noConnectivity);
		}
	}
}
