package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgThirdPartySDKUtils;
import com.upsight.android.googlepushservices.internal.PushBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bfgManager is a static singleton acting as the public interface to bfgManagerInternal,
 * which holds the actual implementation. A single "sharedInstance" is used.
 */
public abstract class bfgManager {

	protected static bfgManager sSharedInstance = null;
	private static final String TAG = "bfgManager";
	
	/*
	 ************************
	 ***** Enum Types
	 ************************
	 */
	/**
	 * Broadcast action string for local message broadcast from additional
	 * BFG Library systems.
	 */
	public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
	
	/**
	 * Broadcast action string for local message broadcast from the BFG 
	 * PromoDashboard system.
	 */
	public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
	
	/**
	 * Broadcast action string for local message broadcast from the BFG 
	 * PromoDashboard system.
	 */
	public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
	
	/**
	 * Broadcast action string for local message broadcast from the BFG 
	 * PromoDashboard system.
	 */
	public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";

	/**
	 * Broadcast action string for local message broadcast from the BFG 
	 * PromoDashboard system.
	 */
	public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
	
	/**
	 * Broadcast action string for local message broadcast from the BFG 
	 * PromoDashboard system.
	 */
	public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";

	public static final int BFG_ACTIVITY_STATE_START = 0;
	public static final int BFG_ACTIVITY_STATE_CREATE = 1;
	public static final int BFG_ACTIVITY_STATE_RESUME = 2;
	public static final int BFG_ACTIVITY_STATE_PAUSE = 3;
	public static final int BFG_ACTIVITY_STATE_STOP = 4;

	protected ConcurrentHashMap<Activity, Integer> mNewActivityTable = new ConcurrentHashMap<Activity, Integer>();
	protected ConcurrentHashMap<Integer, Boolean> mNoKeyboardClosingActivityTable = new ConcurrentHashMap<Integer, Boolean>();
	protected Activity mRootController;
	private List<bfgManagerPauseResumeDelegate> mPauseResumeDelegates = new ArrayList<bfgManagerPauseResumeDelegate>();
	private int mPauseRequests = 0;

	/**
	 * A reference to a Context of the app, used when there is no root Activity.
	 */
	protected static Context sWorkingContext = null; 



	/*
	 ************************
	 **** Methods
	 ************************
	 */
	public static bfgManager sharedInstance() {
		return sSharedInstance;
	}

	/**
	 * Gets the Context of the root Activity for bfgLib.
	 * @return Context -- the Context to return.  Can be null.
	 */
	public static Context getBaseContext()
	{
		return bfgManager.getParentViewController();
	}
	
	///////====================================================================================================
	public static Boolean activitiesStateResumed() {
		// The cast assumes sSharedInstance is always a bfgManagerInternal, which
		// initializeWithActivity ensures.
		bfgManagerInternal internalInstance = (bfgManagerInternal) sSharedInstance;
		if (internalInstance != null) {
	        return internalInstance.mActivityStateResumed;
		}
		return false;
	}
	
	
	
	///////====================================================================================================
	public static synchronized void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
		// Any working context is dropped because the activity becomes the base context from here
		// on.
		sWorkingContext = null;
		if (sSharedInstance == null) {
            // Only the first call builds and sets up the instance; later calls just replace the
            // root Activity.
            sSharedInstance = new bfgManagerInternal();
            sSharedInstance.mRootController = activity;
			((bfgManagerInternal) sSharedInstance).setup(savedInstanceState);
		} else {
			sSharedInstance.mRootController = activity;
		}
	}

	///////====================================================================================================
	public static void activityStarted(String activityName) {
		bfgManagerInternal internalInstance = (bfgManagerInternal)sSharedInstance;
		if (internalInstance != null) {
			((bfgManagerInternal)sSharedInstance)._activityStarted(activityName);
		}
	}
	
	///////====================================================================================================
	public static void activityFinished(String activityName) {
		bfgManagerInternal internalInstance = (bfgManagerInternal)sSharedInstance;
		if (internalInstance != null) {
			((bfgManagerInternal)sSharedInstance)._activityFinished(activityName);
		}
	}
	
	public static void activityFinished(Activity activity){
		bfgManagerInternal internalInstance = (bfgManagerInternal)sSharedInstance;
		if (internalInstance != null) {
			((bfgManagerInternal)sSharedInstance)._activityFinished(activity);
		}
	}
	
	///////====================================================================================================
	public static void activityCreated(Activity activity) {
		bfgManagerInternal internalInstance = (bfgManagerInternal)sSharedInstance;
		if (internalInstance != null) {
			((bfgManagerInternal)sSharedInstance)._activityCreated(activity);
		}
		// if Upsight can't be initialized, make sure the PushBroadcastReceiver is removed from the manifest
		if (!bfgThirdPartySDKUtils.canInitializeUpsight(activity)) {
			ComponentName receiverName = new ComponentName(activity, PushBroadcastReceiver.class);
			bfgAppUtils.removeComponentFromManifest(activity, receiverName);
		}
	}

	///////====================================================================================================
	public static void closeAllActivities() {
		if (sSharedInstance != null) {
			Set<Activity> keySet = sSharedInstance.mNewActivityTable.keySet();
			// The keys are copied into an array first so that finishing activities cannot upset
			// the iteration.
			Activity[] activities = keySet.toArray(new Activity[0]);
			for (Activity activity : activities) {
				try {
					activity.finish();
				} catch (Exception e) {
					bfgLog.e(TAG, "Error while attempting to close all activities.", e);
				}
			}
			// The table is cleared after the loop, whether or not each finish call threw.
			sSharedInstance.mNewActivityTable.clear();
		}
	}

    ///////====================================================================================================
	public static Activity getParentViewController() 
	{
		Activity result = null;
		if (sSharedInstance != null)
		{
			result = sSharedInstance.mRootController;
		}
		
		return result;
	}

	/**
	 * Calls removeDuplicateActivityInternal on the bfgManager instance, if there is one.
	 * @param activity -- the activity to potentially be removed
	 * @return boolean -- the result of removeDuplicateActivityInternal; false if there is no instance
	 */
	public static boolean removeDuplicateActivity(Activity activity)
	{
		boolean result = false;
		if (sSharedInstance != null)
		{
			result = ((bfgManagerInternal)sSharedInstance).removeDuplicateActivityInternal(activity);
		}
		
		return result;
	}
	///////====================================================================================================
	public static boolean isInitialized()
	{
		boolean result = false;
		if (sSharedInstance == null) {
			result = false;
		}
		else {
			result = ((bfgManagerInternal)sSharedInstance).mInitialized;
		}
		
		return result;
	}
	
	///////====================================================================================================
	public abstract boolean checkForInternetConnection(boolean showAlert);
	public abstract long currentPlaytime();
	public abstract void setSessionEndEvent(String value);

	public abstract void showAlert(boolean isIAP);
	
	public abstract void setUserID(long value);
	public abstract long userID();

	public abstract boolean startBranding();
	public abstract boolean isColdStarting();
	public abstract Activity getTopMostViewController();

	public abstract boolean isWindowed();
	public abstract void setWindowed(boolean windowed);
	
	public abstract void showView(final Class<?> activityClass, @Nullable Bundle options);
	public abstract void showView(final Class<?> activityClass);

	public abstract void showMoreGames();
	public abstract void sendMoreGamesClosedMessage();
	public abstract void showWebBrowser(String url);
	public abstract void showSupport();
	public abstract void showPrivacy();
	public abstract void showTerms();
	public abstract boolean navigateToURL(String url);
	public abstract void setParentViewController(Activity viewController);
	/**
	 *
	 * Tells the bfgManager if it should present bfgLib's branded pages (i.e., the start-up sequence, store weblinks, etc.)
	 * @param useBFGBranding true if bfgManager should present bfg branding; false if
	 *                       bfg branding and the start-up sequence should be skipped.
	 */
	public static void useBFGBranding(boolean useBFGBranding)
	{
		if (sSharedInstance != null)
		{
			((bfgManagerInternal)sSharedInstance).mDisplayBranding = useBFGBranding;
		}
	}

	/**
	 * Tells whether the bfgManager should present bfgLib's branded pages (i.e., the start-up sequence, store weblinks, etc.)
	 * @return boolean - true if branding is enabled and the app is cold starting; false otherwise
	 */
	public static boolean usingBFGBranding()
	{
		// Branding counts as in use only while the app is also cold starting, not just when it was
		// enabled.
		return (sSharedInstance != null && ((bfgManagerInternal)bfgManager.sSharedInstance).mDisplayBranding && ((bfgManagerInternal)bfgManager.sSharedInstance).mIsColdStarting); 
	}

	/**
	 * Transforms the deep link uri into http retail-ized uri
	 */
	public static String transformDeepLinkToRetailLink(Uri uri)
	{
		String actualURL = "";
		Uri dataURI = uri;
		String query = dataURI.getEncodedQuery();
		String uriScheme = dataURI.getScheme();

		// getScheme is null for a relative URI, so this line throws on such input.
		if (uriScheme.equals("market")) {
			String host = dataURI.getHost();

			if (host.contains("details")) {
				actualURL = "http://play.google.com/store/apps/details?" + query;
			} else if (dataURI.getPath().contains("collection")) {
				List<String> segments = dataURI.getPathSegments();
				String collectionPlusSegment = segments.get(segments.size() - 1);
				actualURL = "http://play.google.com/store/apps/collection/" + collectionPlusSegment;
			} else {
				actualURL = "http://play.google.com/store/search?" + query;
			}
		} else if (uriScheme.equals("amzn")) {
			actualURL = "http://www.amazon.com/gp/mas/dl/android?" + query;
		} else {
			actualURL = uri.toString();// other schemes are left untouched
		}

		return actualURL;
	}

	public static void startActivityWithDataUri(Uri uri) throws ActivityNotFoundException
	{
		if (sSharedInstance != null)
		{
			((bfgManagerInternal)sSharedInstance)._startActivityWithDataUri(uri);
		}
	}

	////-------------------------------------------------------------------------
	public static void pause(Activity activity) {
		bfgManagerInternal internalInstance = (bfgManagerInternal)sSharedInstance;
		if (internalInstance != null) {
			((bfgManagerInternal)sSharedInstance)._pause(activity);
		}
	}

	////-------------------------------------------------------------------------
	public static void stop(Activity activity) {
		bfgManagerInternal internalInstance = (bfgManagerInternal)sSharedInstance;
		if (internalInstance != null) {
			((bfgManagerInternal)sSharedInstance)._stop(activity);
		}
	}

	////-------------------------------------------------------------------------
	public static void resume(Activity activity) {
		bfgManagerInternal internalInstance = (bfgManagerInternal)sSharedInstance;
		if (internalInstance != null) {
			((bfgManagerInternal)sSharedInstance)._resume(activity);
		}
	}

	////-------------------------------------------------------------------------
	public static void start(Activity activity) {
		bfgManagerInternal internalInstance = (bfgManagerInternal)sSharedInstance;
		if (internalInstance != null) {
			((bfgManagerInternal)sSharedInstance)._start(activity);
		}
	}

	////-------------------------------------------------------------------------
	public static void postDelayed(Runnable runnable, int ms) {
		bfgManagerInternal internalInstance = (bfgManagerInternal)sSharedInstance;
		if (internalInstance != null) {
			((bfgManagerInternal)sSharedInstance)._postDelayed(runnable, ms);
		}
	}
	
	////-------------------------------------------------------------------------
	public static void post(Runnable runnable) {
		bfgManagerInternal internalInstance = (bfgManagerInternal)sSharedInstance;
		if (internalInstance != null) {
			((bfgManagerInternal)sSharedInstance)._post(runnable);
		}
	}

	////-------------------------------------------------------------------------
	public static void postRunnable(Runnable runnable) {
		bfgManagerInternal internalInstance = (bfgManagerInternal)sSharedInstance;
		if (internalInstance != null) {
			((bfgManagerInternal)sSharedInstance)._postRunnable(runnable);
		}
	}


	/**
	 * Gets a reference to the context that bfgLib should use internally. This is the parentViewController if one exists, otherwise returns
	 * the sWorkingContext.
	 * @return the Context to use; null if there is no parentViewController and no working context has been set, so make sure to check for null.
	 */
	static Context getWorkingContext() {
		// A root Activity takes precedence over the stored working context.
		Context returnContext = bfgManager.getBaseContext();
		if (returnContext == null) {
			returnContext = sWorkingContext;
		}
		return returnContext;
	}

	/**
	 * Sets the working context (used as the base if the parentViewController is null). Has no effect while a
	 * parentViewController exists.
	 */
	static void setWorkingContext(Context requestedContext) {
		// A root Activity, when present, always wins, so the request is dropped.
		if (getBaseContext() == null) {
			bfgManager.sWorkingContext = requestedContext;
		}
	}


	/**
	 * Registers a delegate to be told when the game should pause or resume.
	 * @param pauseResumeDelegate -- the delegate to add; must be non-null
	 */
	public static void addPauseResumeDelegate(bfgManagerPauseResumeDelegate pauseResumeDelegate) {
		if (pauseResumeDelegate != null) {
			if (sSharedInstance != null && !sSharedInstance.mPauseResumeDelegates.contains(pauseResumeDelegate)) {
				sSharedInstance.mPauseResumeDelegates.add(pauseResumeDelegate);
			}
		} else {
			bfgLog.e(TAG, "PauseResumeDelegate is null.");
		}
	}

	public static void removePauseResumeDelegate(bfgManagerPauseResumeDelegate pauseResumeDelegate) {
		// The same error is logged when no instance exists, though the delegate may be non-null.
		if (sSharedInstance == null || pauseResumeDelegate == null) bfgLog.e(TAG, "PauseResumeDelegate is null.");
		else sSharedInstance.mPauseResumeDelegates.remove(pauseResumeDelegate);
	}


	/**
	 * Returns whether this manager instance is currently in a paused state, i.e. pause has been requested more times than resume.
	 * @return boolean -- true if the game is in a paused state; false otherwise
	 */
	public static boolean isPaused() {
		return sSharedInstance != null && sSharedInstance.mPauseRequests > 0;
	}

	/**
	 * Prompts the managed game to pause (e.g. from a more games request).
	 */
	public static void pauseApp() {
		if (sSharedInstance != null) {
			// Delegates are told to pause only on the first request; nested requests only raise
			// the count.
			if (sSharedInstance.mPauseRequests == 0)
				for (bfgManagerPauseResumeDelegate delegate : sSharedInstance.mPauseResumeDelegates) {
					delegate.bfgManagerShouldPauseGame();
				}
			sSharedInstance.mPauseRequests++;
		}
	}

	/**
	 * Prompts the managed game to resume play (e.g. from a more games request).
	 */
	public static void resumeApp() {
		if (sSharedInstance != null) {
			// The count is clamped at zero, so an unmatched resume still tells delegates to resume
			// but never leaves the count negative.
			sSharedInstance.mPauseRequests--;
			if (sSharedInstance.mPauseRequests <= 0) {
				sSharedInstance.mPauseRequests = 0;
				for (bfgManagerPauseResumeDelegate delegate : sSharedInstance.mPauseResumeDelegates) {
					delegate.bfgManagerShouldResumeGame();
				}
			}
		}
	}

	/**
	 * Displays the soft keyboard for the specified activity.
	 * @param activity -- the activity using the soft keyboard
	 */
	public static void showSoftKeyboard(Activity activity) {
		bfgKeyboardUtils.showSoftKeyboard(activity);
	}
	
	/**
	 * Hides the soft keyboard associated with the specified activity.
	 * @param activity -- the activity whose keyboard will be hidden
	 */
	public static void hideSoftKeyboard(Activity activity) {
		bfgKeyboardUtils.hideSoftKeyboard(activity);
	}
}
