package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgAuthFlow.WelcomeToast;
import com.telvator.bfglib.bfgHelpCenter.bfgZendeskManager;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgreporting.bfgUAReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;

import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * The SDK core behind bfgManager: starts every bfgLib subsystem, follows the lifecycle of the
 * root activity and of bfgLib's own activities, turns it into app-level notifications and
 * reporting sessions, and opens bfgLib's screens and web pages.
 *
 * The app counts as in the foreground while any tracked activity is started (or a non-bfg
 * activity such as the help desk's is showing on bfgLib's behalf); each stay in the foreground is
 * one reporting session.
 */
public class bfgManagerInternal extends bfgManager {
	private static final String TAG = "bfgManagerInternal";

	private static final String FIRST_LAUNCH_SETTINGS = "bfg_first_launch_settings";
	private static final String UPGRADE_SETTINGS = "bfg_upgrade_settings";
	/** Setting set to true on the first launch only (the game reads it). */
	private static final String SETTING_FIRST_LAUNCH = "first_launch";
	/** Setting holding the version code the settings were last brought up to date for. */
	private static final String SETTING_APP_VERSION = "app_version";

	/**
	 * Passed to the web browser as written; this class does not replace VAR_COUNTRY_CODE.
	 */
	private static final String PRIVACY_URL = "http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html";
	private static final String TERMS_URL = "http://www.telvator.VAR_COUNTRY_CODE/company/terms.html";

	private static final String DOWNLOAD_NOTIFY_ACTION = "com.telvator.bfglib.bfgDownloadService.NOTIFY";

	/**
	 * Not reset when a session begins, so while it is true every new session is typed as a push
	 * session.
	 */
	private static boolean sFromBFPush = false;
	private static String sPushId = null;
	/**
	 * While true, the last activity stop does not send the app to the background.
	 */
	private static boolean sIsShowingNonBfgActivity = false;

	boolean mInitialized = false;
	boolean mActivityStateResumed = false;
	boolean mDisplayBranding = true;
	/**
	 * Stays true until the first continue message outside windowed mode.
	 */
	boolean mIsColdStarting = true;

	/**
	 * One id per setup, separate from the per-session id stored in the settings.
	 */
	public String playSessionId;
	public String sessionStartType = bfgReporting.BFG_SESSION_STARTED_TYPE_LAUNCH;
	public String sessionEndEvent = null;

	private boolean mWindowed = false;
	private boolean mInBackground = true;
	/**
	 * Starts minus stops, never below 0; a count of 0 is what lets the app go to the background.
	 */
	private int mStartedActivities = 0;
	private Handler mHandler;
	private bfgDownloadDb mDownloadDb;

	bfgManagerInternal() {
	}

	/**
	 * Brings up every subsystem; called once, from initializeWithActivity, on the main thread.
	 */
	void setup(Bundle savedInstanceState) {
		// mRootController must already be set; it supplies the context for every subsystem below.
		Activity activity = mRootController;
		// Bound to the main looper, so _post and _postDelayed run on the main thread whatever
		// thread calls them.
		mHandler = new Handler(Looper.getMainLooper());
		playSessionId = UUID.randomUUID().toString();

		// Initialized before any observer is added or any notification is posted below.
		NSNotificationCenter.initialize();
		bfgUtils.initialize();

		// Saved settings are loaded first, so the resource files only fill in what is missing;
		// on a new version the upgrade file overwrites its keys.
		bfgSettings.initializeWithContext(activity);
		// Read before the files load and before the key is written below; after the first run the
		// key is always stored, true or false, so only a fresh install reads null.
		boolean firstLaunch = (bfgSettings.get(SETTING_FIRST_LAUNCH) == null);
		bfgSettings.loadSettingsFromFile(FIRST_LAUNCH_SETTINGS);
		String versionCode = bfgUtils.getAppVersionCode();
		// Skipped on first launch. For example, stored "41" with running "42" loads the upgrade
		// file once, after which "42" is stored.
		if (!firstLaunch && !TextUtils.equals(versionCode, bfgSettings.getString(SETTING_APP_VERSION, null))) {
			bfgSettings.loadSettingsFromFile(UPGRADE_SETTINGS);
		}
		bfgSettings.set(SETTING_APP_VERSION, versionCode);
		// Written on every launch, so it reads false from the second launch on.
		bfgSettings.set(SETTING_FIRST_LAUNCH, firstLaunch);

		// The channels are built before any stored alarm can post a notification.
		bfgNotification.buildNotificationChannels(activity);
		bfgLocalNotificationManager.initializeWithContext(activity);
		// Alarms do not survive a reboot, so the stored notifications are set again.
		bfgLocalNotificationManager.sharedInstance().setAllNotificationAlarms();
		bfgNotificationUI.initialize();

		bfgTimeManager.initialize();
		bfgTimeManager.sharedInstance().startService();
		bfgRating.initialize();
		bfgUDIDManager.sharedInstance().sendDeviceInfoParameters();

		// The debug store flag takes precedence over the app store setting, which defaults to
		// "google".
		if (bfgSettings.getBoolean(bfgSettings.BFG_SETTING_DEBUG_APP_STORE, false)) {
			bfgDebugStore.initialize();
			bfgPurchaseInternal.initialize("debug");
		} else {
			bfgPurchaseInternal.initialize(bfgSettings.getString(bfgSettings.BFG_SETTING_APP_STORE, "google"));
		}

		bfgReporting.initialize();
		// Logged after bfgReporting is initialized, and only when the launch is a fresh install.
		if (firstLaunch) {
			bfgReporting.sharedInstance().logInstallEvent();
		}
		bfgKontagent.initialize();
		bfgHasOffers.initialize();
		bfgRave.sharedInstance();
		bfgPlacementsInternal.initialize();
		bfgZendeskManager.initialize(activity);

		// Registered before startBranding, so a branding that completes at once is still seen.
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_branding_completed",
				bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED, null);
		registerDownloadReceiver(activity.getApplicationContext());

		// Set before the startup notification, so observers already see the manager as
		// initialized.
		mInitialized = true;
		postNotification(BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null);

		// The cold start shows the branding splash, then the promo dashboard, then lets the game
		// continue.
		if (!startBranding()) {
			// Without branding the dashboard starts at once; otherwise it starts from
			// notification_branding_completed.
			startDashboard();
		}
	}

	private void registerDownloadReceiver(Context context) {
		// Registered on the application context and never unregistered here, so it lives as long
		// as the process.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				bfgDownload.downloadStatusChanged();
			}
		};
		IntentFilter filter = new IntentFilter(DOWNLOAD_NOTIFY_ACTION);
		// RECEIVER_NOT_EXPORTED exists from API 33 and limits the receiver to broadcasts sent by
		// this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	private void postNotification(String name, Object object) {
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
	}

	////-------------------------------------------------------------------------
	//// Cold start: branding, promo dashboard, continue
	////-------------------------------------------------------------------------

	@Override
	public boolean startBranding() {
		Vector<String> brandingList = bfgSettings.getStringVector(bfgBrandingViewController.BFGBRANDING_BRANDING_RULES, null);
		// Returns false when branding is off or has no rules, so the caller goes straight on to
		// the dashboard.
		if (!mDisplayBranding || brandingList == null || brandingList.isEmpty()) {
			return false;
		}
		Bundle options = new Bundle();
		options.putSerializable(bfgBrandingViewController.BRANDING_LIST_EXTRA_KEY, brandingList);
		showView(bfgBrandingViewController.class, options);
		return true;
	}

	public void notification_branding_completed(NSNotification notification) {
		// A branding shown after the cold start has ended does not open the dashboard.
		if (mIsColdStarting) {
			startDashboard();
		}
	}

	/**
	 * Shows the promo dashboard when it is active; it sends the continue message when it closes.
	 */
	private void startDashboard() {
		// Only the value 1 enables the dashboard; a missing setting counts as 0.
		if (bfgSettings.getInteger(bfgSettings.BFGPROMODASHBOARD_SETTING_ENABLED, 0) == 1) {
			showView(bfgWebGDNViewController.class);
		} else {
			sendContinueMessage();
		}
	}

	/**
	 * Lets the game go on once the dashboard closes: the cold start ends with the continue message,
	 * and a dashboard opened as "more games" reports its closing.
	 */
	public void sendContinueMessage() {
		// While windowed, the cold start is not ended here and mIsColdStarting stays true.
		if (mWindowed) {
			sendMoreGamesClosedMessage();
		} else {
			// Cleared before the notification is posted, so observers already see the cold start
			// as over; later returns from the background post the warm start instead.
			mIsColdStarting = false;
			postNotification(BFGPROMODASHBOARD_NOTIFICATION_COLDSTART, null);
			WelcomeToast.showIfLoggedIn(mRootController);
		}
	}

	@Override
	public void sendMoreGamesClosedMessage() {
		postNotification(BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED, null);
	}

	@Override
	public boolean isColdStarting() {
		return mIsColdStarting;
	}

	@Override
	public boolean isWindowed() {
		return mWindowed;
	}

	@Override
	public void setWindowed(boolean windowed) {
		mWindowed = windowed;
	}

	////-------------------------------------------------------------------------
	//// Activity tracking
	////-------------------------------------------------------------------------

	void _activityCreated(Activity activity) {
		mNewActivityTable.put(activity, BFG_ACTIVITY_STATE_CREATE);
	}

	void _activityStarted(String activityName) {
		bfgLog.d(TAG, "Activity started: " + activityName);
	}

	void _activityFinished(String activityName) {
		for (Activity activity : mNewActivityTable.keySet()) {
			if (activity.getClass().getName().equals(activityName)) {
				mNewActivityTable.remove(activity);
			}
		}
	}

	void _activityFinished(Activity activity) {
		mNewActivityTable.remove(activity);
	}

	/**
	 * Finishes activity when another activity of the same class is already tracked.
	 * @return true if activity was a duplicate and has been finished
	 */
	boolean removeDuplicateActivityInternal(Activity activity) {
		for (Activity other : mNewActivityTable.keySet()) {
			// A tracked activity that is finishing does not count, so a replacement started while
			// the old one finishes is kept.
			if (other != activity && other.getClass() == activity.getClass() && !other.isFinishing()) {
				mNewActivityTable.remove(activity);
				activity.finish();
				// Returns right after the removal, so the loop never steps on past the changed
				// table.
				return true;
			}
		}
		return false;
	}

	private void setActivityState(Activity activity, int state) {
		// Untracked activities are ignored, so this never adds an entry.
		if (mNewActivityTable.containsKey(activity)) {
			mNewActivityTable.put(activity, state);
		}
	}

	void _start(Activity activity) {
		setActivityState(activity, BFG_ACTIVITY_STATE_START);
		// Counted whether or not the activity is tracked.
		mStartedActivities++;
		// Activities that are not bfgActivity always go to MidaLor; a bfgActivity goes only when
		// Rave is enabled on it.
		if (!(activity instanceof bfgActivity) || ((bfgActivity) activity).isRaveEnabled()) {
			MidaLor.onStart(activity);
		}
	}

	void _resume(Activity activity) {
		setActivityState(activity, BFG_ACTIVITY_STATE_RESUME);
		mActivityStateResumed = true;
		bfgPlacementsInternal.onResume(activity);
		postNotification(NSNotificationCenter.BFG_NOTIFICATION_ACTIVITY_RESUME, activity);

		// The first resume after the background, including the first one ever, begins a session;
		// further resumes while in the foreground do not.
		if (mInBackground) {
			mInBackground = false;
			beginSession(activity);
			postNotification(NSNotificationCenter.BFG_NOTIFICATION_APP_RESUME, null);
			// No warm start during the cold start, because the cold start ends with its own
			// continue message.
			if (!mIsColdStarting) {
				postNotification(BFGPROMODASHBOARD_NOTIFICATION_WARMSTART, null);
				WelcomeToast.showIfLoggedIn(mRootController);
			}
		}
	}

	void _pause(Activity activity) {
		setActivityState(activity, BFG_ACTIVITY_STATE_PAUSE);
		mActivityStateResumed = false;
		bfgPlacementsInternal.onPause(activity);
		postNotification(NSNotificationCenter.BFG_NOTIFICATION_ACTIVITY_PAUSE, activity);
	}

	void _stop(Activity activity) {
		setActivityState(activity, BFG_ACTIVITY_STATE_STOP);
		if (MidaLor.isInitialized()) {
			MidaLor.getManager().onStop(activity);
		}
		// Clamped at 0 so a stop without a matching start cannot drive the count negative.
		mStartedActivities = Math.max(mStartedActivities - 1, 0);
		// A non-bfg activity opened by bfgLib keeps the app in the foreground.
		if (mStartedActivities == 0 && !sIsShowingNonBfgActivity && !mInBackground) {
			mInBackground = true;
			endSession();
			// Pause is posted before stop, both after the session has ended.
			postNotification(NSNotificationCenter.BFG_NOTIFICATION_APP_PAUSE, null);
			postNotification(NSNotificationCenter.BFG_NOTIFICATION_APP_STOP, null);
		}
	}

	@Override
	public Activity getTopMostViewController() {
		for (Map.Entry<Activity, Integer> entry : mNewActivityTable.entrySet()) {
			// Returns the first resumed activity in the table's iteration order; when none is
			// resumed, the root is returned.
			if (entry.getValue() == BFG_ACTIVITY_STATE_RESUME) {
				return entry.getKey();
			}
		}
		return mRootController;
	}

	@Override
	public void setParentViewController(Activity viewController) {
		// Replaces the activity used as the fallback top and by _postRunnable.
		mRootController = viewController;
	}

	public static void setIsShowingNonBfgActivity(boolean isShowingNonBfgActivity) {
		sIsShowingNonBfgActivity = isShowingNonBfgActivity;
	}

	////-------------------------------------------------------------------------
	//// Sessions
	////-------------------------------------------------------------------------

	/**
	 * Starts a reporting session; the start type comes from how activity was opened.
	 */
	private void beginSession(Activity activity) {
		Intent intent = activity.getIntent();
		// Precedence: push, then local notification, then deep link, then launch, then resume.
		if (isFromBFPush()) {
			sessionStartType = bfgReporting.BFG_SESSION_STARTED_TYPE_PUSH;
		} else if (intent != null && intent.getBooleanExtra("openedFromLocal", false)) {
			sessionStartType = bfgReporting.BFG_SESSION_STARTED_TYPE_LOCAL;
			// Removed so a later resume of the same activity is not typed as local again.
			intent.removeExtra("openedFromLocal");
		} else if (intent != null && intent.getData() != null) {
			sessionStartType = bfgReporting.BFG_SESSION_STARTED_TYPE_DEEP_LINK;
		} else if (mIsColdStarting) {
			sessionStartType = bfgReporting.BFG_SESSION_STARTED_TYPE_LAUNCH;
		} else {
			sessionStartType = bfgReporting.BFG_SESSION_STARTED_TYPE_RESUME;
		}

		// Every session gets a new id; the start time is in milliseconds.
		bfgSettings.set(bfgSettings.BFG_SETTING_SESSION_ID, UUID.randomUUID().toString());
		bfgSettings.set(bfgSettings.BFG_SETTING_SESSION_STARTTIME, System.currentTimeMillis());

		// The session settings are stored before the reporting calls, so they are in place when
		// the session is reported.
		bfgReportingInternal.beginLogSession();
		bfgReporting.sharedInstance().sendSessionStartEvent();
		bfgUAReporting.sessionStarted(activity.getApplicationContext());
	}

	private void endSession() {
		long now = System.currentTimeMillis();
		bfgSettings.set(bfgSettings.BFG_SETTING_SESSION_ENDTIME, now);
		// In milliseconds: a start of 1,000,000 and an end of 1,600,000 store 600000; a missing
		// start time gives 0.
		bfgSettings.set(bfgSettings.BFG_SETTING_LAST_KNOWN_SESSION_DURATION,
				now - bfgSettings.getLong(bfgSettings.BFG_SETTING_SESSION_STARTTIME, now));

		bfgReportingInternal.updateGDNStats();
		bfgReportingInternal.sendSDKStats();
		bfgReporting.sharedInstance().sendSessionEnd();
		// Cleared only after the session-end report has been sent.
		sessionEndEvent = null;
	}

	@Override
	public void setSessionEndEvent(String value) {
		sessionEndEvent = value;
	}

	/**
	 * Play time in seconds: the stored total of ended sessions plus the current session.
	 */
	@Override
	public long currentPlaytime() {
		long now = System.currentTimeMillis();
		long sessionStart = bfgSettings.getLong(bfgSettings.BFG_SETTING_SESSION_STARTTIME, now);
		// The current part is truncated to whole seconds: a stored 120 plus a session begun 90,500
		// ms ago gives 210. Without a stored start time the current part is 0.
		return bfgSettings.getLong(bfgSettings.BFG_SETTING_SESSION_PLAYTIME, 0) + (now - sessionStart) / 1000;
	}

	public static boolean isFromBFPush() {
		return sFromBFPush;
	}

	public static void setFromBFPush(boolean fromBFPush) {
		sFromBFPush = fromBFPush;
	}

	public static void setPushId(String pushId) {
		sPushId = pushId;
	}

	public String getPushId() {
		return sPushId;
	}

	@Override
	public void setUserID(long value) {
		bfgSettings.set(bfgSettings.BFG_SETTING_UID, value);
	}

	@Override
	public long userID() {
		// 0 when no user id is stored.
		return bfgSettings.getLong(bfgSettings.BFG_SETTING_UID, 0L);
	}

	////-------------------------------------------------------------------------
	//// Network
	////-------------------------------------------------------------------------

	@Override
	public boolean checkForInternetConnection(boolean showAlert) {
		// Any reachability other than not-reachable counts as connected.
		boolean connected = bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE;
		if (!connected && showAlert) {
			showAlert(false);
		}
		return connected;
	}

	/**
	 * Tells the user that the internet cannot be reached; isIAP selects the purchase wording.
	 */
	@Override
	public void showAlert(final boolean isIAP) {
		// Runs on the root's UI thread; the top-most activity is looked up when the alert is
		// shown, not when it is requested.
		_postRunnable(new Runnable() {
			@Override
			public void run() {
				bfgUtils.displayAlertWithTitle(getTopMostViewController(),
						bfgUtils.getStringFromRes("bfg_network_unavailable_title"),
						bfgUtils.getStringFromRes(isIAP ? "bfg_network_unavailable_iap" : "bfg_network_unavailable"));
			}
		});
	}

	////-------------------------------------------------------------------------
	//// Screens and web pages
	////-------------------------------------------------------------------------

	@Override
	public void showView(final Class<?> activityClass, Bundle options) {
		// Started from an activity context, so the intent needs no new-task flag.
		Activity activity = getTopMostViewController();
		Intent intent = new Intent(activity, activityClass);
		if (options != null) {
			intent.putExtras(options);
		}
		activity.startActivity(intent);
	}

	@Override
	public void showView(final Class<?> activityClass) {
		showView(activityClass, null);
	}

	@Override
	public void showMoreGames() {
		showView(bfgWebGDNViewController.class);
	}

	@Override
	public void showWebBrowser(String url) {
		Bundle options = new Bundle();
		options.putString(bfgWebBrowser.START_URL_EXTRA_KEY, url);
		showView(bfgWebBrowser.class, options);
	}

	/**
	 * Called when the web browser closes.
	 */
	public void removeWebBrowser() {
		postNotification(BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED, null);
	}

	@Override
	public void showSupport() {
		showView(bfgHelpCenterActivity.class);
	}

	@Override
	public void showPrivacy() {
		showWebBrowser(PRIVACY_URL);
	}

	@Override
	public void showTerms() {
		showWebBrowser(TERMS_URL);
	}

	@Override
	public boolean navigateToURL(String url) {
		return navigateToURL(url, false);
	}

	/**
	 * Opens url in the app that handles it. A store link that no installed app handles is opened
	 * as its web page instead, unless isExternalURL says url is already a plain web address.
	 * @return false if nothing could open it
	 */
	public boolean navigateToURL(String url, boolean isExternalURL) {
		Uri uri = Uri.parse(url);
		try {
			// Uri.parse does not validate, so a malformed url only fails here, as
			// ActivityNotFoundException.
			_startActivityWithDataUri(uri);
			return true;
		} catch (ActivityNotFoundException e) {
			if (!isExternalURL) {
				try {
					// Only ActivityNotFoundException is caught; the retail link is tried once and
					// then false is returned.
					_startActivityWithDataUri(Uri.parse(transformDeepLinkToRetailLink(uri)));
					return true;
				} catch (ActivityNotFoundException e2) {
					bfgLog.e(TAG, "No activity to open " + url, e2);
				}
			} else {
				bfgLog.e(TAG, "No activity to open " + url, e);
			}
		}
		return false;
	}

	/**
	 * Throws instead of catching, so navigateToURL can try the fallback.
	 */
	void _startActivityWithDataUri(Uri uri) throws ActivityNotFoundException {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		getTopMostViewController().startActivity(intent);
	}

	////-------------------------------------------------------------------------
	//// Downloads
	////-------------------------------------------------------------------------

	/**
	 * Asks bfgDownloadService to download url into saveAs under the local storage path;
	 * fullOnly restarts the file instead of resuming it.
	 */
	boolean beginDownload(String url, String saveAs, boolean fullOnly, String component) {
		Context context = getBaseContext();
		Intent intent = new Intent(context, bfgDownloadService.class);
		intent.putExtra("url", url);
		// saveAs is taken relative to the local storage path.
		intent.putExtra("filename", bfgDownload.getLocalStoragePath() + "/" + saveAs);
		intent.putExtra("component", component);
		// Sent as the string "yes" or "no", not as a boolean.
		intent.putExtra("resume", fullOnly ? "no" : "yes");
		// Returns false when startService returns null because no such service exists; from API
		// 26, starting a service while the app is in the background throws IllegalStateException
		// instead.
		return context.startService(intent) != null;
	}

	/**
	 * Opened lazily, once, on the application context, and kept open; synchronized so only one
	 * instance is ever created.
	 */
	synchronized bfgDownloadDb getDownloadDb() {
		if (mDownloadDb == null) {
			mDownloadDb = new bfgDownloadDb(getBaseContext().getApplicationContext());
			mDownloadDb.open();
		}
		return mDownloadDb;
	}

	////-------------------------------------------------------------------------
	//// Threads
	////-------------------------------------------------------------------------

	void _post(Runnable runnable) {
		// Always queued, even when called on the main thread, unlike _postRunnable; mHandler
		// exists only after setup.
		mHandler.post(runnable);
	}

	void _postRunnable(Runnable runnable) {
		// runOnUiThread runs the runnable at once when already on the UI thread and queues it
		// otherwise.
		mRootController.runOnUiThread(runnable);
	}

	void _postDelayed(Runnable runnable, int ms) {
		// ms is the delay in milliseconds before the runnable runs on the main thread.
		mHandler.postDelayed(runnable, ms);
	}
}
