package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgMTSWrapperParams;
import com.telvator.bfglib.bfgreporting.bfgPurchaseParams;
import com.telvator.bfglib.bfgreporting.bfgReportableEvent;
import com.telvator.bfglib.bfgreporting.bfgReporting;

/**
 * Purchase verification shared by the stores: the client-side check of a finished purchase, the
 * purchase notifications to the game, and the purchase event whose answer from the purchase
 * services ends the verification (NOTIFICATION_VERIFICATION_SUCCEEDED or _FAILED, with the SKU).
 */
public abstract class bfgVerification
{
    public static final String NOTIFICATION_VERIFICATION_STARTED = "NOTIFICATION_VERIFICATION_STARTED";
    public static final String NOTIFICATION_VERIFICATION_SUCCEEDED = "NOTIFICATION_VERIFICATION_SUCCEEDED";
    public static final String NOTIFICATION_VERIFICATION_FAILED = "NOTIFICATION_VERIFICATION_FAILED";

    /** The SKU being purchased, as given to start. */
    protected String mCurrent_sku;
    /** Server time (seconds since the epoch, as text) of the last health check. */
    protected String mServer_tx_time;
    /** Verification mode: 1 = the client check decides the purchase outcome, 4 = skipped. */
    protected int mVmode;

    /**
     * Observes the health check answers, which begin the store purchase, and the reporting
     * outcomes of purchase events, which end the verification; reads the verification mode.
     */
    protected void setup()
    {
        // Each string is the name of a public handler method of this class and must change with
        // it.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_successful", "NOTIFICATION_HEALTH_CHECK_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_health_check_failed", "NOTIFICATION_HEALTH_CHECK_FAILED", null);
        // These outcomes arrive for every reported event; the handlers pick out purchase events.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_failed", "reporting_event_failed", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reporting_event_succeeded", "reporting_event_succeeded", null);
        // Read once, at setup; a later change of the setting is not seen until setVMode runs
        // again.
        setVMode();
    }

    /**
     * serverPayload may be null; the Amazon check is always given null.
     */
    protected abstract boolean client_verification(Purchase purchase, String serverPayload);

    /** Begins the store purchase of mCurrent_sku and keeps the server time the check answered. */
    public abstract void notification_health_check_successful(NSNotification note);

    /** Begins the store purchase of mCurrent_sku all the same, with the device's time. */
    public abstract void notification_health_check_failed(NSNotification note);

    public void start(String sku)
    {
        // Set before the request, since both health check handlers begin the purchase of
        // mCurrent_sku. A second start before the answer replaces it.
        mCurrent_sku = sku;

        // Issue a health check request to the server before kicking off the purchase
        bfgPurchaseHealthCheck.sharedInstance().sendHealthCheckRequest();
    }

    /** Reads the verification mode from the setting "vmode"; without it the check is enforced. */
    protected void setVMode()
    {
        mVmode = bfgSettings.getInteger(bfgSettings.BFG_SETTING_VMODE, 1);
    }

    protected void storeServerTime(String serverTime)
    {
        mServer_tx_time = serverTime;
    }

    protected void sendVerificationStartedNotification(String sku)
    {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_VERIFICATION_STARTED, sku), 0);
    }

    protected void sendVerificationEndedNotification(boolean verified, String sku)
    {
        // The SKU travels as the notification's object.
        String name = verified ? NOTIFICATION_VERIFICATION_SUCCEEDED : NOTIFICATION_VERIFICATION_FAILED;
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, sku), 0);
    }

    protected void sendPurchaseNotification(boolean succeeded, String sku)
    {
        String name = succeeded ? bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED : bfgPurchase.NOTIFICATION_PURCHASE_FAILED;
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, sku), 0);
    }

    /** Hands the purchase itself to the game; there is nothing to hand over for a failed one. */
    protected void sendPurchaseNotificationWithReceipt(boolean succeeded, Purchase purchase)
    {
        // A failed purchase posts nothing here, only through sendPurchaseNotification.
        if (succeeded)
        {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT, purchase), 0);
        }
    }

    /**
     * Reports the purchase to the purchase services (MTS) for the server-side check of its
     * receipt. The reporting outcome arrives as reporting_event_succeeded or _failed.
     */
    protected void sendSDKPurchaseServicesRequest(Purchase purchase)
    {
        bfgPurchaseParams eventData = new bfgPurchaseParams();
        eventData.productId = purchase.getSku();
        eventData.orderId = purchase.getOrderId();
        eventData.receipt = purchase.getReceipt();
        eventData.price = purchase.getPrice();
        eventData.currencyCode = purchase.getCurrencyCode();
        eventData.playSessionId = purchase.getPlaySessionId();
        // In the Amazon flow this is set on the purchase from the health check time before this
        // call.
        eventData.serverTxTime = purchase.getServerTxTime();

        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        // Defaults are filled first, so the assignments below win over them.
        params.populateWithDefaultValues();
        params.eventType = "purchase";
        params.data = eventData;
        bfgReporting.sharedInstance().sendEventImmediately(params, bfgReporting.urlForEndpoint("/reporting", "/purchase/v1/"), true);
    }

    /** @return the purchase event a reporting notification is about, or null for other events. */
    protected bfgPurchaseParams getPurchaseParamsFromNotification(NSNotification note)
    {
        // The note's object must be a bfgReportableEvent; any other object fails this cast.
        bfgReportableEvent event = (bfgReportableEvent) note.getObject();
        // Only purchase events carry bfgPurchaseParams; for other events the callers do nothing.
        if (event.getParams().data instanceof bfgPurchaseParams)
        {
            return (bfgPurchaseParams) event.getParams().data;
        }
        return null;
    }

    public void notification_reporting_event_failed(NSNotification note)
    {
        bfgPurchaseParams purchaseParams = getPurchaseParamsFromNotification(note);
        if (purchaseParams != null)
        {
            // The SKU comes from the reported event, not mCurrent_sku, so it names the reported
            // purchase even when another has started since.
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
