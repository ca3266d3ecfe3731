/*
 * Runs a single background job that fetches config bundle metadata every few seconds, as set by a
 * setting. Start, stop, success and failure are announced as local broadcasts. One shared instance
 * holds the collaborators, so the order is getInstance, initService, startAlarmService and then
 * stopAlarmService. Each run reports its outcome by broadcast, never to a caller. The scheduler is
 * final and shut down for good by stop, so once stopped this instance cannot start again:
 * scheduling on a shut-down executor throws RejectedExecutionException.
 */
package co.midalor.sdk.internal.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveConfigManager;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.util.logger.RaveLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConfigAlarmServiceController {

	private static final String TAG = ConfigAlarmServiceController.class
			.getSimpleName();

	public static final String CONFIG_ALARM_SERVICE_SYNC_DONE = "CONFIG_ALARM_SERVICE_SYNC_DONE";
	public static final String CONFIG_ALARM_SERVICE_SYNC_FAIL = "CONFIG_ALARM_SERVICE_SYNC_FAIL";
	public static final String CONFIG_ALARM_SERVICE_SYNC_START = "CONFIG_ALARM_SERVICE_SYNC_START";
	public static final String CONFIG_ALARM_SERVICE_SYNC_RESULT = "CONFIG_ALARM_SERVICE_SYNC_RESULT";
	public static final String CONFIG_ALARM_SERVICE_SYNC_STOP = "CONFIG_ALARM_SERVICE_SYNC_STOP";
	public static final String CONFIG_ALARM_CONFIG_UPDATE_ACTION = "CONFIG_ALARM_CONFIG_UPDATE_ACTION";
	public static final String CONFIG_ALARM_APP_UPDATE_ACTION = "CONFIG_ALARM_APP_UPDATE_ACTION";
	public static final String CONFIG_ALARM_SERVICE_ERROR_MESSAGE = "CONFIG_ALARM_SERVICE_ERROR_MESSAGE";
	public static final String CONFIG_ALARM_SERVICE_ERROR_CODE = "CONFIG_ALARM_SERVICE_ERROR_CODE";
	public static final int DEF_ERROR_CODE = 0;

	private static ConfigAlarmServiceController instance;
	private RaveSessionMediator mMediator;
	private LocalBroadcastManager mLocalBroadcastManager;
	private RaveConfigManager mConfigManager;

	private final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);

	/**
	 * The method is synchronized, so threads racing on first use still get one instance.
	 */
	public static synchronized ConfigAlarmServiceController getInstance() {

		if (instance == null) {
			instance = new ConfigAlarmServiceController();
		}
		return instance;
	}

	/**
	 * The context is used only to get the app's LocalBroadcastManager; all three fields must be
	 * set before startAlarmService.
	 */
	public void initService(Context context, RaveSessionMediator mediator,
			RaveConfigManager configManager) {
		mMediator = mediator;
		mConfigManager = configManager;
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
	}

	public void startAlarmService(final Context context) throws Exception {
		RaveLog.i(TAG, "startAlarmService at " + System.currentTimeMillis());
		// Only the mediator is checked, as the sign that initService ran.
		if (mMediator == null) {
			throw new Exception("ConfigAlarmServiceController not initialized");
		}
		RaveLog.i(TAG, "startAlarmService at " + System.currentTimeMillis());
		// The first fetch runs at once (zero delay) and then repeats at the configured number of
		// seconds; for example, 600 gives a fetch every ten minutes. A period of zero or less
		// makes the executor throw IllegalArgumentException.
		scheduler.scheduleAtFixedRate(new SchedulerTask(), 0, RaveSettings
				.getAsInteger("RaveConfigUpdateInterval"),
				TimeUnit.SECONDS);
		RaveLog.i(TAG, "update interval:"
				+ RaveSettings.get("RaveConfigUpdateInterval"));
		Intent intent = new Intent(CONFIG_ALARM_SERVICE_SYNC_START);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	public void stopAlarmService(Context context) throws Exception {
		RaveLog.i(TAG, "stopAlarmService at " + System.currentTimeMillis());
		// The scheduler is never null here, so this really catches a second stop, which throws
		// instead of broadcasting a second time.
		if (scheduler == null || scheduler.isShutdown()) {
			throw new Exception("Service is alredy terminated");
		} else {
			// shutdown lets a run already in progress finish but cancels the later periodic runs.
			scheduler.shutdown();
			Intent intent = new Intent(CONFIG_ALARM_SERVICE_SYNC_STOP);
			mLocalBroadcastManager.sendBroadcast(intent);
		}
	}

	private class SchedulerTask implements Runnable {

		private IOperationManager.IOperationCallback mOperationCallbackListener = new IOperationManager.IOperationCallback() {

			@Override
			public void publishResult(int timestamp, Object result) {
			}

			@Override
			public void error(int statusCode, String response) {
			}
		};

		private void postError(Exception e) {
			// Exceptions are reported with code DEF_ERROR_CODE and a "SimpleClassName:message"
			// text, for example "IOException:timeout".
			postError(DEF_ERROR_CODE, e.getClass().getSimpleName() + ":"
					+ e.getMessage());
		}

		private void postError(int code, String message) {
			// Receivers read the message and code from the FAIL broadcast through these two extra
			// keys.
			Intent intent = new Intent(CONFIG_ALARM_SERVICE_SYNC_FAIL)
					.putExtra(CONFIG_ALARM_SERVICE_ERROR_MESSAGE, message)
					.putExtra(CONFIG_ALARM_SERVICE_ERROR_CODE, code);
			mLocalBroadcastManager.sendBroadcast(intent);
		}

		@Override
		public void run() {

			RaveLog.i(TAG, "run at " + System.currentTimeMillis());
			// Catching here matters: an exception escaping a periodic task would quietly cancel
			// every later run.
			try {
				mConfigManager.fetchConfigBundleMetadata(new RaveCompletionListener() {

					@Override
					public void onComplete(RaveException error) {
						// This callback may arrive after run has returned; success broadcasts
						// DONE, and failure broadcasts FAIL with the server's own code and
						// message.
						if (error != null) {
							RaveLog.i(TAG, "error code:"
									+ error.getErrorCode() + " message:"
									+ error.getMessage());
							postError(error.getErrorCode(), error.getMessage());
						} else {
							Intent intent = new Intent(CONFIG_ALARM_SERVICE_SYNC_DONE);
							mLocalBroadcastManager.sendBroadcast(intent);
						}
					}
				});
			} catch (Exception e) {
				RaveLog.e(TAG, null, e);
				postError(e);
			}
		}
	}
}
