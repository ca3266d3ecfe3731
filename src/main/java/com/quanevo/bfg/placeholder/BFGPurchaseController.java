/*
 * Wraps the bfg purchase service as a lazy singleton and keeps per-SKU owned counts in the parent
 * activity's preferences. setupService must run before anything else, because it builds the
 * prefixed SKU lists and the preferences handles that the counters and notification handlers share
 * through static fields. Billing initialization leads to a product information request, which
 * leads to restore requests. When the restore completes and the first non-consumable SKU was
 * reported restored, the item is unlocked by pushing message 1000 to the game. Purchases started
 * by buy or by a promotion notification increment the count and push the same message on success;
 * on failure they show a dialog only when the user started them. The lifecycle methods forward
 * directly to the purchase service.
 */
package com.quanevo.bfg.placeholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgpurchase.AmazonPurchase;
import com.telvator.bfglib.bfgpurchase.GooglePurchase;
import com.telvator.bfglib.bfgpurchase.Purchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class BFGPurchaseController {
    /**
     * Created on first getInstance call; its constructor registers all notification observers, so
     * a second instance would receive every notification twice.
     */
    private static BFGPurchaseController instance;

    private static final String TAG = "BFGPurchaseController";

    //For Google and Amazon Purchases
    private static List<String> _skus;
    /**
     * Filled by setupService with prefixed ids; its first entry is treated as the buy-wall SKU by
     * getBuyWallSku and the restore handlers.
     */
    public static List<String> _nonconsumable_skus;
    /**
     * Package name plus a dot, computed once in the static initializer below.
     */
    public static String _sku_prefix;
    /**
     * Set by buy and by the promotion handler, and cleared on purchase success or failure; it
     * decides whether a failure shows the dialog.
     */
    private static boolean _user_triggered_purchase;

    /**
     * Stores how many of this item you have.
     */
    private static SharedPreferences _shared_preferences;
    /**
     * Obtained once in initializeInventory and reused for every commit.
     */
    private static SharedPreferences.Editor _preferences_editor;
    /**
     * Reset before each restore request and on user id success, set when a restore reports the
     * buy-wall SKU, and read when the restore completes.
     */
    private static boolean _buy_wall_sku_restored;

    // Customize _sku_prefix.
    static {
        // Runs on first use of the class, so the purchase service and the manager's base context
        // must already be available. For the Google store the package name keeps its case;
        // otherwise it is lowercased, so com.Example.Game becomes "com.example.game.".
        if (BFGPurchaseController.getStoreName().equalsIgnoreCase("Google")) {
            _sku_prefix = bfgManager.getBaseContext().getPackageName() + ".";
        } else {
            _sku_prefix = bfgManager.getBaseContext().getPackageName().toLowerCase(Locale.getDefault()) + ".";
        }
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances that both register
     * observers.
     */
    public static synchronized BFGPurchaseController getInstance() {
        if (null == instance) {
            instance = new BFGPurchaseController();
        }

        return instance;
    }

    public static String getStoreName() {
        return bfgPurchase.sharedInstance().getAppstoreName();
    }

    private BFGPurchaseController() {

        // Each string names a public method of this class that takes an NSNotification; a renamed
        // method silently stops receiving its notification.
        NSNotificationCenter.defaultCenter().addObserver (this,
                "notification_billing_init_succeeded",
                "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED",
                null);

         NSNotificationCenter.defaultCenter().addObserver (this,
                 "notification_productinformation",
                 "NOTIFICATION_PURCHASE_PRODUCTINFORMATION",
                 null);


        NSNotificationCenter.defaultCenter().addObserver (this,
                "notification_askuser",
                "NOTIFICATION_PURCHASE_ASKUSER",
                null);

        NSNotificationCenter.defaultCenter().addObserver (this,
                "notification_purchase_succeeded",
                "NOTIFICATION_PURCHASE_SUCCEEDED",
                null);

        NSNotificationCenter.defaultCenter().addObserver (this,
                "notification_purchase_succeeded_with_receipt",
                "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT",
                null);

        NSNotificationCenter.defaultCenter().addObserver (this,
                "notification_purchase_failed",
                "NOTIFICATION_PURCHASE_FAILED",
                null);
        NSNotificationCenter.defaultCenter().addObserver (this,
                "notification_restore_succeeded",
                "NOTIFICATION_RESTORE_SUCCEEDED",
                null);
        NSNotificationCenter.defaultCenter().addObserver (this,
                "notification_restore_failed",
                "NOTIFICATION_RESTORE_FAILED",
                null);
        NSNotificationCenter.defaultCenter().addObserver (this,
                "notification_restore_completed",
                "NOTIFICATION_RESTORE_COMPLETED",
                null);
        NSNotificationCenter.defaultCenter().addObserver (this,
                "notification_application_resumed",
                "bfg_app_resume",
                null);
        //Play Haven related notification
        NSNotificationCenter.defaultCenter().addObserver(this,
                "notification_playhaven_virtual_good_promotion",
                "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);

        NSNotificationCenter.defaultCenter().addObserver (this,
                "notification_get_user_id_succeeded",
                "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED",
                null);
    }

    /**
     * Needs _nonconsumable_skus already built, so setupService calls it only after prefixing. Mode
     * 0 is private preferences of the parent activity.
     */
    private void initializeInventory() {
        _skus = new ArrayList<String>();
        _skus.addAll(_nonconsumable_skus);

        // **** IMPORTANT: note we use the activity to get a SharedPreference object, meaning that if we
        // do not get the same activity, we will not get the same preferences object (the saved
        // inventory)
        _shared_preferences = bfgManager.getParentViewController().getPreferences(0);
        _preferences_editor = _shared_preferences.edit();
    }

    public void incrementInventoryCount(String sku) {
        // Use a lowercase sku here to keep consistent.
        sku = sku.toLowerCase(Locale.getDefault());

        // A missing key reads as 0, so the first purchase stores 1.
        int inventoryCount = _shared_preferences.getInt(sku, 0);

        inventoryCount++;
        _preferences_editor.putInt(sku, inventoryCount);
        // commit writes synchronously before returning.
        _preferences_editor.commit();
    }

    public String getBuyWallSku() {
        // With no non-consumables configured the buy-wall SKU is the empty string.
        if ( _nonconsumable_skus.size() == 0 )
            return "";

        return _nonconsumable_skus.get(0);
    }

    /**
     * Note: Sometimes not available right away (when offline just after starting app)
     * @param productid
     * @return Hashtable of product information
     */
    public final Hashtable<String, Object> getProductInfo(String productid) {
        return bfgPurchase.sharedInstance().productInformation(productid);
    }

    public int getPurchasedCount(String sku) {
        // Use a lowercase sku here to keep consistent.
        sku = sku.toLowerCase(Locale.getDefault());

        // Internally setting value to zero if it is not set.
        int inventoryCount = _shared_preferences.getInt(sku, 0);

        return inventoryCount;
    }

    public void buy(final String productid) {
        // The flag is set before posting, so a failure notification that arrives later still
        // counts as user triggered.
        _user_triggered_purchase = true;
        Activity handler = bfgManager.getParentViewController();
        handler.runOnUiThread(new Runnable() {
            public void run() {
                // When the service refuses to start the purchase, the failure dialog is shown
                // directly instead of waiting for a failure notification.
                if (!bfgPurchase.sharedInstance().beginPurchase(productid)) {
                    purchaseFailedDialog();
                }
            }
        });
    }

    // Show a dialog informing the user that a purchase has failed.
    private void purchaseFailedDialog() {
        // Built on the current parent activity, so it appears over whichever activity the manager
        // last received.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                bfgManager.getParentViewController());
        alertDialogBuilder.setMessage("Sorry. Something went wrong with your purchase. Please try again later.")
                .setTitle("Purchase Failed");

        // OK button listener
        alertDialogBuilder.setPositiveButton(bfgUtils.getStringFromRes("ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    public final void setupService(List<String> skus) {
        // The service is bound to the parent activity before any SKU is built, so the manager must
        // already have one.
        bfgPurchase.sharedInstance().setupService(bfgManager.getParentViewController());

        _nonconsumable_skus = new ArrayList<String>();
        for ( String sku : skus ) {
            // Each bare SKU gets the prefix, so "ceunlock" becomes "<package>.ceunlock".
            _nonconsumable_skus.add(_sku_prefix + sku);
        }

        initializeInventory();

        // Offline: unlock from the saved inventory
        if(!BFGGameBridge.checkForInternetConnection() && !_nonconsumable_skus.isEmpty()){
            if(_shared_preferences.getInt(_nonconsumable_skus.get(0), 0) > 0) {
                App.getApp().getGameActivity().m_GameNativeMsgProcessor.pushMessage(1000);
            }
        }
    }

    public final void startUsingService() {
        bfgPurchase.sharedInstance().startUsingService();
    }

    public final void resumeUsingService() {
        bfgPurchase.sharedInstance().resumeUsingService();
    }

    public final void stopUsingService() {
        bfgPurchase.sharedInstance().stopUsingService();
    }

    public final void cleanupService() {
        bfgPurchase.sharedInstance().cleanupService();
    }

    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        bfgPurchase.sharedInstance().handleActivityResult (requestCode, resultCode, data);
    }

    public final boolean updateProductInfo() {
        // The request is only posted to the UI thread, so this returns true whatever happens; the
        // data arrives later through the product information notification.
        boolean ret = true;

		Activity handler = bfgManager.getParentViewController();
		handler.runOnUiThread(new Runnable() {
			public void run() {
				bfgPurchase.sharedInstance().acquireProductInformation(_skus);
			}
		});

        return ret;
    }


    public void notification_playhaven_virtual_good_promotion(final NSNotification notification) {
        // The notification object must be a Hashtable holding purchaseProductID; otherwise the
        // cast or the toString call throws.
        String pID = ((Hashtable<String, Object>)notification.getObject()).get("purchaseProductID").toString();
        Log.d(TAG, "Notification Start Purchase from Playhaven: called; purchase productID: " + pID);
		final String productID = pID; 
		Activity handler = bfgManager.getParentViewController();
		handler.runOnUiThread(new Runnable() {
			public void run() {
				bfgPurchase.sharedInstance().acquireProductInformation(productID);
				bfgPurchase.sharedInstance().beginPurchase(productID);
			}
		});
		// Added so later product information and restore requests include the promoted id; this
		// runs on the posting thread, not inside the runnable.
		_skus.add(pID);
        _user_triggered_purchase = true;

    }

    public void notification_billing_init_succeeded(NSNotification noti) {
        // Product information is requested as soon as billing reports it is ready.
        updateProductInfo();
    }

    // Product information is available: restore purchased items
    public void notification_productinformation(NSNotification noti) {
        // The game bridge is told first, then restore requests go out. The flag is reset before
        // each request so only a report from this restore can set it.
        BFGGameBridge.productInformationAvailable();
        if(_nonconsumable_skus.size() != 0) {
            _buy_wall_sku_restored = false;
            bfgPurchase.sharedInstance().restorePurchase(_nonconsumable_skus);
        }

        _buy_wall_sku_restored = false;
        bfgPurchase.sharedInstance().restorePurchase(_skus);
    }

    public void notification_application_resumed(NSNotification noti) {
        bfgPurchase.sharedInstance().resumeUsingService();
    }

    public void notification_restore_succeeded(NSNotification noti) {
        Log.d(TAG, "Notification SUCCEEDED TEST;");
        if ( _nonconsumable_skus.size() == 0 )
            return;
        // The object is the restored SKU, compared case-insensitively with the buy-wall SKU.
        String sku = (String) noti.getObject();
        if ( sku != null )
        {
            if ( sku.equalsIgnoreCase(getBuyWallSku()))
            {
                _buy_wall_sku_restored = true;
            }
        }
    }

    public void notification_restore_failed(NSNotification noti) {
        Log.d(TAG, "Notification RESTORE_FAILED called;");
    }

    public void notification_restore_completed(NSNotification noti) {
        if ( _nonconsumable_skus.size() == 0 )
            return;
        Log.d(TAG, "Restore complited.");
        for ( String sku: _nonconsumable_skus) {
            Log.d(TAG, "SKU name:" + sku);
        }
        if ( _buy_wall_sku_restored )
        {
            // The count is raised only from 0, so a stored count of 2 stays 2 while 0 becomes 1;
            // the unlock message is sent either way.
            if ( getPurchasedCount(getBuyWallSku()) == 0 )
                incrementInventoryCount(getBuyWallSku());
            App.getApp().getGameActivity().m_GameNativeMsgProcessor.pushMessage(1000);
        }
    }

    public void notification_purchase_succeeded(final NSNotification noti) {
        Log.d(TAG, "Purchase Succeeded.");
        // The object is the purchased SKU; the count is stored under its lowercased form, matching
        // getPurchasedCount.
        String sku = (String) noti.getObject();

        _user_triggered_purchase = false;
        incrementInventoryCount(sku);
        /* Acknowledge to the bfg purchase manager that the purchase was received.
 		*/
        bfgPurchase.sharedInstance().finishPurchase(sku);
        App.getApp().getGameActivity().m_GameNativeMsgProcessor.pushMessage(1000);
    }

    public void notification_purchase_succeeded_with_receipt(final NSNotification noti) {
        Log.d(TAG, "PurchaseWithReceipt Succeeded.");

        // Try to cast the Purchase to the base class
        Purchase purchase = (Purchase) noti.getObject();
        String receipt = purchase.getReceipt();
        String sku = purchase.getSku();

        // Try private value: Developer Payload for Google, Reciept ID for Amazon
        if (getStoreName().equals("Google")) {
            GooglePurchase google_purchase = (GooglePurchase)noti.getObject();
            String developer_payload = google_purchase.getDeveloperPayload();
        } else if (getStoreName().equals("Amazon")) {
            AmazonPurchase amazon_purchase = (AmazonPurchase) noti.getObject();
            String receipt_id = amazon_purchase.getReceiptId();
        } else {
            throw new IllegalArgumentException("Unsupported store found");
        }
    }

    public void notification_purchase_failed(final NSNotification noti) {
        String sku = (String) noti.getObject();
        // A null SKU leaves the flag unchanged, so a later failure can still show the dialog.
        if ( sku != null )
        {
            Log.e(TAG, "Purchase Failed. product id: " + sku);
            if ( _user_triggered_purchase )
                purchaseFailedDialog();
            _user_triggered_purchase = false;
        }
    }

    public void notification_askuser(final NSNotification noti) {
        Activity handler = bfgManager.getParentViewController();
        handler.runOnUiThread(new Runnable() {
            public void run() {
                // The notification object is passed as the product id, and the purchase is
                // completed on the UI thread.
                bfgPurchase.sharedInstance().completePurchase((String) noti.getObject());
            }
        });
    }

    public void notification_get_user_id_succeeded(final NSNotification noti) {
        // Clears any restore result recorded before the user id was confirmed.
        _buy_wall_sku_restored = false;
    }

    public final void consumeAllPurchases() {
    }
}
