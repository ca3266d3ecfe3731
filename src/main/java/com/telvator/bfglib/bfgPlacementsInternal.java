/*
 * Dispatches placements to providers. Providers register into a list, logPlacement forwards each
 * non-empty name to every enabled provider, and lifecycle calls reach enabled providers only when
 * the resumed state changes. Suppression is a counter, so each suppress request must be lifted
 * separately. When the count drops to zero, deferred placements are replayed at once if resumed,
 * or else on the next resume. Placements start suppressed until bfgRaveInternal reports an ID, and
 * app-resume notices log game_launched the first time a UDID is known and game_resumed afterwards.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.text.TextUtils;

import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bfgPlacementsInternal extends bfgPlacements
{
    public static bfgPlacementsInternal sSharedInstance = new bfgPlacementsInternal();

    private static final String TAG = "bfgPlacementsInternal";

    /**
     * Count of open suppress requests, clamped at zero. For example, suppress, suppress,
     * unsuppress leaves 1, which is still suppressed.
     */
    private int                 mSuppressed = 0;
    /**
     * Whether a non-interstitial activity is resumed, so repeated onResume or onPause calls
     * dispatch only on a change.
     */
    private boolean             mResumed;
    /**
     * Set when suppression ends while paused, so that the next onResume flushes.
     */
    private boolean             mFlushDeferredOnResume;
    private boolean             mLogGameOnResume;

    private List<PlacementProvider> mProviders;
    /**
     * Maps a placement name to the providers that deferred it; each provider appears at most once
     * per name.
     */
    private Map<String, List<PlacementProvider>> mDeferredPlacements = new HashMap<>();

    //
    // BFGUDID Notifications
    private String    mCurrBFGUDID;

    private bfgPlacementsInternal()
    {
    }

    public interface PlacementProvider
    {
        boolean isPresenting();
        boolean isEnabled();
        void onResume(Activity activity);
        void onPause();
        void logPlacement(String placementName);
    }

    static public synchronized void initialize()
    {
        // Creates the list before bfgPHPlacement.initialize calls registerProvider on it.
        sSharedInstance.mProviders = new ArrayList<>();
        bfgInterstitialManager.initialize();
        bfgPHPlacement.initialize();
        // Starts suppressed. The Rave ID callback lifts this one request, which then flushes
        // whatever was deferred in the meantime.
        sSharedInstance.setSuppressPlacement(true);

        bfgRaveInternal.sharedInstance().waitForRaveId(new bfgRaveInternal.RaveIdListener() {
            @Override
            public void onComplete(String raveId) {
                sSharedInstance.setSuppressPlacement(false);
            }
        });

        // Both the continue notice and the resumed notice call notification_app_resume by name on
        // the shared instance.
        NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "notification_app_resume", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "notification_app_resume", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
    }

    static public void registerProvider(PlacementProvider provider)
    {
        sSharedInstance.mProviders.add(provider);
    }

    static public void deferPlacement(String placementName, PlacementProvider provider)
    {
        // Deferring the same name twice for one provider is ignored, so a flush logs it only once
        // for that provider.
        List<PlacementProvider> providers = sSharedInstance.mDeferredPlacements.get(placementName);
        if (providers == null)
        {
            providers = new ArrayList<>();
            sSharedInstance.mDeferredPlacements.put(placementName, providers);
        }
        else if (providers.contains(provider))
        {
            return;
        }
        providers.add(provider);
    }

    static public boolean isPresentingPlacement()
    {
        for (PlacementProvider provider : sSharedInstance.mProviders)
        {
            if (provider.isPresenting())
            {
                return true;
            }
        }
        return false;
    }

    static public void onResume(Activity activity)
    {
        /** don't handle activity lifecycle calls from the bfgInterstitialActivity **/
        if (activity instanceof bfgInterstitialActivity)
        {
            return;
        }

        if (!sSharedInstance.mResumed)
        {
            sSharedInstance.mResumed = true;

            for (PlacementProvider provider : sSharedInstance.mProviders)
            {
                if (provider.isEnabled())
                {
                    provider.onResume(activity);
                }
            }

            // Resume logging and the flush run after providers have seen onResume, so they have a
            // current activity when logPlacement runs.
            if (sSharedInstance.mLogGameOnResume)
            {
                sSharedInstance.logGameResume();
            }

            if (sSharedInstance.mFlushDeferredOnResume)
            {
                sSharedInstance.flushDeferred();
            }
        }
    }

    static public void onPause(Activity activity)
    {
        /** don't handle activity lifecycle calls from the bfgInterstitialActivity **/
        if (activity instanceof bfgInterstitialActivity){
            return;
        }

        if (sSharedInstance.mResumed)
        {
            sSharedInstance.mResumed = false;

            for (PlacementProvider provider : sSharedInstance.mProviders)
            {
                if (provider.isEnabled())
                {
                    provider.onPause();
                }
            }
        }
    }

    static synchronized public boolean getSuppressPlacement()
    {
        return sSharedInstance.mSuppressed > 0;
    }

    static public boolean getDebugMode()
    {
        boolean debugOn = (Boolean) bfgSettings.get("placementDebugMode", false);

        // Debug mode is always reported as off, regardless of the setting.
        return false;
    }

    @Override
    public synchronized void setSuppressPlacement(boolean suppress)
    {
        boolean wasSuppressed = getSuppressPlacement();
        // Adds or removes one request. For example, a count of 1 with suppress false gives 0,
        // which flushes now if resumed or otherwise on the next resume; only that step to zero
        // flushes.
        sSharedInstance.mSuppressed = Math.max(sSharedInstance.mSuppressed + (suppress ? 1 : -1),0);
        if (wasSuppressed && (!getSuppressPlacement()))
        {
            if (sSharedInstance.mResumed)
            {
                flushDeferred();
            }
            else
            {
                sSharedInstance.mFlushDeferredOnResume = true;
            }
        }
    }

    private void flushDeferred()
    {
        sSharedInstance.mFlushDeferredOnResume = false;
        // Copied and cleared before replaying, since providers may call deferPlacement during the
        // loop and would otherwise change the map being iterated.
        Map<String, List<PlacementProvider>> deferred =  new HashMap<>(sSharedInstance.mDeferredPlacements);
        sSharedInstance.mDeferredPlacements.clear();
        for (Map.Entry<String, List<PlacementProvider>> entry : deferred.entrySet())
        {
            for (PlacementProvider provider : entry.getValue())
            {
                provider.logPlacement(entry.getKey());
            }
        }
    }

    private void logGameResume()
    {
        sSharedInstance.mLogGameOnResume = false;
        // The first call with a non-null UDID logs game_launched and stores the UDID; later calls,
        // and calls while the UDID is null, log game_resumed.
        String bfgudid = bfgUtils.bfgUDID();
        String placementName = "game_resumed";
        bfgManager.getBaseContext();
        if (sSharedInstance.mCurrBFGUDID == null && bfgudid != null)
        {
            sSharedInstance.mCurrBFGUDID = bfgudid;
            placementName = "game_launched";
        }
        logPlacement(placementName);
    }

    /**
     * Invoked by name through the notification center. While paused it only sets a flag, so the
     * placement is logged on the next onResume.
     */
    public void notification_app_resume(NSNotification notification)
    {
        if (!sSharedInstance.mResumed)
        {
            sSharedInstance.mLogGameOnResume = true;
            return;
        }

        logGameResume();
    }

    @Override
    public void logPlacement(String placementName)
    {
        // Null names and empty names both stop here.
        if (TextUtils.isEmpty(placementName))
        {
            bfgLog.e(TAG, "Attempt to log empty placement");
            return;
        }

        for (PlacementProvider provider : sSharedInstance.mProviders)
        {
            if (provider.isEnabled())
            {
                provider.logPlacement(placementName);
            }
        }
    }
}
