/*
 * Shows a welcome toast once, about two seconds after a logged-in or personalized user is on the
 * SDK's parent activity. showIfLoggedIn registers one shared WelcomeToast instance for activity
 * resume and pause notifications and starts a one-shot timer. Resume of the parent activity
 * restarts the timer; resume of any other activity, or any pause, stops it. When the timer fires
 * and the parent activity is still topmost, WelcomeToastDialog.showToast runs and the instance
 * unregisters itself. sTimer is guarded by sTimerLock because the timer's own thread also calls
 * stopIdleTimer.
 */
package com.telvator.bfglib.bfgAuthFlow;

import android.app.Activity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgRave;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeToast
{
	/**
	 * Delay in milliseconds between (re)starting the timer and the visibility check that may show
	 * the toast.
	 */
	private static final long TIMER_POLL_INTERVAL_MS = 2000;
	private static Object sTimerLock = new Object();
	/**
	 * The single registered observer; it is replaced on each accepted showIfLoggedIn call and
	 * cleared once the toast has been shown.
	 */
	private static WelcomeToast sSelfReference;
	private static Timer sTimer;
	
    public static void showIfLoggedIn(Activity parentViewController)
    {
    	// The setting defaults to true when it is absent, so the toast is on unless it is
    	// explicitly disabled.
    	if (!bfgSettings.getBoolean("bfg_toast_enabled", true))
    	{
    		return;
    	}
    	
        if ((bfgRave.sharedInstance().isCurrentAuthenticated() || bfgRave.sharedInstance().isCurrentPersonalized()))
        {
            if (parentViewController == bfgManager.getParentViewController())
            {
            	// The old observer is unregistered before it is replaced, so repeated calls never
            	// leave two instances receiving resume and pause events.
            	NSNotificationCenter.defaultCenter().removeObserver(sSelfReference);
            	sSelfReference = new WelcomeToast();
                WelcomeToast.startIdleTimer();
                
                //Register for notifications
                NSNotificationCenter.defaultCenter().addObserver(sSelfReference, "notification_activity_resumed", "bfg_activity_resume", null);
                NSNotificationCenter.defaultCenter().addObserver(sSelfReference, "notification_activity_paused", "bfg_activity_pause", null);
            }
        }
    }
    
    private static void startIdleTimer()
    {
        synchronized (sTimerLock)
        {
            // Cancelling any existing timer first keeps at most one pending task, so a resume that
            // arrives mid-countdown restarts the full two seconds.
            if (sTimer != null)
            {
                sTimer.cancel();
            }
            
            sTimer = new Timer();
            sTimer.schedule(new TimerTask() {
                @Override
                public void run() {
					// The task stops its own timer, making it one-shot. If another activity is on
					// top, nothing is shown and the observer stays registered, so a later resume
					// of the parent starts the countdown again.
					WelcomeToast.stopIdleTimer();
					if (bfgManager.sharedInstance().getTopMostViewController() == bfgManager.getParentViewController())
					{
						WelcomeToastDialog.showToast();
						NSNotificationCenter.defaultCenter().removeObserver(sSelfReference);
						sSelfReference = null;
					}
                }
            }, TIMER_POLL_INTERVAL_MS);
        }
    }
    
    private static void stopIdleTimer()
    {
        synchronized (sTimerLock)
        {
            if (sTimer != null)
            {
                sTimer.cancel();
                sTimer = null;
            }
        }
    }
    
    public void notification_activity_resumed(NSNotification notification)
    {
    	Activity parentViewController = null;
    	// With a null notification object the local stays null, so the timer starts only if the
    	// manager's parent is also null; otherwise it stops.
    	if (notification.getObject() != null)
    	{
    		parentViewController = (Activity)(notification.getObject());
    	}
    	
        if (parentViewController == bfgManager.getParentViewController())
        {
        	WelcomeToast.startIdleTimer();
        }
        else
        {
        	WelcomeToast.stopIdleTimer();
        }
    }
    
    public void notification_activity_paused(NSNotification notification)
    {
    	WelcomeToast.stopIdleTimer();
    }
}
