package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Verification of Amazon purchases, the twin of bfgVerificationGoogle. Amazon purchases carry no
 * developer payload or signature: the client check asks for a receipt id and the SKU purchased.
 */
public class bfgVerificationAmazon extends bfgVerification
{
    private static final String TAG = "bfgVerificationAmazon";

    private static bfgVerificationAmazon sInstance = null;

    private bfgVerificationAmazon()
    {
    }

    /**
     * Synchronized, so only one instance is built and setup registers its observers once.
     */
    public static synchronized bfgVerificationAmazon sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgVerificationAmazon();
            sInstance.setup();
        }

        return sInstance;
    }

    @Override
    protected boolean client_verification(Purchase purchase, String serverPayload)
    {
        // purchase must be an AmazonPurchase; any other type fails this cast.
        AmazonPurchase amazonPurchase = (AmazonPurchase) purchase;

        // Only a null receipt id fails; an empty one passes.
        if (amazonPurchase.getReceiptId() == null)
        {
            bfgReporting.sharedInstance().logPurchaseError(16, -1, 5, amazonPurchase.getSku(), mCurrent_sku);
            bfgLog.e(TAG, "Missing receipt id.");
            return false;
        }

        // start must have set mCurrent_sku. Case is ignored: "gem_pack" matches "GEM_PACK".
        if (!mCurrent_sku.equalsIgnoreCase(amazonPurchase.getSku()))
        {
            bfgReporting.sharedInstance().logPurchaseError(6, -1, 5, amazonPurchase.getSku(), mCurrent_sku);
            bfgLog.e(TAG, "SKU mismatch.");
            return false;
        }

        return true;
    }

    public void onPurchaseFinished(AmazonPurchase purchase)
    {
        sendVerificationStartedNotification(mCurrent_sku);

        // Set before the services request, which copies the time from the purchase.
        purchase.setServerTxTime(mServer_tx_time); // Record the server transaction time in the purchase record

        boolean isVerified = client_verification(purchase, null);

        bfgLog.d(TAG, String.format("BFG SDK - Purchase succeeded: %s", purchase.getSku()));

        // In any mode other than 1 and 4, no purchase notification is posted, but the services
        // request below is still sent.
        if (mVmode == 1)
        {
            // Report the result of the client verification
            sendPurchaseNotification(isVerified, purchase.getSku());
            sendPurchaseNotificationWithReceipt(isVerified, purchase);
        }
        else if (mVmode == 4)
        {
            // VMode skipped, so we will allow this item through.
            sendPurchaseNotification(true, purchase.getSku());
            // The client check above still ran and logged any error; its result is ignored here.
            sendPurchaseNotificationWithReceipt(true, purchase);
        }

        sendSDKPurchaseServicesRequest(purchase);
    }

    @Override
    public void notification_health_check_successful(NSNotification note)
    {
        // Start the Amazon purchase process
        ((bfgPurchaseAmazon) bfgPurchase.sharedInstance())._beginPurchase(mCurrent_sku);

        storeServerTime((String) note.getObject());
    }

    @Override
    public void notification_health_check_failed(NSNotification note)
    {
        // Even if the health check failed, the transaction may proceed, with the device's time.
        ((bfgPurchaseAmazon) bfgPurchase.sharedInstance())._beginPurchase(mCurrent_sku);

        // Milliseconds to whole seconds, as text: 12,345,678 ms gives "12345".
        storeServerTime(String.valueOf(bfgTimeManager.adjustedNowMs() / 1000L));
    }
}
