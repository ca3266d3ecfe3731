/*
 * Connects the hosting activity's lifecycle callbacks to the bfg SDK manager, push reporting,
 * screen and connectivity receivers, and the purchase controller singleton. onCreate initializes
 * the SDK, registers notification observers and a Rave delegate, and sets up the purchase service
 * with the non-consumable SKU list. The later callbacks start, resume, pause, stop and clean up
 * those same pieces in step with the activity. Billing calls in onStart, onResume, onPause and
 * onDestroy are skipped while the activity is changing configuration, so a rotation keeps the
 * purchase service alive. Events meant for the game are passed as messages through the game
 * activity's native message processor.
 */
package com.quanevo.bfg.placeholder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgLocalNotificationManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerPauseResumeDelegate;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgScreenReceiver;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkListener;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;

import java.util.Arrays;
import java.util.List;

public class BFGIntegration extends ActivityEventListener implements bfgDeferredDeepLinkListener {

    public static final String TAG = "BFGIntegration";
    /**
     * Set by the constructor, so it refers to the most recently constructed instance.
     */
    public static BFGIntegration m_Instance;
    /**
     * Used by the deferred deep link callback to get the log tag; it holds the same activity
     * passed to the superclass constructor.
     */
    private Activity m_activity;
    // SKUs for non-consumable items (package name prefix is added by the purchase controller)
    private static List<String> _nonconsumable_skus = Arrays.asList("ceunlock");
    /**
     * Created and registered in onStart and unregistered in onStop, so a new receiver exists for
     * each start/stop cycle.
     */
    private BroadcastReceiver screenReceiver;
    private bfgReachability reachabilityReceiver;
    /**
     * Built once in onCreate, added in onResume and removed in onPause, so the SDK only reaches it
     * while the activity is in the foreground.
     */
    private bfgManagerPauseResumeDelegate pauseResumeDelegate;

    public BFGIntegration(Activity context) {
        super(context);
        m_Instance = this;
        m_activity = context;
    }

    @Override
    protected void onCreate (Bundle bundle) {

        // Tells the game that creation has begun before any SDK setup runs.
        App.getApp().getGameActivity().m_GameNativeMsgProcessor.pushMessage(GameNativeMsgProcessor.EMsgBFG_onCreate);

        bfgManager.activityCreated(m_Activity);
        // Reports push extras carried by the launching intent; relaunch intents are handled in
        // onNewIntent.
        bfgPushManager.reportPush(m_Activity, m_Activity.getIntent().getExtras());
        bfgManager.initializeWithActivity (m_Activity, bundle);
        //set this to get deep link for deferred installs
        bfgDeferredDeepLinkTracker deeplinkTracker = bfgDeferredDeepLinkTracker.getInstance();
        // Deferred install results arrive later in didReceiveDeferredDeepLink.
        deeplinkTracker.setDeferredDeepLinkListener(this);
        //Cancel local notification with id 0
        bfgLocalNotificationManager.sharedInstance().cancelNotification(0);
        // Initialize the in-app purchase (IAP) system
        BFGPurchaseController.getInstance().setupService(_nonconsumable_skus);

        // Observers are named by method string, so renaming _handleColdStart breaks this
        // registration without a compile error.
        NSNotificationCenter.defaultCenter().addObserver(this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);

        bfgRave.sharedInstance().setDelegate(new SampleRaveLoginDelegate());

        // An unset flag reads as false. When it is true the game gets the same cold start message
        // that _handleColdStart sends.
        if (bfgSettings.getBoolean("first_launch", false)) {
            App.getApp().getGameActivity().m_GameNativeMsgProcessor.pushMessage(GameNativeMsgProcessor.EMsgBFG_ColdStart);
        }

        // Only logs; the game is not paused or resumed through this delegate.
        pauseResumeDelegate = new bfgManagerPauseResumeDelegate() {
            @Override
            public void bfgManagerShouldPauseGame() {
                Log.d(TAG, "bfgManagerShouldPauseGame: paused");
            }

            @Override
            public void bfgManagerShouldResumeGame() {
                Log.d(TAG, "bfgManagerShouldPauseGame: resumed");
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Pushes that reopen an already running activity arrive here, so their extras are reported
        // like the launch intent's in onCreate.
        bfgPushManager.reportPush(m_Activity, intent.getExtras());
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new bfgScreenReceiver();
        // Screen on and off broadcasts go to the SDK's own receiver.
        m_Activity.registerReceiver(screenReceiver, theFilter);

        bfgManager.start(m_Activity);
        // The returned receiver is kept so onStop can unregister it.
        reachabilityReceiver = bfgReachability.startMonitoringConnectivity(m_Activity);
        // do not start using Google Play In-app Billing if activity is
        // just rotating screens.
        if (!m_Activity.isChangingConfigurations()) {
            BFGPurchaseController.getInstance().startUsingService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The purchase controller uses the manager's parent activity for dialogs, UI thread
        // posting and saved inventory, so this keeps it pointing at the foreground activity.
        bfgManager.sharedInstance().setParentViewController(m_Activity);
        bfgManager.resume(m_Activity);
        if (!m_Activity.isChangingConfigurations()) {
            BFGPurchaseController.getInstance().resumeUsingService();
        }
        bfgManager.addPauseResumeDelegate(pauseResumeDelegate);
    }

    @Override
    protected void onPause() {
        super.onPause();

        bfgManager.pause(m_Activity);
        // do not stop using Google Play In-app Billing if activity is
        // just rotating screens.
        if (!m_Activity.isChangingConfigurations()) {
            BFGPurchaseController.getInstance().stopUsingService();
        }
        bfgManager.removePauseResumeDelegate(pauseResumeDelegate);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Each teardown step has its own try block, so a receiver that fails to unregister (for
        // example one that was never registered) does not stop the remaining steps or
        // bfgManager.stop.
        try
        {
            m_Activity.unregisterReceiver(screenReceiver);
        }
        catch ( Exception ex )
        {
            Log.e("App", "Exception: " + Log.getStackTraceString(ex));
        }

        try
        {
            m_Activity.unregisterReceiver(reachabilityReceiver);
        }
        catch ( Exception ex )
        {
            Log.e("App", "Exception: " + Log.getStackTraceString(ex));
        }

        try
        {
            bfgManager.stop(m_Activity);
        }
        catch ( Exception ex )
        {
            Log.e("App", "Exception: " + Log.getStackTraceString(ex));
        }
    }
    @Override
    protected void onDestroy() {
        // remove observers
        NSNotificationCenter defaultCenter = NSNotificationCenter.defaultCenter();
        // Observers added in onCreate are removed here so the notification center stops calling
        // into this destroyed listener.
        if (defaultCenter != null){
            defaultCenter.removeObserver(this);
        }

        // do not cleanup Google Play In-app Billing if activity is
        // just rotating screens.
        if (!m_Activity.isChangingConfigurations()) {
            BFGPurchaseController.getInstance().cleanupService();
        }

        // The superclass is called last, after observers and billing are released.
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results are handed to the purchase service first; the consume call runs after
        // it.
        BFGPurchaseController.getInstance().handleActivityResult(requestCode, resultCode, data);
        BFGPurchaseController.getInstance().consumeAllPurchases();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The SDK is told the activity finished only after the default back handling has run.
        bfgManager.activityFinished(m_Activity);
    }

    /**
     * Called by the notification center when the promo dashboard continue notification is posted.
     */
    public void _handleColdStart (NSNotification notif) {
        App.getApp().getGameActivity().m_GameNativeMsgProcessor.pushMessage(GameNativeMsgProcessor.EMsgBFG_ColdStart);
    }

    //Deferred Deep Link callback
    @Override
    public void didReceiveDeferredDeepLink(String dlURL, String bfgdlError, int requestProvider, long timeSinceProviderLaunchInMillis)
    {
        String provider = "Unknown";
        // Codes 1 to 3 map to provider labels; any other value, for example 7, keeps "Unknown".
        switch (requestProvider)
        {
            case 1:
                provider = "Tune";
                break;
            case 2:
                provider = "Big Fish";
                break;
            case 3:
                provider = "All";
                break;
        }

        // A non-empty URL takes priority over the error text; when both are empty nothing is
        // logged.
        if (!TextUtils.isEmpty(dlURL))
        {
            bfgLog.d(m_activity.getLocalClassName(), "Received Deferred Deep link: " + dlURL + " from provider: " + provider +
                    ", time in millis since provider launch: " + timeSinceProviderLaunchInMillis);
        } else if (!TextUtils.isEmpty(bfgdlError))
        {
            bfgLog.d(m_activity.getLocalClassName(), "Deferred Deep link retrieve error: " + bfgdlError + " from provider: " + provider +
                    ", time in millis since provider launch: " + timeSinceProviderLaunchInMillis);
        }
    }

    /**
     * Every callback only logs, and a login error is ignored without logging.
     */
    private class SampleRaveLoginDelegate implements bfgRave.bfgRaveDelegate {
        @Override
        public void bfgRaveSignInCOPPAResult(boolean result) {
            Log.d("bfgRave", "COPPA result (SDK)");
        }

        @Override
        public void bfgRaveSignInCancelled() {
            Log.d("bfgRave", "Sign in cancelled (SDK)");
        }

        @Override
        public void bfgRaveSignInSucceeded() {
            Log.d("bfgRave", "Signed in (SDK)");
        }

        @Override
        public void bfgRaveUserLoginError(Exception e) {
        }

        @Override
        public void bfgRaveUserDidLogin(bfgRave.LoginDetails details) {
            Log.d("bfgRave", "Logged in (SDK)");
        }

        @Override
        public void bfgRaveUserDidLogout() {
            Log.d("bfgRave", "Logged out (SDK)");
        }

        @Override
        public void bfgRaveProfileFailedWithError (Exception error) {
            Log.d("bfgRave", "Profile failed with error (SDK): " + error.getMessage());
        }

        @Override
        public void bfgRaveProfileSucceeded() {
            Log.d("bfgRave", "Profile view succeeddd (SDK)");
        }

        @Override
        public void bfgRaveProfileCanceled() {
            Log.d("bfgRave", "Profile view canceled (SDK)");
        }

        @Override
        public void bfgRaveChangeDisplayNameDidSucceed() {
            Log.d("bfgRave", "Display name changed successfully (SDK)");
        }

        @Override
        public void bfgRaveChangeDisplayNameDidFailWithError(Exception error) {
            Log.d("bfgRave", "Display name change failed with error (SDK): " + error.getMessage());
        }

        @Override
        public void bfgRaveSignInFailedWithError(Exception error) {
            Log.d("bfgRave", "Sign in failed with error (SDK): " + error.getMessage());
        }
    }

}
