package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Store-neutral purchase API; one concrete backend is installed as sInstance and all callers reach
 * it through sharedInstance.
 */
public abstract class bfgPurchase {

    protected static final String TAG = "bfgPurchase";
    /**
     * Volatile so a backend assigned on one thread is visible to readers on other threads.
     */
    protected static volatile bfgPurchase sInstance;
    public static final String kPurchaseKeyPrefix = "PURCHASEKEY-";

    // String constants for the various notifications that can be broadcast

    //this key is used to communicate which content packages have been purchased.
    public static final String BFGSETTING_FULLGAMEPURCHASE_KEY = "BFGSETTING_FULLGAMEPURCHASE_KEY";

    // This notification is sent out after a successful purchase.
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED = "NOTIFICATION_PURCHASE_SUCCEEDED";
    // This notification is sent out after a successful purchase with receipt also.
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT = "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT";
    // This notification is sent out when a purchase starts.
    public static final String NOTIFICATION_PURCHASE_STARTED = "NOTIFICATION_PURCHASE_STARTED";
    // This notification is sent out when a purchase has been consumed.
    public static final String NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED = "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED";
    // This notification is sent if a purchase fails (except for when the failure was caused by the user cancelling the purchase)
    public static final String NOTIFICATION_PURCHASE_FAILED = "NOTIFICATION_PURCHASE_FAILED";
    // This notification is sent if a purchase fails due to cancellation
    public static final String NOTIFICATION_PURCHASE_CANCELLED = "NOTIFICATION_PURCHASE_CANCELLED";
    // This notification is sent if a purchase is not allowed
    public static final String NOTIFICATION_PURCHASE_NOTALLOWED = "NOTIFICATION_PURCHASE_NOTALLOWED";
    public static final String NOTIFICATION_PURCHASE_ASKUSER = "NOTIFICATION_PURCHASE_ASKUSER";
    // This notification is sent back to the notification observers of a product information request.
    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
    public static final String NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED = "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED";
    public static final String NOTIFICATION_BILLING_INITIALIZE_FAILED = "NOTIFICATION_BILLING_INITIALIZE_FAILED";
    public static final String NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED = "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED";
    public static final String NOTIFICATION_POST_CURRENT_INVENTORY_FAILED = "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED";
    public static final String NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED = "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED";
    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED";
    public static final String NOTIFICATION_PURCHASE_REVOKED = "NOTIFICATION_PURCHASE_REVOKED";
    public static final String NOTIFICATION_RESTORE_SUCCEEDED = "NOTIFICATION_RESTORE_SUCCEEDED";
    public static final String NOTIFICATION_RESTORE_FAILED = "NOTIFICATION_RESTORE_FAILED";
    public static final String NOTIFICATION_RESTORE_COMPLETED = "NOTIFICATION_RESTORE_COMPLETED";
    public static final String NOTIFICATION_PURCHASE_CONSUMPTION_FAILED = "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED";

    /**
     * This method should be used when you want to obtain a reference to the shared bfgPurchase
     * object.
     *
     * @return The shared bfgPurchase object.
     */
    public static bfgPurchase sharedInstance() throws IllegalStateException {
        if (sInstance == null) {
            bfgLog.wtf(TAG, "Attempt to use bfgPurchase before initializing bfgManager!");
            throw new IllegalStateException("bfgManager not initialized!  You must call  " +
                    "bfgManager.initializeWithActivity(Activity, Bundle) before using bfgPurchase");
        }
        return sInstance;
    }

    // The different stores that we support
    public enum bfgStoreType {google, amazon, debug}

    /**
     * This method returns the name of the back end purchase store in use.
     */
    public abstract String getAppstoreName();

    /**
     * Call setupService() from onCreate() of the Activity containing the in-app billing interface.
     */
    public abstract void setupService(Activity activity);


    /**
     * Call resumeUsingService() when the service should be used again.
     */
    public abstract void resumeUsingService();

    public abstract void stopUsingService();

    /**
     * Call startUsingService() in the PlayFoundationAndroidActivity onResume
     */
    public abstract boolean startUsingService();

    /**
     * Call cleanupService() in the Activity that you called setupService() in onDestroy.
     */
    public abstract void cleanupService();

    public abstract void completePurchase(String sku);

    /**
     * Backends that get results through onActivityResult override this; the default returns false
     * so the caller handles the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false; // not handled
    }

    public abstract boolean canStartPurchase();

    public abstract boolean canStartPurchase(String SKU);


    public abstract void setCurrentUser(String userId);

    public abstract String getCurrentUser();

    public abstract void setCurrentUserMarketplace(String userMarketplace);

    /**
     * @return A reference to an instance of the PublicInventory that is used to track
     * in-app purchases volatile storage
     */
    public abstract PublicInventory getVolatileInventory();

    /**
     * The backend uses this set to tell consumable SKUs apart from permanent ones; define it
     * before purchases that depend on consumption.
     */
    public abstract void defineConsumableSKUs(Set<String> skuSet);

    public abstract void consumePurchase(String sku);

    public abstract void restorePurchase();
    public abstract void restorePurchase(String sku);
    public abstract void restorePurchase(List<String> sku);

    public abstract void finishPurchase(String sku);

    /**
     * Runs the proper purchase function defined in the backend.
     */
    public abstract boolean beginPurchase();
    /**
     * Returns whether the purchase flow could be started, not whether the purchase succeeded; the
     * outcome arrives later through the purchase notifications.
     */
    public abstract boolean beginPurchase(String sku);

    /**
     * Results arrive asynchronously through NOTIFICATION_PURCHASE_PRODUCTINFORMATION or its
     * failure notification; productInformation returns the cached data.
     */
    public abstract boolean acquireProductInformation();
    public abstract boolean acquireProductInformation(String sku);
    public abstract boolean acquireProductInformation(List<String> sku);

    public abstract boolean postCurrentInventory();
    public abstract Hashtable<String,Object> productInformation();
    public abstract Hashtable<String,Object> productInformation(String sku);

}
