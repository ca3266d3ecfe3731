/*
 * Shows one startup message as a dialog, chosen from the "notification" setting, and records which
 * messages the user has already seen. A single shared instance listens for
 * "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"; dataUpdated then picks a message that is inside its
 * date window and not yet recorded in the "notificationsshown.pb" pasteboard item, and hands
 * displayAlert to the UI thread. displayAlert builds the AlertDialog and pauses the app. A button
 * click or a dismissal goes through alertView, which opens any link, saves the shown record and
 * posts the closed event. The dismissal itself resumes the app.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Implements OnDismissListener so the dialog it builds reports every dismissal back to this same
 * instance.
 */
public class bfgNotificationUI implements DialogInterface.OnDismissListener{
	private static final String TAG = "bfgNotificationUI";
	/**
	 * Pasteboard item holding a Hashtable that maps a message id string to a per-message
	 * Hashtable. That inner table maps a bundle key to the message's last-modified time when it
	 * was shown.
	 */
	private static final String NOTIFICATIONS_SHOWN = "notificationsshown.pb";
	private static final String NOTIFICATIONS_MESSAGE_ID = "messageId";
	private static final String NOTIFICATIONS_MODIFIED_TIME = "modifiedDateTime";
	/**
	 * Bundle key used for show-once messages in place of the app identifier, so their record is
	 * stored under one fixed key.
	 */
	private static final String NOTIFICATIONS_SHOW_ONCE = "showOncePerUser";

 	/**
 	 * Null until initialize runs and null again after destroy; sharedInstance simply returns it.
 	 */
 	private static bfgNotificationUI sSharedInstance;
    /**
     * Message chosen by dataUpdated; displayAlert and alertView both read it, and displayAlert
     * clears it on each early exit.
     */
    private bfgStartupNotificationParams mAlertData;
    /**
     * Non-null only while a dialog built here is open. dataUpdated refuses to pick a new message
     * then, and alertView clears it before saving.
     */
    private AlertDialog mAlertView;
    /**
     * Built once in the constructor and handed to runOnUiThread whenever a message is selected.
     */
    private Runnable mDisplayAlertRunner;

    public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
    public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";

    public static bfgNotificationUI sharedInstance() {
    	return sSharedInstance;
    }
    
    /**
     * Synchronized so two callers cannot both create an instance; a later call keeps the existing
     * one.
     */
    public static synchronized void initialize() {
    	if( sSharedInstance == null ) {
        	bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");

        	sSharedInstance = new bfgNotificationUI();
    	} else {
    		bfgLog.debug(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nbfgNotificationUI was initialized elsewhere.");
    	}
    }
    
    /**
     * Removes every observer registration of the instance before dropping it, so the notification
     * center no longer calls dataUpdated or the branding handler on it.
     */
    public static synchronized void destroy() {
    	if( sSharedInstance != null ) {
    		NSNotificationCenter.defaultCenter().removeObserver(sSharedInstance);
    		sSharedInstance.mAlertView = null;
    		sSharedInstance.mDisplayAlertRunner = null;
    		sSharedInstance = null;
    	}
    }

    public bfgNotificationUI() {
    	// Registers dataUpdated by name, so each settings update triggers a new selection pass.
    	NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
        mDisplayAlertRunner = new Runnable() {
			@Override
			public void run() { displayAlert(); }
		};
    }
    
    /**
     * For example, a message with showOnce set stores its record under "showOncePerUser", while
     * any other message stores it under the current app identifier; both keys can coexist in one
     * message's table.
     */
    private String getBundleKey(boolean isAppIndependent)
    {
        return (isAppIndependent)? NOTIFICATIONS_SHOW_ONCE : bfgUtils.getAppIdentifier();
    }


    /**
     * The argument is never read, which is why the branding handler can pass null.
     */
    public void dataUpdated(NSNotification notification) {
    	if (mAlertView != null) return; // Notification is already in progress... abort

        mAlertData = null;

        List<bfgStartupNotificationParams> notifications = getLocalizedNotificationsSet();
        if (notifications != null)
        {
        	Hashtable htNotificationsShown = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);
            bfgLog.debug(TAG, NOTIFICATIONS_SHOWN + " pasteboard = " + htNotificationsShown);

            // Now check all of the notifications to see which ones haven't been shown yet
            Date currentDate = new Date();
            SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:SSZ");            
            // Takes the first eligible message and stops. The list comes from HashMap values, so
            // its order is not the order in the settings.
            for (bfgStartupNotificationParams notification1 : notifications) {
				try {
					// A ParseException on any date is logged and skips only this message; the loop
					// goes on to the next one.
					Date notificationStartDate = iso8601Format.parse(notification1.getStartDateTime());                    
	                Date notificationEndDate = iso8601Format.parse(notification1.getEndDateTime());

	                // Don't use expired notifications
	                if (currentDate.after(notificationEndDate))
	                    continue;

	                // Don't use future notifications
	                if (currentDate.before(notificationStartDate))
	                    continue;

	                // A message is skipped if the time recorded when it was last shown is at or
	                // after its start time, or equals its current last-modified time. Moving a
	                // message's start time later makes it show again.
	                String messageId = Integer.toString(notification1.getMessageId());
	                if (htNotificationsShown.containsKey(messageId)) {
	                    Hashtable htMessageInfo = (Hashtable)htNotificationsShown.get(messageId);
	                    // Example: if the record saved for this bundle key is later than or equal
	                    // to the start time, the message is skipped. If the start time is moved
	                    // after that record and the last-modified text differs, the message shows
	                    // again.
	                    String lastModifiedTime = (String)htMessageInfo.get(getBundleKey(notification1.getShowOnce() != 0));
	                    if (lastModifiedTime != null) {
	                        Date shownDate = iso8601Format.parse(lastModifiedTime);
	                        if (shownDate.compareTo(notificationStartDate) >= 0
	                                || lastModifiedTime.equals(notification1.getLastModifiedDateTime()))
	                            continue;
	                    }
	                }
	                mAlertData = notification1;
	                break;
				} catch (ParseException e) {
					bfgLog.e(TAG, "Exception occurred parsing notification dates", e);
				}
            }
            
            // Without a parent activity the selection is kept but nothing is shown until the next
            // update.
            if( mAlertData != null && bfgManager.getParentViewController() != null) {
            	bfgManager.getParentViewController().runOnUiThread(mDisplayAlertRunner);
            }
        }
    }
    
    /**
     * Runs when branding finishes. It waits 500 ms, stops listening for branding completion, and
     * then repeats the whole selection pass.
     */
    public void _handleBrandingSequenceComplete(NSNotification notification) {
    	final bfgNotificationUI self = this;
    	bfgManager.postDelayed(new Runnable() {
			@Override
			public void run() {
				NSNotificationCenter.defaultCenter().removeObserver(self, "BFGBRANDING_NOTIFICATION_COMPLETED", null);
		        self.dataUpdated(null);
			}
		}, 500);
    }

    /**
     * Leaves without showing anything and clears the selection when no activity is on top or the
     * top activity is finishing.
     */
    public void displayAlert()
    {
        if (mAlertData != null)
        {
            Activity activeViewController = bfgManager.sharedInstance().getTopMostViewController();
            if( activeViewController == null ) {
                mAlertData = null;
                return;
            }
            // Does not show over branding. It registers for branding completion instead, and that
            // handler reruns dataUpdated later.
            if( activeViewController instanceof bfgBrandingViewController ) {
            	mAlertData = null;
            	NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
            	return;
            }
            
            if (activeViewController.isFinishing())
            {
            	mAlertData = null;
            	return;
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(activeViewController);

            // Construct the Alert UI
            String alertViewTitle = mAlertData.getTitle();
            String alertViewMessage = mAlertData.getMessage();
            String alertViewCancelButtonTitle = mAlertData.getCancelButtonTitle();
            String alertViewOtherButtonTitle = mAlertData.getOtherButtonTitle();

            if (alertViewTitle != null)
                builder.setTitle(alertViewTitle);
            
            if (alertViewMessage != null)
                builder.setMessage(alertViewMessage);            
            
            // The cancel button always passes index 0, so alertView opens no link for it.
            if (alertViewCancelButtonTitle != null)
                builder.setNegativeButton(alertViewCancelButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertView(dialog, 0);
                    }
                });
            
            if (!TextUtils.isEmpty(alertViewOtherButtonTitle)) {
                // The positive button passes the dialog's nonzero button code, which tells
                // alertView to follow the other-button link.
                builder.setPositiveButton(alertViewOtherButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertView(dialog, which);
                    }
                });                
            }
            
            mAlertView = builder.create();
            mAlertView.setOwnerActivity(activeViewController);
            mAlertView.setOnDismissListener((DialogInterface.OnDismissListener)this);   
            
            // Let everyone else in the world know about this.
            NSNotification alertUIOpenedNotification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_OPENED, null);
            // Posted before show, so listeners hear about the dialog before it appears.
            NSNotificationCenter.defaultCenter().postNotification(alertUIOpenedNotification, 0L);
            
            mAlertView.show();
            
            // Pause the app while the alert is showing; it is resumed when the alert is dismissed.
            bfgManager.pauseApp();
        }
    }    
    /**
     * A nonzero buttonIndex opens the other-button link. An "internal" link type opens the
     * embedded browser; any other type sets the session end event and navigates to the URL. Every
     * path then records the message as shown.
     */
    private void alertView(DialogInterface alertView, int buttonIndex)
    {
        if (buttonIndex != 0)
        {
            String buttonLink = mAlertData.getOtherButtonLink();
            String linkType = mAlertData.getOtherButtonLinkType();
            if (buttonLink != null)
            {
                // Internal links will open in an embedded browser
                if (linkType.compareToIgnoreCase(LINK_TYPE_INTERNAL) == 0)
                {
                	bfgManager.sharedInstance().showWebBrowser(buttonLink);
                }
                else
                {
                	bfgManager.sharedInstance().setSessionEndEvent("notification");
                    // Launch the browser
                	bfgManager.sharedInstance().navigateToURL(buttonLink);
                }
            }
        }
        else
        {
            new Hashtable<>().put("button", "no");
        }

        // Cleared first, so the onDismiss that follows a button click does not record the message
        // a second time.
        mAlertView = null;
        
        Hashtable htNotificationsShown = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);

        // Add to the list of shown notifications
        String messageId = Integer.toString(mAlertData.getMessageId());

        // Get existing message dictionary, if any, or create a new one
        Object messageDictValue = htNotificationsShown.get(messageId);
        // Starts from a copy of any existing table, so values stored under the other bundle key
        // are kept.
        Hashtable messageDict = new Hashtable();
        if (messageDictValue != null && messageDictValue instanceof Hashtable) {
            messageDict = (Hashtable) ((Hashtable)messageDictValue).clone();
        }
        
        boolean showOncePerUser = mAlertData.getShowOnce() > 0;

        // Add info to message dictionary
        String lastModifiedDateTime = mAlertData.getLastModifiedDateTime(); 
        // Overwrites only this message's entry for the chosen bundle key with the current
        // last-modified time, which dataUpdated compares on later passes.
        messageDict.put(getBundleKey(showOncePerUser), lastModifiedDateTime);

        // Save info in message dictionary to the user defaults
        htNotificationsShown.remove(messageId.toString());
        htNotificationsShown.put(messageId, messageDict);        
        
        // Writes the whole table back; the next dataUpdated pass reads this saved copy.
        bfgUtils.setPasteboardItem(NOTIFICATIONS_SHOWN, htNotificationsShown);
        bfgLog.debug(TAG, NOTIFICATIONS_SHOWN + " pasteboard saved = " + htNotificationsShown);
        
        // Let everyone else in the world know about this.
        NSNotification alertUIClosedNotification = NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null);
        // Posted on every path, including dismissal without a button, because onDismiss also
        // routes through here.
        NSNotificationCenter.defaultCenter().postNotification(alertUIClosedNotification, 0L);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    	// Button clicks set mAlertView to null first, so only other dismissals are recorded here;
    	// every dismissal resumes the app.
    	if (mAlertView != null && mAlertView == dialog) {
    		// Records a dismissal that no button caused, such as a back press, in the same way as
    		// the cancel button.
    		alertView(dialog, 0);
    	}
    	bfgManager.resumeApp();
    }    
    
    private List<bfgStartupNotificationParams> getLocalizedNotificationsSet()
    {
    	// The setting holds the messages as bfgSettings loads JSON (Hashtables); Gson maps them
    	// onto the params by their serialized names.
    	Object notificationSetting = bfgSettings.get("notification");
    	// A missing setting yields null, and dataUpdated then does nothing. Otherwise the setting
    	// is round-tripped through JSON to typed params.
    	List<bfgStartupNotificationParams> notificationList = (notificationSetting == null) ? null : new Gson().<List<bfgStartupNotificationParams>>fromJson(
    			new Gson().toJson(notificationSetting), new TypeToken<List<bfgStartupNotificationParams>>(){}.getType());
        Map<Integer,bfgStartupNotificationParams> uniqueSet = new HashMap<Integer,bfgStartupNotificationParams>();
        // Build a set of notifications that contains only one language localization per message,
        // preferring the user's preferred language
        if (notificationList != null)
        {
            // Keeps one entry per message id. The first one seen stays unless a later one matches
            // the preferred language. For example, id 7 in en then fr with fr preferred keeps fr;
            // a second fr entry would replace the first.
            for (bfgStartupNotificationParams notification : notificationList) {
                int messageId = notification.getMessageId();
                if (!uniqueSet.containsKey(messageId)) {
                    uniqueSet.put(messageId, notification);                	
                }
                else {
                    if (notification.getLanguage().equalsIgnoreCase(bfgUtils.userPreferredLanguage()))
                        uniqueSet.put(messageId, notification);

                }
            }
            
            return new ArrayList<bfgStartupNotificationParams>(uniqueSet.values());
        }
        return null;
    }
    
    /**
     * alertView compares the link type with this value ignoring case.
     */
    private static final String LINK_TYPE_INTERNAL = "internal";
}
