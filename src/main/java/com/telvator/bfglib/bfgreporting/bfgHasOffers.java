/*
 * Reports purchases and custom events to the Tune tracking SDK, but only while the current time
 * falls inside the date window set by the "hasoffers" settings entry. A lazily created singleton
 * runs setup() and then registers for UDID-updated, purchase-verified, resume and pause
 * notifications. setup() initializes Tune on the calling thread. A background thread then sets the
 * user and device ids, forwards activity lifecycle, installs this object as listener and wires
 * deferred deep links, and finally marks setup complete. Event methods check the tracker, the date
 * window and that completion flag before measuring anything.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;
import com.tune.Tune;
import com.tune.TuneDeeplinkListener;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.TuneListener;
import com.tune.ma.application.TuneActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class bfgHasOffers implements TuneListener
{
    public static final String ADVERTISER_ID = "YOUR_TUNE_ADVERTISER_ID";
    public static final String CONVERSION_KEY = "YOUR_TUNE_CONVERSION_KEY";

    /**
     * Null until setup() runs while the window is open, and set back to null by destroy(); every
     * path that measures through it checks for null first.
     */
    private Tune mMobileAppTracker = null;
    /**
     * Set true only as the last step of the background setup thread, so events sent before that
     * thread finishes are refused with an error log.
     */
    private boolean mTuneSetupIsComplete = false;
    private static final String TAG = "bfgHasOffers";
    private static final String HO_PAY_WALL_PURCHASE_EVENT_NAME = "purchased_pay_wall";

    /** static singleton instance */
    private static bfgHasOffers sInstance;

    //This field contains the time when the Tune setup thread ran
    private long mTuneLaunchTimeInMillis;

    /** private constructor for singleton */
    private bfgHasOffers()
    {
    }
    
    /** public access method for singleton */
    public synchronized static bfgHasOffers sharedInstance()
    {
        // Creation, setup and observer registration all run under the class lock. The setup
        // thread's own call back into this method waits for that lock and then gets the same
        // instance.
        if(sInstance == null)
        {
            sInstance = new bfgHasOffers();
            
            // setup() runs before the observers are added, so observers are registered even when
            // the window is closed, and a later UDID update can retry setup.
            sInstance.setup();
            
            // The second argument names the method on this instance that handles the notification
            // named by the third.
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_on_resume", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_on_pause", "bfg_app_pause", null);
            
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        }

        return sInstance;
    }
    
    /** convenience method to initialize internal instance */
    public static void initialize()
    {
        sharedInstance();
    }
    
    /** destroy singleton instance (if previously created) */
    public synchronized static void destroy()
    {
        if(sInstance != null)
        {
            // Observers are removed before the instance is dropped; the next sharedInstance() call
            // builds a new object and calls Tune.init again.
            NSNotificationCenter.defaultCenter().removeObserver(sInstance);

            sInstance.mMobileAppTracker = null;
            sInstance = null;
        }
    }

    /**
     * Does nothing when the window is closed or a tracker already exists, so repeat calls from
     * UDID updates have no effect after the first successful one.
     */
    private void setup()
    {
        if(!isEnabled())
        {
            return;
        }

        if(null == mMobileAppTracker)
        {
            Context context = bfgManager.getBaseContext();
            mMobileAppTracker = Tune.init(context, ADVERTISER_ID, CONVERSION_KEY);
            // Copied into a final local so the Runnable below can use it.
            final Tune tracker = mMobileAppTracker;

            Thread tuneThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    tracker.setUserId(getTuneUserId());
                    Calendar calendar = Calendar.getInstance();
                    // Recorded inside the setup thread and passed with every deferred deep link
                    // result below.
                    mTuneLaunchTimeInMillis = calendar.getTimeInMillis();

                    if (bfgUtils.googleAid() != null) {
                        // The limit-ad-tracking flag is true for any nonzero value.
                        tracker.setGoogleAdvertisingId(bfgUtils.googleAid(), bfgUtils.googleLimitAdTracking() != 0);
                    } else {
                        // No advertising id available, fall back to the Android id
                        Context context = bfgManager.getBaseContext();
                        ContentResolver contentResolver = context.getContentResolver();
                        String android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
                        tracker.setAndroidId(android_id);
                    }

                    // Start and resume are forwarded for the current activity here too;
                    // notification_on_resume repeats this on later resumes.
                    if(Tune.getInstance() != null && bfgManager.getParentViewController() != null)
                    {
                        TuneActivity.onStart(bfgManager.getParentViewController());
                        TuneActivity.onResume(bfgManager.getParentViewController());
                    }

                    // This call waits for the class lock until the creating sharedInstance() call
                    // returns, then yields that same instance.
                    tracker.setListener(sharedInstance());

                    // Forwards received or failed deferred deep links to the deep link tracker.
                    tracker.registerDeeplinkListener(new TuneDeeplinkListener()
                    {
                        @Override
                        public void didReceiveDeeplink(String deeplink)
                        {
                            // Success passes the link and a null failure URL; the failure path
                            // below swaps which string is null, and both pass 1 and the launch
                            // time.
                            bfgDeferredDeepLinkHolder holder = new bfgDeferredDeepLinkHolder(deeplink, null, 1, mTuneLaunchTimeInMillis);
                            bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(holder);
                        }

                        @Override
                        public void didFailDeeplink(String failedUrl)
                        {
                            bfgDeferredDeepLinkHolder holder = new bfgDeferredDeepLinkHolder(null, failedUrl, 1, mTuneLaunchTimeInMillis);
                            bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(holder);
                        }
                    });

                    // Set after every step above has run, so tuneIsAvailable() and custom events
                    // stay refused until then.
                    mTuneSetupIsComplete = true;
                }
            });

            tuneThread.start();
        }
    }
    
    /**
     * Returns false when there is no "hasoffers" settings entry. A missing start or end defaults
     * to the current time moved one year back or forward, formatted in the current zone. So an
     * entry with neither key gives a window from a year ago to a year ahead, which
     * bfgUtils.isDateEnabled then checks.
     */
    public boolean isEnabled()
    {
        Hashtable<String, Object> hasoffers = (Hashtable<String, Object>) bfgSettings.get("hasoffers");
        
        boolean enabled = false;
        
        if(hasoffers != null)
        {
            String start = null;
            String end = null;

            DateFormat dateFormatter = bfgUtils.sharedInstance().getDateFormatterCurrentZone();

            if(hasoffers.containsKey("start_datetime"))
            {
                start = (String)hasoffers.get("start_datetime");
            }
            else
            {
                Calendar start_c = Calendar.getInstance();
                start_c.set(Calendar.YEAR, start_c.get(Calendar.YEAR) - 1);
                start = dateFormatter.format(new Date(start_c.getTimeInMillis()));
            }

            if(hasoffers.containsKey("end_datetime"))
            {
                end = (String)hasoffers.get("end_datetime");
            }
            else
            {
                Calendar end_c = Calendar.getInstance();
                end_c.set(Calendar.YEAR, end_c.get(Calendar.YEAR) + 1);
                end = dateFormatter.format(new Date(end_c.getTimeInMillis()));
            }
        
            bfgLog.debug(TAG, "HasOffers info: " + start + " " + end);
        
            enabled = bfgUtils.isDateEnabled(start, end); 
        }
        
        return enabled;
    }

    public boolean tuneIsAvailable()
    {
        // True only when a tracker exists, the date window is open now, and background setup has
        // finished.
        return (mMobileAppTracker != null) && isEnabled() && mTuneSetupIsComplete;
    }
    
    /**
     * The stored BFGUDID, or a zero-filled fallback, becomes the advertiser ref id and attribute
     * 1, and the rave id becomes attribute 2. A "purchase" event is always sent when Tune is
     * available, followed by a paywall event when the purchase location matches "paywall",
     * ignoring case.
     */
    private void trackSimplePurchase(double price, String currency_code)
    {
        String bfguuid = bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000");
        String raveId = bfgRaveInternal.sharedInstance().raveId();
        
        if (TextUtils.isEmpty(raveId)) {
            raveId = "00000000000000000000000000000000";
        }

        if (tuneIsAvailable())
        {
            TuneEvent event = new TuneEvent("purchase").withRevenue(price).withCurrencyCode(currency_code).withAdvertiserRefId(bfguuid)
                    .withAttribute1(bfguuid);
            if (!TextUtils.isEmpty(raveId)) {
                event = event.withAttribute2(raveId);
            }
            mMobileAppTracker.measureEvent(event);

            // Paywall purchase?
            String place = bfgGameReporting.sharedInstance().getPurchaseLocation();
            // getPurchaseLocation() must not return null here, or equalsIgnoreCase throws a
            // NullPointerException.
            if (place.equalsIgnoreCase("paywall")) {

                event = new TuneEvent(HO_PAY_WALL_PURCHASE_EVENT_NAME).withRevenue(price).withCurrencyCode(currency_code).withAdvertiserRefId(bfguuid)
                        .withAttribute1(bfguuid).withAttribute2(raveId).withAttribute2(raveId);

                mMobileAppTracker.measureEvent(event);
            }
        }
        
        else
        {
            bfgLog.e(TAG, "Unable to log purchase because Tune is not available.");
        }
    }

    
    public void notification_bfgudid_updated(NSNotification notification)
    {
        bfgLog.debug(TAG, "bfgUDID was updated.");
        
        // Only creates a tracker if none exists yet; an existing tracker gets the new user id on
        // the next resume or custom event.
        setup();
    }
    
    public void notification_verification_succeeded(NSNotification notification)
    {
        // The notification object is the product id; amounts in the product info table are
        // strings.
        String productId = (String)notification.getObject();
        Hashtable<String, Object> product_info = bfgPurchase.sharedInstance().productInformation(productId);
        String amountOverride = bfgSettings.getString("reporting_price_override", null);
        String rounded_amount = (product_info != null) ? (String)product_info.get("priceDouble"):null;
        String rounded_micros = (product_info != null) ? (String)product_info.get("priceMicros"):null;
        // An empty currency only reaches trackSimplePurchase through the override path, since
        // missing product info leaves both amount strings null.
        String currency_code = (product_info != null) ? (String)product_info.get("currency") : "";
        // The override wins, then priceMicros divided by one million, then priceDouble; with none
        // of them nothing is tracked. For example, priceMicros "1990000" gives 1.99. A non-numeric
        // string makes Double.parseDouble throw NumberFormatException.
        if(amountOverride != null)
        {
            trackSimplePurchase(Double.parseDouble(amountOverride), currency_code);
        }
        else if(rounded_micros != null)
        {
            trackSimplePurchase((Double.parseDouble(rounded_micros) / 1000000.0), currency_code);
        }
        else if(rounded_amount != null)
        {
            trackSimplePurchase(Double.parseDouble(rounded_amount), currency_code);
        }
    }
    
    public void notification_on_resume(NSNotification notification)
    {
        // Make sure that we setListener again when coming back,
        // and that the Tune MAT thinks that we resumed
        if (mMobileAppTracker != null) {
            // Recomputes the user id from the current rave id and UDID before re-attaching the
            // listener.
            mMobileAppTracker.setUserId(getTuneUserId());
            mMobileAppTracker.setListener(sharedInstance());
        }

        Activity a = bfgManager.getParentViewController();

        // Lifecycle forwarding needs only a global Tune instance and an activity, not this class's
        // tracker or date window.
        if(Tune.getInstance() != null && a != null)
        {
            bfgLog.debug(TAG, "Processing Tune onStart + onResume");
            TuneActivity.onStart(a);
            TuneActivity.onResume(a);
        }
    }
    
    public void notification_on_pause(NSNotification notification)
    {
        if(Tune.getInstance() != null && bfgManager.getParentViewController() != null)
        {
            // Pause is forwarded only as TuneActivity.onStop.
            TuneActivity.onStop(bfgManager.getParentViewController());
        }
    }

    /**
     * Joins the rave id and the UDID with "_", using a zero-filled string when the rave id is
     * empty; for example, "abc" and "u1" give "abc_u1".
     */
    private String getTuneUserId() {
        String raveId = bfgRaveInternal.sharedInstance().raveId();
        if (TextUtils.isEmpty(raveId)) {
            raveId = "00000000000000000000000000000000";
        }

        return raveId + "_" + bfgUtils.bfgUDID();
    }

    public void logMobileAppTrackingCustomEvent(String eventName)
    {
        logMobileAppTrackingCustomEvent(eventName, null);
    }

    public void logMobileAppTrackingCustomEvent(String[] contentItemArray)
    {
        // Takes the event name followed by name/value pairs, so the length must be odd and at
        // least 3. For example, {"level_up","item","sword","gold","50"} makes two items: "item"
        // with attribute 1 "sword" and "gold" with attribute 1 "50".
        if (contentItemArray == null || contentItemArray.length < 3 || contentItemArray.length % 2 != 1) {
            throw new IllegalArgumentException("Invalid number of parameters provided");
        }

        String eventName = contentItemArray[0];

        List<TuneEventItem> eventItems = new ArrayList<TuneEventItem>();

        for (int i = 1; i < contentItemArray.length; i+=2) {
            TuneEventItem eventItem = new TuneEventItem(contentItemArray[i]).withAttribute1(contentItemArray[i+1]);
            eventItems.add(eventItem);
        }

        logMobileAppTrackingCustomEvent(eventName, eventItems);
    }

    private void logMobileAppTrackingCustomEvent(String eventName, List<TuneEventItem> tuneEventItems)
    {
        // Logs instead of throwing when the window is closed, setup is unfinished or the name is
        // null; after this check, a null tracker is skipped without a log.
        if (!isEnabled() || !mTuneSetupIsComplete || eventName == null)
        {
            bfgLog.e(TAG, String.format(Locale.US, "Unabled to log Tune event '%s' because Tune is not yet enabled", eventName));
            return;
        }

        if(mMobileAppTracker != null)
        {
            String bfgUdid = bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000");
            String raveId = bfgRaveInternal.sharedInstance().raveId();

            if (TextUtils.isEmpty(raveId)) {
                raveId = "00000000000000000000000000000000";
            }

            // The UDID is the ref id and attribute 1, the rave id is attribute 2, the name is
            // repeated as attribute 3, and the time manager's adjusted date is date 1.
            TuneEvent event = new TuneEvent(eventName).withAdvertiserRefId(bfgUdid)
                                                      .withAttribute1(bfgUdid)
                                                      .withAttribute2(raveId)
                                                      .withAttribute3(eventName)
                                                      .withDate1(bfgTimeManager.sharedInstance().adjustedDate());

            if (tuneEventItems != null) {
                event.withEventItems(tuneEventItems);
            }

            // Refreshed before each measure so the event carries the current rave id and UDID.
            mMobileAppTracker.setUserId(getTuneUserId());

            mMobileAppTracker.measureEvent(event);
        }
    }
    
    /*
        TuneListener callbacks. Each one only logs its arguments.
    */
    @Override
    public void enqueuedActionWithRefId(String s) {
        bfgLog.debug(TAG, "enqueuedActionWithRefId() called with: s = [" + s + "]");
    }

    @Override
    public void enqueuedRequest(String s, JSONObject jsonObject) {
        bfgLog.debug(TAG, "enqueuedRequest() called with: s = [" + s + "], jsonObject = ["+jsonObject+"]");
    }

    @Override
    public void didSucceedWithData(JSONObject jsonObject) {
        bfgLog.debug(TAG, "didSucceedWithData() called with: jsonObject = [" + jsonObject + "]");
    }

    @Override
    public void didFailWithError(JSONObject jsonObject) {
        bfgLog.debug(TAG, "didFailWithError() called with: jsonObject = [" + jsonObject + "]");
    }
}
