/*
 * Connects the placement system to Upsight billboards. initialize creates one shared instance with
 * an Upsight context and registers it as a provider. logPlacement creates a billboard for a
 * placement name and records a milestone event under that name, and the billboard handlers report
 * back when content attaches, detaches, or brings purchases and rewards. Attaching marks a
 * placement as presenting, suppresses other placements, pauses the app and posts a content-loaded
 * notification; detaching, or the next onResume, undoes these steps. All state sits on the single
 * shared instance, so the static helpers and the instance methods read the same fields.
 */
package com.telvator.bfglib;

import android.app.Activity;

import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.upsight.android.Upsight;
import com.upsight.android.UpsightContext;
import com.upsight.android.analytics.event.milestone.UpsightMilestoneEvent;
import com.upsight.android.googlepushservices.UpsightPushBillboard;
import com.upsight.android.marketing.UpsightBillboard;
import com.upsight.android.marketing.UpsightBillboardHandlers;
import com.upsight.android.marketing.UpsightPurchase;
import com.upsight.android.marketing.UpsightReward;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * The bfgPHPlacement class handles submitting logging events and keeps track of whether a placement is being presented.
 */
public class bfgPHPlacement implements bfgPlacementsInternal.PlacementProvider
{
    public static final String TAG = "bfgPHPlacement";

    /**
     * Created eagerly; the private constructor keeps it the only instance, and initialize fills in
     * its Upsight context.
     */
    private static bfgPHPlacement  sSharedInstance = new bfgPHPlacement();

    /**
     * Set in onResume and cleared in onPause; logPlacement drops placements while it is null.
     */
    private Activity               mCurrentActivity;
    private UpsightContext         mUpsight;
    /**
     * Billboard for the latest logPlacement; it is destroyed before a replacement is created and
     * again when presentation ends.
     */
    private UpsightBillboard       mPlacementBillboard;
    /**
     * Billboard for push content, created on each enabled onResume once Upsight is ready and
     * destroyed in onPause.
     */
    private UpsightBillboard       mPushBillboard;

    /**
     * Makes initialize create the context and register the provider only on the first call.
     */
    private boolean                mInitialized;

    /**
     * Name of the placement on screen, or null when none; isPresenting and the deferral check in
     * logPlacement both read it.
     */
    private String                 mPresentingPlacement;

    private bfgPHPlacement() {}

    /**
     * Synchronized so concurrent first calls cannot create two contexts or register twice. It
     * needs bfgPlacementsInternal.initialize to have created the provider list, since
     * registerProvider adds to that list.
     */
    public static synchronized bfgPHPlacement initialize()
    {
        if (!sSharedInstance.mInitialized)
        {
            sSharedInstance.mInitialized = true;
            sSharedInstance.mUpsight = Upsight.createContext(bfgManager.getBaseContext());
            bfgPlacementsInternal.registerProvider(sSharedInstance);
        }
        return sSharedInstance;
    }

    /**
     * Called from a handler's onAttach. It records the name, posts the content-loaded notice with
     * the name under contentName, raises the suppression count by one and pauses the app;
     * endPlacementPresentation lowers the count again.
     */
    private static void beginPlacementPresentation(String placement)
    {
        sSharedInstance.mPresentingPlacement = placement;

        //notify you content is shown now, disable promotions, especially interstitials

        NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        // With no default center the notice is skipped, but suppression and the pause still
        // happen.
        if (notificationCenter != null)
        {
            Hashtable<Object,Object> infoHash = new Hashtable<Object,Object>();
            infoHash.put("contentName", placement);
            NSNotification contentNotification = NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED", infoHash);
            notificationCenter.postNotification(contentNotification, 0);
        }

        bfgPlacements.sharedInstance().setSuppressPlacement(true);
        bfgManager.pauseApp();
    }
    
    /**
     * Returns at once when nothing is presenting, so a later detach or resume does not lower the
     * suppression count or resume the app a second time.
     */
    private static void endPlacementPresentation()
    {
        if (sSharedInstance.mPresentingPlacement == null)
        {
            return;
        }
        // Only the placement billboard is destroyed here; the push billboard is left to onPause.
        if (sSharedInstance.mPlacementBillboard != null)
        {
            sSharedInstance.mPlacementBillboard.destroy();
            sSharedInstance.mPlacementBillboard = null;
        }
        // Cleared before suppression is lifted, because lifting it can flush deferred placements,
        // and logPlacement would defer them again while this field is still set.
        sSharedInstance.mPresentingPlacement = null;

        //placement content is closed, lift the suppression
        bfgPlacements.sharedInstance().setSuppressPlacement(false);

        //notify you content is closed now, enable promotions if disabled
        Hashtable<Object,Object> infoHash = new Hashtable<Object,Object>();
        NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        NSNotification notification = NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED", infoHash);
        notificationCenter.postNotification(notification, 0);
        bfgManager.resumeApp();
    }

    /**
     * Posts one start-purchase notice per purchase, with the quantity as a decimal string, for
     * example quantity 3 stored as "3". A null product is left out because a Hashtable cannot hold
     * null values.
     */
    private static void handlePurchases(List<UpsightPurchase> purchases)
    {
        for (UpsightPurchase purchase : purchases)
        {
            NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
            if (notificationCenter != null)
            {
                String product = purchase.getProduct();
                String quantity = Integer.toString(purchase.getQuantity());

                Hashtable<Object,Object> infoHash = new Hashtable<>();
                if (product != null)
                {
                    infoHash.put("purchaseProductID", product);
                }
                if (quantity != null)
                {
                    infoHash.put("purchaseQuantity", quantity);
                }
                NSNotification contentNotification = NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", infoHash);
                notificationCenter.postNotification(contentNotification, 0);
            }
        }
    }

    /**
     * Posts one unlock-reward notice per reward. The quantity is stored as an Integer, and a null
     * name or null signature data is left out, since a Hashtable rejects nulls.
     */
    private static void handleRewards(List<UpsightReward> rewards)
    {
        for (UpsightReward reward : rewards)
        {
            int quantity = reward.getQuantity();
            String product = reward.getProduct();
            JSONObject receipt = reward.getSignatureData();

            Hashtable<Object,Object> infoHashtable = new Hashtable<>();
            if (product != null)
            {
                infoHashtable.put("rewardName", product);
            }
            infoHashtable.put("rewardQuantity", quantity);
            if (receipt != null)
            {
                infoHashtable.put("rewardReceipts", receipt);
            }

            NSNotification notification = NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD", infoHashtable);
            NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
            notificationCenter.postNotification(notification, 0);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle
    //
    @Override
    public void onResume(Activity activity)
    {
        // Kept so that logPlacement and the handlers have an activity to attach to.
        mCurrentActivity = activity;


        // A placement still marked as presenting at resume is ended here, which lifts its
        // suppression and resumes the app.
        if (mPresentingPlacement != null)
        {
            endPlacementPresentation();
        }

        if (isEnabled()&& bfgKontagent.sharedInstance().isReadyForUpsight())
        {
            // A new push billboard is made on each resume and tied to the activity that has just
            // resumed.
            mPushBillboard = UpsightPushBillboard.create(mUpsight, new PushHandler(mCurrentActivity));
        }
    }

    @Override
    public void onPause()
    {
        // Cleared so that logPlacement will not attach content to a paused activity.
        mCurrentActivity = null;
        if (mPushBillboard != null)
        {
            mPushBillboard.destroy();
        }
    }

    //
    // Activity Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    private static Object getPHSetting(String key, Object defaultValue)
    {
        // Reads the playhaven block from bfgSettings. A missing block and a missing key both
        // return defaultValue, so callers pass null to mean unset.
        Hashtable<String, Object> settings = (Hashtable<String, Object>) bfgSettings.get("playhaven");
        if (settings == null || settings.get(key) == null)
        {
            return defaultValue;
        }

        return settings.get(key);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Placement Provider interface
    //
    @Override
    public boolean isPresenting()
    {
        return mPresentingPlacement != null;
    }

    @Override
    public boolean isEnabled()
    {
        // With no start date the provider counts as enabled whatever the end date is; otherwise
        // bfgUtils.isDateEnabled decides from both dates.
        String startDate = (String)getPHSetting("start_datetime", null);
        String endDate = (String)getPHSetting("end_datetime", null);

        if(startDate != null && bfgUtils.isDateEnabled(startDate, endDate)==false){
            bfgLog.debug(TAG, "Playhaven is disabled "+startDate+endDate);
            return false;
        }

        bfgLog.debug(TAG, "Playhaven is enabled");
        return true;
    }

    @Override
    public void logPlacement(String placementName)
    {
        // Calls made before initialize only log an error, since no Upsight context exists yet.
        if (!sSharedInstance.mInitialized)
        {
            bfgLog.e(TAG, "Attempted to log " + placementName + " before Upsight singleton mInitialized.");
            return;
        }

        // Checks run in this order: the debug UI, then a showing Rave modal drops the placement,
        // an active presentation defers it, and a null activity drops it.
        if (bfgPlacementsInternal.getDebugMode()) {
            bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placementName);
        } else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            bfgLog.e(TAG, "Not logging placement: Rave modal is currently displaying.");
        } else if (sSharedInstance.mPresentingPlacement != null) {
            bfgLog.i(TAG, "Deferring placement: placement already presenting.");
            bfgPlacementsInternal.deferPlacement(placementName, sSharedInstance);
        } else if (sSharedInstance.mCurrentActivity == null) {
            bfgLog.e(TAG, "Not logging placement: current activity is null.");
        } else {
            bfgLog.d(TAG, "BFG SDK - logPlacement " + placementName);
            // The previous billboard is destroyed first, so at most one placement billboard exists
            // at a time.
            if (sSharedInstance.mPlacementBillboard != null)
            {
                sSharedInstance.mPlacementBillboard.destroy();
            }
            sSharedInstance.mPlacementBillboard = UpsightBillboard.create(sSharedInstance.mUpsight,
                    placementName,
                    new bfgPHPlacement.PlacementHandler(sSharedInstance.mCurrentActivity));
            // The milestone is recorded under the same name as the billboard just created.
            UpsightMilestoneEvent.createBuilder(placementName).record(sSharedInstance.mUpsight);
        }
    }

    //
    // Placement Provider interface
    //
    ///////////////////////////////////////////////////////////////////////////

    private static class PlacementHandler extends UpsightBillboardHandlers.DefaultHandler
    {
        PlacementHandler(Activity activity)
        {
            super(activity);
        }

        @Override
        public void onDetach()
        {
            // The parent runs first, then the shared presentation state is reset.
            super.onDetach();
            bfgPHPlacement.endPlacementPresentation();
        }

        @Override
        public UpsightBillboard.AttachParameters onAttach(String placementName)
        {
            // While placements are suppressed, the name is queued for a later logPlacement and
            // null is returned in place of the parent's parameters.
            if (bfgPlacementsInternal.getSuppressPlacement())
            {
                bfgLog.i(TAG, "Deferring placement: placements suppressed.");
                bfgPlacementsInternal.deferPlacement(placementName, sSharedInstance);
                return null;
            }
            else
            {
                // Presentation is marked before the parent attaches, so isPresenting is already
                // true while content shows.
                bfgPHPlacement.beginPlacementPresentation(placementName);
                return super.onAttach(placementName);
            }

        }

        @Override
        public void onPurchases(List<UpsightPurchase> purchases)
        {
            bfgPHPlacement.handlePurchases(purchases);
        }

        @Override
        public void onRewards(List<UpsightReward> rewards)
        {
            bfgPHPlacement.handleRewards(rewards);
        }
    }

    /**
     * Unlike PlacementHandler, this does not check suppression, so push content attaches even
     * while placements are suppressed and raises the count once more.
     */
    private static class PushHandler extends UpsightBillboardHandlers.DefaultHandler
    {
        PushHandler(Activity activity)
        {
            super(activity);
        }

        @Override
        public void onDetach()
        {
            super.onDetach();
            bfgPHPlacement.endPlacementPresentation();
        }

        @Override
        public UpsightBillboard.AttachParameters onAttach(String placementName)
        {
            bfgPHPlacement.beginPlacementPresentation(placementName);
            return super.onAttach(placementName);
        }

        @Override
        public void onPurchases(List<UpsightPurchase> purchases)
        {
            bfgPHPlacement.handlePurchases(purchases);
        }

        @Override
        public void onRewards(List<UpsightReward> rewards)
        {
            bfgPHPlacement.handleRewards(rewards);
        }
    }
}
