package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class bfgPurchaseAmazon
 * @bfg_ingroup com.telvator.bfglib.bfgpurchase
 *
 * @brief Singleton purchase management object for Amazon.
 *
 */

public class bfgPurchaseAmazon extends bfgPurchaseInternal{
	/**
	 * Store name returned by getAppstoreName().
	 */
	public static final String appstoreName = "Amazon";

	private bfgPurchasingObserver		mObserver		= null;
    private AmazonInventory mInventory = null;

	private Activity					mActivity		= null;

	private Hashtable<String, String>	mActivePurchases= null;
    private Set<String>                 mActiveRestores = null;

    private String mAmazonDefaultProductId = null;

	bfgPurchaseAmazon(){
		//init instance vars
		mObserver		= null;
		mActivity	    = null;
        // Keys are product ids and values are the request ids returned by
        // PurchasingService.purchase. Responses carry only the request id, so findKeyForValue maps
        // a response back to its product.
        mActivePurchases= new Hashtable<String, String>();
        // Synchronized because restore requests are added here and cleared from observer
        // callbacks, which may run on another thread.
        mActiveRestores = Collections.synchronizedSet(new HashSet<String>());
        mInventory      = new AmazonInventory();
        // The default product id is lowercased once here, so every no-argument overload works on
        // the same lowercase key as the explicit-id overloads.
        mAmazonDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        if (mAmazonDefaultProductId != null)
            mAmazonDefaultProductId = mAmazonDefaultProductId.toLowerCase(Locale.getDefault());
	}


	public void setupService(Activity activity){
		mActivity = activity;
	}

	public void cleanupService(){

	}

    /**
     * Start the Amazon service.
     *
     * @return  Always returns true for the Amazon implementation.
     */
    public boolean startUsingService(){
		// setupService must run first. Otherwise mActivity is null when the observer is built and
		// registered.
		mObserver = new bfgPurchasingObserver(mActivity);
        PurchasingService.registerListener(mActivity, mObserver);
        bfgLog.debug("bfgPurchase", "SandBox Mode is: " + PurchasingService.IS_SANDBOX_MODE);
        // This goes through the shared instance, not this object. It assumes the shared purchase
        // instance is the Amazon implementation; any other subclass makes the cast throw
        // ClassCastException.
        bfgPurchaseAmazon purchaseAmazon = (bfgPurchaseAmazon) bfgPurchase.sharedInstance();
        purchaseAmazon.onSdkAvailable();
        return true;
	}

	public void stopUsingService(){

	}
	public void resumeUsingService(){
        // Asks Amazon for the current user. The observer's reply is what sets mCurrentUserId,
        // which canStartPurchase requires.
        PurchasingService.getUserData();
	}

	public void defineConsumableSKUs(Set<String> consumables){
        // Not used in the Amazon IAP implementation
    }



    public void destroy() {
        super.destroy();
        mActivePurchases.clear();
        // After destroy both collections are null. cancelPurchase checks mActivePurchases for
        // null, but most other methods here do not and must not run after destroy.
        mActivePurchases = null;
        mActiveRestores.clear();
        mActiveRestores = null;
    }

    /**
     * Request product information for a single product from the Amazon in-app purchase service.
     * Delegates to acquireProductInformation(List<String>).
     * @param productId The product id to request information for.
     * @return If the request is processed, return true. If it is not, return false.
     */
    public boolean acquireProductInformation(String productId){
        List<String> retryProducts = new ArrayList<String>();
        retryProducts.add(productId);
        return acquireProductInformation(retryProducts);
    }

    /**
     * Request product information from the Amazon in-app purchase service. Internet connectivity is
     * checked; without a connection the products are registered for a later retry.
     * @param retryProducts The product id's to request information for.
     * @return If the request is processed, return true. If it is not, return false.
     */
	public boolean acquireProductInformation(List<String> retryProducts){
        bfgManager b = bfgManager.sharedInstance();

        // Without a connection nothing is sent. The ids are queued for a retry and false is
        // returned, so callers can tell a deferred request from a sent one.
        if (b.checkForInternetConnection(true)) {
            // A set is used so duplicate ids in the list are requested only once.
            Set<String> productIds = new HashSet<String>();
            for (String productId : retryProducts) {
                productIds.add(productId);
            }
            PurchasingService.getProductData(productIds);

        } else {
            registerForProductInfoRetry(retryProducts);
            return false;
        }

        return true;
	}

    /**
     * Fetch the product information downloaded from a previous product information request for the
     * default product id. To obtain the information of another product, use productInformation(String).
     * @return Hashtable containing product information received in the product information notification.
     */
    public Hashtable<String, Object> productInformation(){
        if (mAmazonDefaultProductId == null)
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");

        // Looks up the already lowercased default id. Product info is stored under the SKU exactly
        // as Amazon returns it, so the two must match in case.
        return (Hashtable<String, Object>) mProductInformation.get(mAmazonDefaultProductId);
    }

    /**
     * Fetch the product information downloaded from a previous product information request for a specific product.
     * @param productId The product ID to obtain the information from. This product ID must have been obtained from a
     *                  product information notification.
     * @return Hashtable containing product information received in the product information notification.
     */
    public Hashtable<String, Object> productInformation(String productId){
        return (Hashtable<String, Object>) mProductInformation.get(productId);
    }

    /**
     * Ensure the service is prepared for starting a purchase.
     * @return True if the service has obtained product information, the device as an active internet connection, and there is
     * no other active restores happening. False if the opposite is true.
     */
    public boolean canStartPurchase(){
        if (mAmazonDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
            return false;
        }

        return canStartPurchase(mAmazonDefaultProductId);
    }

    /**
     * Ensure the service is prepared for starting a purchase.
     * @return True if the service has obtained product information, the device as an active internet connection, and there is
     * no other active restores happening. False if the opposite is true.
     */
    public boolean canStartPurchase(String productId){
		//Check the state of things
		if(bfgReachability.reachabilityForInternetConnection() == 0){
			bfgLog.d("bfgPurchase", "The device is not connected to the internet.");
            return false;
		}
        else if (mCurrentUserId == null){
            bfgLog.d("bfgPurchase", "No user currently logged into the Amazon client." );
            bfgReporting.sharedInstance().logPurchaseError(17, -1, 1, "", productId);
            return false;
        }
		//See if the specified item is actively being restored
		productId = productId.toLowerCase(Locale.getDefault());
		if(mActiveRestores.contains(productId)){
			bfgLog.d("bfgPurchase", "bfgPurchase is actively restoring " + productId);
			bfgReporting.sharedInstance().logPurchaseError(1, -1, 1, "", productId);
            return false;
		}
		//See if product information is available for the product


		if(!mProductInformation.containsKey(productId)){
			bfgLog.d("bfgPurchase", "No product information for " + productId);
			bfgReporting.sharedInstance().logPurchaseError(3, -1,  1, "", productId);
            return false;
		}
        bfgLog.d("bfgPurchase", "Can purchase: " + productId);
        return true;
	}

	/**
	 * Start the purchase of an item through the proper purchase service.
	 * @return If the purchase flow is started, return true. If not, return false.
	 */
    public boolean beginPurchase(){
        if (mAmazonDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
            return false;
        }

        return beginPurchase(mAmazonDefaultProductId);
    }

	/**
	 * Start the purchase of an item through the proper purchase service.
	 * @param productId A valid product ID to begin the purchase flow for.
	 * @return If the purchase flow is started, return true. If not, return false.
	 */
	public boolean beginPurchase(String productId){
        // The check runs on the id as given, because canStartPurchase lowercases its own copy.
        if (!canStartPurchase(productId)) {
            bfgLog.d("bfgPurchase", "beginPurchase aborted: canStartPurchase returned false.");
            return false;
        }

        productId = productId.toLowerCase(Locale.getDefault());

        // This only starts verification. The store purchase itself is expected to arrive later
        // through completePurchase.
        bfgVerificationAmazon.sharedInstance().start(productId);

        return true;
	}

    /**
     * @note This is an internal function. Do not call directly.
     *
     * Post a NOTIFICATION_PURCHASE_ASKUSER notification to the notification center.
     * @param productId the product id to post the notification for
     */
	public boolean _beginPurchase(String productId){
        productId = productId.toLowerCase(Locale.getDefault());
        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productId);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        return true;
	}

    /**
     * Determine if a purchase is active on Amazon. Checks for the default SKU productId provided to the class.
     * @return If a purchase is active, return true. If not, return false.
     */
	public boolean isPurchaseActive(){
        if (mAmazonDefaultProductId == null)
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");

        return isPurchaseActive(mAmazonDefaultProductId);
	}

    /**
     * Determine if a purchase is active on Amazon.
     * @param productId A product ID to check for an active purchase for.
     * @return If a purchase is active, return true. If not, return false.
     */
    public boolean isPurchaseActive(String productId){
		// Matches keys exactly, with no lowercasing. completePurchase stores lowercase keys, so a
		// mixed-case id returns false.
		if (mActivePurchases.containsKey(productId))
			return true;
		return false;
	}

	public void finishPurchase(String productId){

	}

	/**
	 * Restore the purchase of the item specified in Settings.json.
	 */
    public void restorePurchase(){
        if (mAmazonDefaultProductId == null)
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");

        restorePurchase(mAmazonDefaultProductId);
    }

    /**
     * Restore the purchase of the item specified in productId. Delegates to
     * restorePurchase(List<String> productIds).
     */
    public void restorePurchase(String productId){
        if (productId != null) {
            List<String> productIds = new ArrayList<String>();
            productIds.add(productId);
            restorePurchase(productIds);
        }
    }

	/**
	 * Restore the purchase of the item specified in productIds.
	 */
    public void restorePurchase(List<String> productIds){
        // A null or empty list does nothing, and no updates request is sent.
        if (productIds != null && productIds.size() != 0) {
            // If the product is already being restored, perform a no-op.
            for (String productId : productIds) {
                // If any one id is already being restored, the whole call is a no-op, including
                // ids that are not yet active.
                if (mActiveRestores.contains(productId)) {
                    return;
                }
            }

            // Ids are added exactly as given, with no lowercasing. The set is emptied wholesale in
            // onPurchaseUpdatesLastBatchProcessed.
            for (String productId : productIds)
                mActiveRestores.add(productId);

            // Restores work through a purchase-updates request. Results arrive in
            // onPurchaseUpdatesTaskComplete.
            mObserver.initiatePurchaseUpdatesRequest(true);
        }
	}

	/**
	 * Post a message notifying any listener if a consumable product was successfully
	 * consumed.
     *
     * If the item is purchase-able multiple times and you wish for it to be so
     * after the user makes a purchase, you should call this method and erase
     * the consumable purchase.
     *
     * You will not be able to "restore" a particular instance of a consumable
     * product. If the user needs access to it, they must buy it again.
	 */
	public void consumePurchase(String productId){

        NSNotification notification;

        // Success is posted only when the inventory held a consumable purchase for this id and
        // erased it.
        if (mInventory != null && mInventory.eraseConsumablePurchase(productId)){
            notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", productId);
        }
        else{
            notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);
        }

        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
	}


	/**
	 * Initiate the purchase flow for the in-app product.
     *
	 */
    public void completePurchase(String productId) {
        boolean purchaseStarted = false;
        String requestId = null;

        // A null productId falls back to the default id. If both are null, this is logged and a
        // failure notification is still posted, with a null product id.
        if (productId != null || mAmazonDefaultProductId != null)
        {
            if (productId == null)
                productId = mAmazonDefaultProductId;

            productId = productId.toLowerCase(Locale.getDefault());

            //See if we are allowed to complete a purchase currently (product is available, etc.)
            if (canStartPurchase(productId)) {
                // The request id is recorded against the product, because responses are matched
                // back to it only by this value.
                requestId = PurchasingService.purchase(productId).toString();
                if (requestId != null)
                    purchaseStarted = true;
            }
        }
        else
        {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
        }

        NSNotification notification;

        if (purchaseStarted) {
            notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productId);
            // Only started purchases are tracked. Failed starts leave mActivePurchases untouched.
            mActivePurchases.put(productId, requestId);
        } else {
            bfgReporting.sharedInstance().logPurchaseError(8, -1, 4/*error type*/, "", productId);
            notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);//Post a failed notification
        }
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    public void cancelPurchase(String productId){
        if (productId != null && mActivePurchases != null && mActivePurchases.containsKey(productId))
            mActivePurchases.remove(productId);
    }

    protected String receiptToJSON(Receipt receipt) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("itemType", receipt.getProductType());
        obj.put("receiptId", receipt.getReceiptId());
        obj.put("sku", receipt.getSku());

        return obj.toString();
    }

    /**
     * Returns the current user ID that is, the identifier for the user to which the app is licensed for Amazon In-App Purchases.
     * @return The current user ID
     */
    public String getCurrentUser() {
        if(mCurrentUserId != null){
            return mCurrentUserId;
        } else {
            // Falls back to the id persisted by setCurrentUser, or "" if none was ever stored.
            // mCurrentUserId itself stays null, so canStartPurchase still fails until a user is
            // set.
            return (String)bfgSettings.get("iap_amzn_user_id", "");
        }
    }

    /**
     * Change the user ID.
     * @param userId A new user ID.
     */
    public void setCurrentUser(String userId) {
        // Clears the purchased items from previous user
        mCurrentUserId = userId;
        // Purchases from the previous user are erased on every call, even when the new id is null
        // or unchanged.
        if(mInventory != null){
            mInventory.eraseAllPurchases();
        }

        if (mCurrentUserId != null) {
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", mCurrentUserId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);

            // Persisted so getCurrentUser can return the last known user before Amazon answers in
            // a later session.
            bfgSettings.set("iap_amzn_user_id", mCurrentUserId);
            bfgSettings.write();
        }
    }

    public void setCurrentUserMarketplace(String marketplace) {
        mCurrentUserMarketplace = marketplace;
    }

    /**
     * Call when the Amazon SDK is available.
     */
    public void onSdkAvailable() {

        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        bfgLog.d("bfgPurchase", "BFG SDK - Purchase setup successful");
    }

    /**
     * Store the information containing the price, title and description of a product.
     * @param product A product for which the information is stored.
     */
    public void onProductInfoRetrieved(Product product) {
        if (product == null) {
            bfgLog.e("bfgPurchase", "Product is null, cannot add to inventory." );
            return;
        }

        Hashtable<String, Object> productInfo = new Hashtable<String, Object>();
        // The price is kept as Amazon's display string. createAmazonPurchaseFromReceipt parses it
        // back into a number.
        productInfo.put("price", product.getPrice()); // price string, as formatted for display
        productInfo.put("title", product.getTitle());
        productInfo.put("description", product.getDescription());
        // Keyed by the SKU exactly as returned by Amazon. Re-fetching a product overwrites its
        // entry.
        mProductInformation.put(product.getSku(), productInfo);

        // Inventory details are added only the first time a SKU is seen. Later fetches refresh
        // mProductInformation but not the stored SkuDetails.
        if (mInventory.hasDetails(product.getSku()) == false) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("productId", product.getSku());
                obj.put("type", product.getProductType().toString());
                obj.put("price", product.getPrice()); // price string, as formatted for display
                obj.put("title", product.getTitle());
                obj.put("description", product.getDescription());
                SkuDetails details = new SkuDetails(product.getProductType().toString(), obj.toString());

                mInventory.addSkuDetails(details);

            } catch (JSONException e) {
                bfgLog.w("bfgPurchase", "Error forming SkuDetails to store in Inventory");
            }
        }

        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    /**
     * Create an AmazonPurchase object using the receipt and provided userId.
     * @param receipt Receipt
     */
    private AmazonPurchase createAmazonPurchaseFromReceipt(Receipt receipt, String userId) {
        if (receipt == null) {
            bfgLog.e("bfgPurchase", "Receipt is null, cannot create valid receipt." );
            return null;
        }
        // Returns null until setCurrentUserMarketplace has run. Callers pass the result straight
        // to the inventory and verification.
        if(mCurrentUserMarketplace == null){
            bfgLog.e("bfgPurchase", "No marketplace set, cannot create valid receipt." );
            return null;
        }
        // If JSON building fails, the receipt text stays "" and the purchase is still created.
        String receiptInfo = "";
        try {
            receiptInfo = receiptToJSON(receipt);
        } catch (JSONException e) {
            bfgLog.e("bfgPurchase", "Exception creating JSON from receipt info." , e);
        }

        String productId = receipt.getSku();
        Hashtable<String, Object> productInformation = (Hashtable<String, Object>) mProductInformation.get(productId);
        String priceString = "";
        if (productInformation != null)
            priceString = (String) productInformation.get("price");

        // The locale combines the device language with the marketplace as country. For example,
        // "en" plus "US" gives en_US, which parses "$0.99" to 0.99 and yields currency code USD.
        Locale locale = new Locale(Locale.getDefault().getLanguage(), mCurrentUserMarketplace);
        // USD is used only for its default fraction digits, which is 2. The marketplace locale
        // supplies the actual currency symbol and code.
        Currency currency = Currency.getInstance("USD");
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale);
        numberFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());

        double priceFloat;
        try {
            // An empty or unparseable price string, such as when no product info was fetched for
            // this SKU, is logged and recorded as 0.
            priceFloat = numberFormat.parse(priceString).doubleValue();
        } catch (Exception e) {
            bfgLog.e("bfgPurchase","Exception getting double value from string price: " + priceString);
            e.printStackTrace();
            priceFloat = 0;
        }

        // Throws IllegalArgumentException if the marketplace is not a country that has a currency.
        String currencyCode = Currency.getInstance(locale).toString();

        boolean amazonDebug = PurchasingService.IS_SANDBOX_MODE;
        AmazonPurchase purchase = new AmazonPurchase(receipt.getProductType().toString(), receipt.toString(), receipt.getSku(), receipt.getReceiptId(), userId, amazonDebug, currencyCode);
        purchase.setReceipt(receiptInfo);
        purchase.setPrice(priceString);
        purchase.setCurrencyCode(currencyCode);
        purchase.setPriceDouble(priceFloat);

        return purchase;
    }

    /**
     * Method for processing response from a purchase
     * @param response response from a purchase
     */
    public void onPurchaseTaskComplete(PurchaseResponse response) {
        Receipt receipt = response.getReceipt();
        String requestId = response.getRequestId().toString();

        NSNotification notification;

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // A successful status without a receipt is ignored silently, and the active
                // purchase entry stays in place.
                if (receipt != null) {
                    AmazonPurchase purchase = createAmazonPurchaseFromReceipt(receipt, response.getUserData().getUserId());

                    if (mInventory != null) {
                        mInventory.addPurchase(purchase);
                    }

                    // This can be null if the request was not started by completePurchase.
                    // cancelPurchase tolerates a null id.
                    String productId = findKeyForValue(mActivePurchases, requestId);

                    cancelPurchase(productId);

                    bfgVerificationAmazon.sharedInstance().onPurchaseFinished(purchase);
                }

                break;
            case ALREADY_PURCHASED:
                bfgLog.e("bfgPurchase", "User already owns product." );

                String productId = findKeyForValue(mActivePurchases, requestId);

                if (productId != null) {
                    cancelPurchase(productId);

                    // An already-owned product is reported as a restore rather than a purchase, so
                    // listeners grant it through their restore path.
                    notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", productId);

                    NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                }

                break;
            case FAILED:
                bfgLog.e("bfgPurchase", "Purchase task failed" );

                productId = findKeyForValue(mActivePurchases, requestId);

                if (productId != null) {
                    cancelPurchase(productId);

                    notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
                    NSNotificationCenter.defaultCenter().postNotification(notification, 0);

                    bfgReporting.sharedInstance().logPurchaseError(5, 1, 4, "", productId);
                }
                break;
            case INVALID_SKU:
                bfgLog.e("bfgPurchase", "Invalid SKU." );

                productId = findKeyForValue(mActivePurchases, requestId);

                if (productId != null) {
                    cancelPurchase(productId);

                    bfgReporting.sharedInstance().logPurchaseError(5, 2, 4, "", productId);

                    notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
                    NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                }

                break;
            case NOT_SUPPORTED:
                bfgLog.e("bfgPurchase", "Not supported" );

                productId = findKeyForValue(mActivePurchases, requestId);

                if (productId != null) {
                    cancelPurchase(productId);

                    bfgReporting.sharedInstance().logPurchaseError(5, 4, 4, "", productId);

                    notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
                    NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                }

                break;
            default:
                bfgLog.w("bfgPurchase", "Unexpected/unsupported PurchaseResponse type" );
                break;
        }
    }

    /**
     * Linear scan that returns the first key whose value equals the given value, or null if none
     * matches. Values must be non-null, because equals is called on each stored value.
     */
    public static String findKeyForValue(Hashtable<String, String> ht, String value)
    {
        for (Iterator<String> it = ht.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (ht.get(key).equals(value)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Method for to be called by the Observer to Alert that all restore purchases
     * have been updated.
     */
    public void onPurchaseUpdatesLastBatchProcessed() {
        // Clears all pending restores at once, including ids Amazon returned no receipt for. Those
        // ids get only this completion notice and no per-item result.
        mActiveRestores.clear();

        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    /**
     * Method for processing response from a purchase updates request (used to restore purchases)
     * @param response response from a purchase updates request
     */
    public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response) {
        // The same user id is applied to every receipt in this batch.
        final String userId = response.getUserData().getUserId();

        NSNotification notification;

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                for (Receipt r : response.getReceipts()) {
                    // A revoked entitlement is posted and removed from inventory.
                    if (r.isCanceled()) {
                        // The user's entitlement was revoked
                        notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_REVOKED", r.getSku());
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0);

                        if (mInventory != null) {
                            mInventory.erasePurchase(r.getSku());
                        }

                        break;
                    }

                    // Only entitlements and subscriptions are restored. Consumables cannot be
                    // restored and are skipped.
                    switch (r.getProductType()) {
                        case ENTITLED:
                        case SUBSCRIPTION:
                            String sku = r.getSku();
                            // Matched against the SKU as Amazon reports it, so ids added to the
                            // restore set in a different case stay until the last batch clears
                            // them.
                            if (mActiveRestores.contains(sku)) {
                                mActiveRestores.remove(sku);
                            }

                            notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", sku);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0);

                            AmazonPurchase purchase = createAmazonPurchaseFromReceipt(r, userId);
                            if (mInventory != null) {
                                mInventory.addPurchase(purchase);
                            }

                            break;
                    }
                }

                break;
            case FAILED:

                // A failed request posts no product id. Pending restores stay active until a later
                // last-batch callback clears them.
                notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);

                break;
        }
    }

    /**
     * @brief Get the platform-specific support (help) URL
     *
     * @return The URL
     */
    public String getSupportURL()
    {
        // The support id comes from the app's string resources. The country-code placeholder is
        // left in the returned URL.
        return "http://www.VAR_COUNTRY_CODE.gamestudio.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile".replace("VAR_SUPPORT_ID", bfgUtils.getStringFromRes("BFGCONST_AMAZON_SUPPORT_ID"));
    }

    public boolean postCurrentInventory() {
        return true;
    }


    /**
     * Returns the live inventory object, not a snapshot. Later purchases and erasures show through
     * it.
     */
    public PublicInventory getVolatileInventory() {
        return mInventory;
    }

	@Override
	public String getAppstoreName() {
		return appstoreName;
	}

}
