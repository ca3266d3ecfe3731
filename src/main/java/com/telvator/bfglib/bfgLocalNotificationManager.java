package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An interface between an application and Android local (i.e., non-push) notifications, handling the following tasks:
 * 
 * (+) Accept notifications (i.e., a title, content and intent) from the application,
 *     store those notifications and set Android alarms to trigger at the appropriate time.
 * (+) When alarms are fired, retrieve stored notification information, and send notifications
 *     to the Android notification service.
 * 
 * Notifications scheduled without an explicit id get ids taken from the sequence stored in
 * bfgSettings key 'local_notification_sequence_id', which counts down with each such notification.
 */
public class bfgLocalNotificationManager {
	protected static final String TAG = "LocalNotifications";
	
	protected static bfgLocalNotificationManager sSharedInstance;

    protected String mApplicationPackageName;
    protected long mLocalNotificationSequenceId = -1;
    protected Vector<Hashtable<String, Object>> mLocalNotificationSet = null;

    private static final String NOTIFICATION_ATTRIBUTE_ID                          = "NOTIFICATION_ATTRIBUTE_ID";
    private static final String NOTIFICATION_ATTRIBUTE_TITLE                       = "NOTIFICATION_ATTRIBUTE_TITLE";
    private static final String NOTIFICATION_ATTRIBUTE_CONTENT                     = "NOTIFICATION_ATTRIBUTE_CONTENT";
    private static final String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID            = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";
    private static final String NOTIFICATION_ATTRIBUTE_INTENT_STRING               = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";
    private static final String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS  = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";
    private static final String NOTIFICATION_ATTRIBUTE_AUTOCANCEL                  = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";

    private static final String ALARM_INTENT_ATTRIBUTE_NOTIFICATION = "ALARM_INTENT_ATTRIBUTE_NOTIFICATION";
    

	
	///////////////
	////// The Singleton Pattern, consisting of:
	//////
	//////   * sharedInstance() -- yields a reference to the singleton.
	//////   * protected constructor -- The instance is created by calling initializeWithContext.
	//////
	///////////////
	
	/**
	 * Returns a reference to the singleton instance.
	 * 
	 * Returns null if called before initializeWithContext; otherwise,
	 * returns a non-null reference.
	 * 
	 * @return reference to the singleton instance, or null if initializeWithContext has not been called
	 */
	public static bfgLocalNotificationManager sharedInstance() {
		return sSharedInstance;
	}
	

	
	/**
	 * Creates the singleton instance (and obtains access to Android API) using ctx.
	 * 
	 * This method can be called multiple times, but only the first call will have an effect.
	 * 
	 * @param ctx -- the context from which to obtain access to Android API (must be non-null)
	 * @return false if ctx is null; true otherwise
	 */
    public synchronized static boolean initializeWithContext(final Context ctx) {
    	if (sSharedInstance != null) {
        	bfgLog.d(TAG, "Skipping bfgLocalNotificationManager initialization: Already initialized.");
        	return true;
    	}
    	
    	if (ctx == null) {
        	bfgLog.d(TAG, "Skipping bfgLocalNotificationManager initialization: Non-null context argument required.");
        	return false;
    	}
    	
    	sSharedInstance = new bfgLocalNotificationManager(ctx);
    	
    	bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
    	return true;
    }
        
	/**
	 * Destroys the instance, if there is one; but does nothing if the singleton's reference is null.
	 * 
	 * This method is idempotent.
	 */
	public synchronized static void destroy() {
    	if (sSharedInstance != null) {
    		sSharedInstance.onDestroy();
    		sSharedInstance = null;
    	}
	}
	
	/**
	 * Tasks to take care of upon object destruction
	 */
	protected void onDestroy() {
    	bfgSettings.write();
	}
	
	/**
	 * Constructs an instance of bfgLocalNotificationManager.
	 * As a side effect, offers ctx to bfgManager as its working context.
	 * 
	 * @param ctx -- the context that will serve as a primary, but not necessarily sole, source of Android API access
	 */
	protected bfgLocalNotificationManager(final Context ctx) {
		bfgManager.setWorkingContext(ctx);
		// setWorkingContext has no effect while a root Activity exists, so the result is read back
		// instead of using ctx directly.
		if (bfgManager.getWorkingContext() == null) {
			bfgLog.e(TAG, "Internal error: bfgLocalNotificationManager constructor needs a non-null working context.");
			return;
		}
		
		mApplicationPackageName = bfgManager.getWorkingContext().getPackageName();	
		
		bfgSettings.initialize();
    	// A missing sequence setting starts the counter at -1.
    	mLocalNotificationSequenceId = bfgSettings.getLong("local_notification_sequence_id", -1);
    	mLocalNotificationSet = bfgSettings.getDictionaryArray("local_notification_set", null);
        // A new empty set is registered in settings so later writes persist the same Vector this
        // class changes.
        if (mLocalNotificationSet == null) {
        	mLocalNotificationSet = new Vector<Hashtable<String, Object>>();
            bfgSettings.set("local_notification_set", mLocalNotificationSet);
        }
	}
	
	

	/**
	 * Submits a notification to the Android notification server for immediate display.
	 * @param title -- the notification's title
	 * @param content -- the notification's content
	 * @param iconResourceID -- res id of the resource containing the small icon image
	 * @param id -- a numeric id associated with the notification
	 * @param intent -- activity intent launched when the user selects the notification; may be null
	 * @param autoCancel -- if true, then the notification will be automatically removed from Android's notification tray/panel once it's selected
	 */
	protected void submitNotificationInternal(final String title, final String content, final int iconResourceID, int id, Intent intent, boolean autoCancel) {
		PendingIntent pendingIntent = null;
		
		if (intent != null) {
			intent.putExtra("openedFromLocal", true);
			// Request code 0 with FLAG_UPDATE_CURRENT means every local notification shares one
			// activity PendingIntent slot, so posting a newer notification replaces the extras of
			// an older one still in the tray.
			pendingIntent = PendingIntent.getActivity(bfgManager.getWorkingContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		bfgNotification.submitNotification(
				bfgManager.getWorkingContext(),
				id,
				title,
				content,
				iconResourceID,
				null,
				null,
				null,
				null,
				pendingIntent,
				autoCancel
				);
	}
	
	/**
	 * Creates an intent that, when triggered, will cause a
	 * notification whose id is id to be posted to the
     * Android system-wide Notification Service.
     * 
	 * @param id -- identifier of notification that will be submitted to
	 *              Android system-wide Notification Service
	 * @return -- intent to include in an alarm
	 */
	protected PendingIntent getPendingIntentFromId(long id) {
		final String idString = Long.toString(id);
		
		final Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("https").authority(mApplicationPackageName).appendPath(idString);
		
		final Intent intent = new Intent(bfgManager.getWorkingContext(), NotificationAlarmBroadcastReceiver.class);
		intent.setData(uriBuilder.build());
		
		// The same id always yields an equal PendingIntent, which is what lets cancelNotification
		// find and cancel the alarm that setNotificationAlarm registered.
		return PendingIntent.getBroadcast(bfgManager.getWorkingContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Sets an alarm that will submit notification to Android's notification service
	 * when the alarm triggers.
	 * 
	 * @param notification -- the stored notification attributes
	 */
	protected void setNotificationAlarm(Hashtable<String, Object> notification) {
		if (notification == null) {
			bfgLog.d(TAG, "setNotificationAlarm was called with a null argument");
			return;
		}
		
		// Our own notification id
		long id = ((Number)notification.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
		// The stored values are read through Number because persisted settings may come back as a
		// different numeric box than the Long that was put in.
		long triggerTimeInMilliseconds = ((Number)notification.get(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS)).longValue();

		final PendingIntent pendingIntent = getPendingIntentFromId(id);

		// Set alarm via AlarmManager
		final AlarmManager alarmManager = (AlarmManager)bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock epoch time and does not wake the device, so an alarm due while
		// asleep fires at the next wake.
		alarmManager.set(AlarmManager.RTC, triggerTimeInMilliseconds, pendingIntent);
	}
	
	/**
	 * Sets system alarms for all notification attributes stored in memory
	 * (and retrieved, perhaps persistently, by bfgSettings)
	 */
	protected void setAllNotificationAlarms() {
		if (mLocalNotificationSet != null) {
			for (Hashtable<String, Object> notification : mLocalNotificationSet) {
				if (notification != null) {
					setNotificationAlarm(notification);
				}
			}
		}
	}
	
	/**
	 * Returns a reference to the notification with notificationId, or null.
	 */
	protected Hashtable<String, Object> findNotification(long notificationId) {
		if (mLocalNotificationSet == null) {
			bfgLog.d(TAG, "findNotification skipping notification search: mLocalNotificationSet is null");
			return null;
		}
		
		Hashtable<String, Object> result = null;
		for (Hashtable<String, Object> notification : mLocalNotificationSet) {
			if ((notification != null) && (notificationId == ((Number)notification.get(NOTIFICATION_ATTRIBUTE_ID)).longValue())) {
				result = notification;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Receives and performs requests (stored in intent) from the alarm
	 * service to submit notifications for display in Android's notification panels/trays.
	 * 
	 * Whenever an alarm triggers, this method retrieves the correct
	 * notification's data, and sends it to Android's notification
	 * service.
	 * 
	 * @param intent -- the alarm intent, whose data uri carries the notification id
	 */
	protected void processAlarmIntent(Intent intent) {
		final Uri uri = intent.getData();
		String authority = uri.getAuthority();
		
		// Alarm URIs carry this package's name as authority; an intent with any other authority is
		// ignored.
		if (false == mApplicationPackageName.equalsIgnoreCase(authority)) {
	    	bfgLog.d(TAG, "Skipping processing of alarm intent: The alarm was not set by this application.");
	    	return;
		}
		
		// The path is "/<id>", so dropping the first character leaves the id string, e.g. "/-3"
		// gives "-3".
		String id = uri.getPath().substring(1);

		final Hashtable<String, Object> notification = findNotification(Long.parseLong(id));
		if (notification == null) {
        	bfgLog.d(TAG, "processAlarmIntent failed to find matching notification.");
			return;
		}

		final String title = (String)notification.get(NOTIFICATION_ATTRIBUTE_TITLE);
		final String content = (String)notification.get(NOTIFICATION_ATTRIBUTE_CONTENT);
		// These unboxing casts throw if a stored attribute is missing or has another type.
		final int iconResourceID = ((Number)notification.get(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID)).intValue();
		final String intentString = (String)notification.get(NOTIFICATION_ATTRIBUTE_INTENT_STRING);
		final boolean autoCancel = (Boolean)notification.get(NOTIFICATION_ATTRIBUTE_AUTOCANCEL);
		
		Intent notificationIntent = null;
		// An empty intent string is how scheduleNotification records a null intent.
		if (false == intentString.equalsIgnoreCase("")) {
			try {
				notificationIntent = Intent.parseUri(intentString, 0);
			} catch (URISyntaxException e) {
				bfgLog.d(TAG, "Error parsing string representation of developer-provided notification intent");
			}
		} else {
			// No developer-provided intent: reuse the alarm intent
			notificationIntent = intent;
		}

		// The id is parsed again as a long and cast to int here; the
		// system notification id is the low 32 bits used by cancelNotification as well.
		submitNotificationInternal(title, content, iconResourceID, (int)Long.parseLong(id), notificationIntent, autoCancel);

		// The entry is removed only after it has been shown, so each stored notification is
		// delivered at most once.
		mLocalNotificationSet.remove(notification);
    	bfgSettings.write();
	}
	
	/**
	 * Cancels the pending alarm for the notification with notificationId (if any),
	 * removes the stored notification, and removes any displayed notification with that id.
	 * 
	 * Once canceled, a notification and its accompanying intent are no longer set
	 * for automatic generation.
	 * 
	 * @param notificationId -- the id of the previously scheduled notification
	 */
	public void cancelNotification(long notificationId) {
		PendingIntent pendingIntent = getPendingIntentFromId(notificationId);
		final AlarmManager alarmManager = (AlarmManager)bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
		// The alarm is canceled before the stored entry goes, so a late firing finds no entry and
		// posts nothing.
		alarmManager.cancel(pendingIntent);

		Hashtable<String, Object> notification = findNotification(notificationId);		
		if (notification != null) {
			mLocalNotificationSet.remove(notification);
	    	bfgSettings.write();
		}
		
		NotificationManager notificationManager = (NotificationManager)bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Casting to int matches the id that submitNotificationInternal used when posting.
		notificationManager.cancel((int)notificationId);
	}
	
	/**
	 * Schedules a notification identified by id for submission
	 * at epochTimeInMilliseconds, replacing any notification with the same id.
	 * 
	 * @return the id of the scheduled notification
	 */
	public long scheduleNotification(String title, String content, int iconResourceID, long id, Intent intent, long epochTimeInMilliseconds, boolean autoCancel) {
		// Cancel any existing notification with the same id
		cancelNotification(id);

		String intentString = (intent != null) ? intent.toUri(0) : "";

		// Store notification
		Hashtable<String, Object> notificationAttributes = new Hashtable<String, Object>();
		notificationAttributes.put(NOTIFICATION_ATTRIBUTE_ID, id);
		notificationAttributes.put(NOTIFICATION_ATTRIBUTE_TITLE, title);
		notificationAttributes.put(NOTIFICATION_ATTRIBUTE_CONTENT, content);
		notificationAttributes.put(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID, iconResourceID);
		notificationAttributes.put(NOTIFICATION_ATTRIBUTE_INTENT_STRING, intentString);
		notificationAttributes.put(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS, epochTimeInMilliseconds);
		notificationAttributes.put(NOTIFICATION_ATTRIBUTE_AUTOCANCEL, autoCancel);
		
		// The entry is stored and written before the alarm is set, because processAlarmIntent must
		// find it when the alarm fires.
		mLocalNotificationSet.add(notificationAttributes);
        bfgSettings.write();

		// Set System Alarm
		setNotificationAlarm(notificationAttributes);
		
		return id;
	}
	
	public long scheduleNotification(String title, String content, int iconResourceID, Intent intent, long epochTimeInMilliseconds, boolean autoCancel) {
		// Ids come from a counter that starts at -1 and goes down, e.g. -1, -2, -3, so automatic
		// ids stay negative and apart from explicit non-negative ids.
		final long id = mLocalNotificationSequenceId;
		
		// The decremented counter is saved in settings at once so that ids are not reused after a
		// restart.
		bfgSettings.set("local_notification_sequence_id", --mLocalNotificationSequenceId);
		
		return scheduleNotification(title, content, iconResourceID, id, intent, epochTimeInMilliseconds, autoCancel);
	}

}
