package com.telvator.bfglib.deeplinking;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Delivers deferred deep links to one static listener, or queues them in settings until an
 * activity resumes.
 */
public class bfgDeferredDeepLinkTracker {

    private static final String TAG = "bfgDeferredDeepLinkTracker";
    private static bfgDeferredDeepLinkTracker sDeepLinkTracker = null;
    private static bfgDeferredDeepLinkListener sDeepLinkListener;

    private bfgDeferredDeepLinkTracker() {
        //no instance
    }

    /**
     * Get singleton instance of <code>bfgDeferredDeepLinkTracker</code>
     *
     * @return bfgDeferredDeepLinkTracker
     */
    public static bfgDeferredDeepLinkTracker getInstance() {

        // Lazy creation is not synchronized, so the first call should happen on a single thread.
        if (sDeepLinkTracker == null) {
            sDeepLinkTracker = new bfgDeferredDeepLinkTracker();
        }

        return sDeepLinkTracker;
    }

    /**
     * Sets a listener to receive an app's deferred deep link
     *
     * @param listener deep link listener
     */
    public void setDeferredDeepLinkListener(bfgDeferredDeepLinkListener listener) {
        // The listener is static, so setting it replaces any listener set before.
        sDeepLinkListener = listener;
    }

    /**
     * Stores deferred deep link data while the app is not resumed
     *
     * @param deferredDeepLinkHolder deep link holder object
     */
    private void cacheDeferredDeepLink(bfgDeferredDeepLinkHolder deferredDeepLinkHolder) {
        try {
            // Pending links are stored as a list under one settings key; this appends to the list
            // instead of replacing it.
            List<bfgDeferredDeepLinkHolder> deferredDeepLinks = (ArrayList<bfgDeferredDeepLinkHolder>) bfgSettings.get("bfg_deferred_deep_link");
            if (deferredDeepLinks == null) {
                deferredDeepLinks = new ArrayList<bfgDeferredDeepLinkHolder>();
            }
            deferredDeepLinks.add(deferredDeepLinkHolder);
            bfgSettings.set("bfg_deferred_deep_link", deferredDeepLinks);

            // Observes app resume so queued links are delivered then; observers are removed once
            // the queue empties.
            NSNotificationCenter.defaultCenter().addObserver(sDeepLinkTracker, "notification_on_resume", "bfg_app_resume", null);
        } catch (Exception e) {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Sends the cached deferred deep links to the listener callback
     * <code>didReceiveDeferredDeepLink</code>
     *
     * @param nsNotification notification object
     */
    public void notification_on_resume(final NSNotification nsNotification) {
        try {
            List<bfgDeferredDeepLinkHolder> deferredDeepLinks = (ArrayList<bfgDeferredDeepLinkHolder>) bfgSettings.get("bfg_deferred_deep_link");

            if (deferredDeepLinks != null && !deferredDeepLinks.isEmpty()) {
                Iterator<bfgDeferredDeepLinkHolder> iterator = deferredDeepLinks.iterator();
                // Stops delivering as soon as activities are no longer resumed, leaving the rest
                // queued for the next resume.
                while (iterator.hasNext() && bfgManager.activitiesStateResumed()) {
                    bfgDeferredDeepLinkHolder holder = iterator.next();
                    // Called only while resumed, so it delivers directly and never re-queues the
                    // item being removed.
                    handleDeferredDeepLinkReceived(holder);
                    iterator.remove();
                }
            }

            // Writes back the remaining items, or null when nothing was ever stored.
            bfgSettings.set("bfg_deferred_deep_link", deferredDeepLinks);

            // Unregister notifications when all cached deep links have been provided to delegates
            if (deferredDeepLinks == null || deferredDeepLinks.isEmpty()) {
                NSNotificationCenter.defaultCenter().removeObserver(sDeepLinkTracker);
            }

        } catch (Exception e) {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Method to notify delegate objects of a received deferred deep link
     *
     * @param deepLinkHolder associated data
     */
    public void handleDeferredDeepLinkReceived(bfgDeferredDeepLinkHolder deepLinkHolder) {
        if (deepLinkHolder == null) {
            bfgLog.debug(TAG, "Null object received for deep link holder");
            return;
        }

        if (sDeepLinkListener == null) {
            bfgLog.e(TAG, "No Deep link listeners registered.");
            return;
        }

        String deepLink = deepLinkHolder.getDeferredDeepLink();
        String error = deepLinkHolder.getErrorMessage();

        // The last argument is the time in milliseconds since launch; for example, a launch at
        // 1000 and delivery at 4500 gives 3500.
        if (bfgManager.activitiesStateResumed()) {
            sDeepLinkListener.didReceiveDeferredDeepLink(deepLink,
                    error,
                    deepLinkHolder.getProviderId(),
                    Calendar.getInstance().getTimeInMillis() - deepLinkHolder.getLaunchTimeInMillis());
        } else {
            // When no activity is resumed, the link is kept and delivered on the next resume
            // notification.
            cacheDeferredDeepLink(deepLinkHolder);
        }
    }
}
