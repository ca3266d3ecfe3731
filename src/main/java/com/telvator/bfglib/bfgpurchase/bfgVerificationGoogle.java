/*
 * Runs the verification around a Google Play purchase as a lazily created singleton driven by
 * notifications. start stores the SKU and sends a health check. Either health check outcome begins
 * the Google purchase and stores a server time. When the purchase finishes, the client payload is
 * checked against the server payload and the result is reported according to the verification
 * mode, or the item is consumed directly if it is auto-consumable. Success or failure of the
 * reporting event later ends verification for the product.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgVerificationGoogle extends bfgVerification
{
    private static final String TAG = "bfgVerificationGoogle";

    /**
     * Created on the first sharedInstance call and then reused for every purchase.
     */
    private static bfgVerificationGoogle sInstance = null;

    private bfgVerificationGoogle()
    {
    }

    @SuppressWarnings("SynchronizeOnNonFinalField")
    public static synchronized bfgVerificationGoogle sharedInstance()
    {
        // Because the method is synchronized, only one thread can create the instance, and setup
        // runs once, on creation. This means the observers are registered only once.
        if (sInstance == null)
        {
            sInstance = new bfgVerificationGoogle();
            sInstance.setup();
        }

        return sInstance;
    }

    @Override
    protected void setup()
    {
        // Each observer is given by method name. The matching public method below receives the
        // NSNotification when that notification is posted.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_successful", "NOTIFICATION_HEALTH_CHECK_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_failed", "NOTIFICATION_HEALTH_CHECK_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_failed", "reporting_event_failed", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_succeeded", "reporting_event_succeeded", null);
        setVMode();
    }

    public void start(String sku)
    {
        // The SKU stays in this shared field until the health check answers and the purchase
        // finishes. A second start before then replaces it.
        mCurrent_sku = sku;

        // Issue a health check request to the server before kicking off the purchase
        bfgPurchaseHealthCheck.sharedInstance().sendHealthCheckRequest();
    }

    /**
     * The checks run in order, and the first failure logs its own error code and returns false.
     * Both payloads must parse as JSON with a "bfg" field, and those fields must match ignoring
     * case. The purchase must also have a signature and an order id, and its SKU must match the
     * started one.
     */
    @Override
    protected boolean client_verification(Purchase purchase, String serverPayload)
    {
        GooglePurchase googlePurchase = (GooglePurchase) purchase;

        String clientPayload = googlePurchase.getDeveloperPayload();

        try
        {
            JSONObject clientJSON = new JSONObject(clientPayload);
            JSONObject serverJSON = new JSONObject(serverPayload);
            if (!clientJSON.getString("bfg").equalsIgnoreCase(serverJSON.getString("bfg")))
            {
                bfgLog.e(TAG, "Developer payload does not match.");
                bfgReporting.sharedInstance().logPurchaseError(13, -1, 5, googlePurchase.getSku(), mCurrent_sku);
                return false;
            }
        }
        catch (JSONException e)
        {
            bfgLog.e(TAG, "Bad developer payload.");
            bfgReporting.sharedInstance().logPurchaseError(14, -1, 5, googlePurchase.getSku(), mCurrent_sku);
            return false;
        }

        if (googlePurchase.getSignature() == null)
        {
            bfgReporting.sharedInstance().logPurchaseError(15, -1, 5, googlePurchase.getSku(), mCurrent_sku);
            bfgLog.e(TAG, "Missing signature.");
            return false;
        }

        if (googlePurchase.getOrderId() == null)
        {
            bfgReporting.sharedInstance().logPurchaseError(16, -1, 5, googlePurchase.getSku(), mCurrent_sku);
            bfgLog.e(TAG, "Missing order id.");
            return false;
        }

        // Starting "Gem_Pack" and receiving "gem_pack" passes, because the comparison ignores
        // case.
        if (!mCurrent_sku.equalsIgnoreCase(googlePurchase.getSku()))
        {
            bfgReporting.sharedInstance().logPurchaseError(6, -1, 5, googlePurchase.getSku(), mCurrent_sku);
            bfgLog.e(TAG, "SKU mismatch.");
            return false;
        }

        return true;
    }

    public void onPurchaseFinished(GooglePurchase purchase, String serverPayload)
    {
        // The server time from the health check is copied into the purchase before verification,
        // so later reporting carries it.
        sendVerificationStartedNotification(mCurrent_sku);

        purchase.setServerTxTime(mServer_tx_time); // Record the server transaction time in the purchase record

        boolean isVerified = client_verification(purchase, serverPayload);

        bfgLog.d(TAG, String.format("BFG SDK - Purchase succeeded: %s", purchase.getSku()));

        // Auto-consumable SKUs are consumed whatever the verification result, and no purchase
        // notification is sent for them here. In mode 1, a failed verification also removes the
        // SKU from the jailed set first. Modes other than 1 and 4 send no notification for other
        // SKUs.
        if (((bfgPurchaseGoogle) bfgPurchase.sharedInstance()).mAutoConsumableSkus.contains(purchase.getSku()))
        {
            // Auto-consumable items are consumed right away.
            if (!isVerified && mVmode == 1)
            {
                ((bfgPurchaseGoogle) bfgPurchase.sharedInstance()).mJailedSKUs.remove(purchase.getSku());
            }
            bfgPurchase.sharedInstance().consumePurchase(purchase.getSku());
        }
        else if (mVmode == 1)
        {
            // Report the result of the client verification
            sendPurchaseNotification(isVerified, purchase.getSku());
            sendPurchaseNotificationWithReceipt(isVerified, purchase);
        }
        else if (mVmode == 4)
        {
            // VMode skipped, so we will allow this item through.
            sendPurchaseNotification(true, purchase.getSku());
            sendPurchaseNotificationWithReceipt(true, purchase);
        }

        // Every finished purchase reaches this request, whatever the mode or verification result.
        sendSDKPurchaseServicesRequest(purchase);
    }

    public void notification_health_check_successful(NSNotification note)
    {
        // Start the Google purchase process
        ((bfgPurchaseGoogle) bfgPurchaseGoogle.sharedInstance())._beginPurchase(mCurrent_sku);

        // The health check's notification object holds the server time as a string. The purchase
        // begins before that time is stored.
        storeServerTime((String) note.getObject());
    }

    /**
     * The device time is stored in whole seconds by integer division. For example, 5,999 ms
     * becomes "5".
     */
    public void notification_health_check_failed(NSNotification note)
    {
        // Start the Google purchase process. Even if the health check failed, we allow the transaction to proceed.
        ((bfgPurchaseGoogle) bfgPurchaseGoogle.sharedInstance())._beginPurchase(mCurrent_sku);

        // If the health check failed, we take the current device's time.
        storeServerTime(String.valueOf(bfgTimeManager.adjustedNowMs() / 1000L));
    }

    public void notification_reporting_event_failed(NSNotification note)
    {
        // Reporting outcomes end verification for the reported product. A notification without
        // purchase params is ignored.
        bfgPurchaseParams purchaseParams = getPurchaseParamsFromNotification(note);
        if (purchaseParams != null)
        {
            sendVerificationEndedNotification(false, purchaseParams.productId);
        }
    }

    public void notification_reporting_event_succeeded(NSNotification note)
    {
        bfgPurchaseParams purchaseParams = getPurchaseParamsFromNotification(note);
        if (purchaseParams != null)
        {
            sendVerificationEndedNotification(true, purchaseParams.productId);
        }
    }
}
