/*
 * Wraps an in-app billing helper to run product lookups, purchases, consumption and restores, and
 * reports their outcomes as named notifications on the default notification center. Setup waits
 * for a store public key, either from settings or from a decrypt notification; startUsingService
 * then builds the helper, and its asynchronous setup triggers the first inventory query.
 * completePurchase launches the purchase flow, and its listener hands the result to verification
 * and refreshes inventory; consumePurchase and restorePurchase finish through the same
 * updateInventory callback. Most entry points lowercase product ids. The active-purchase and
 * active-restore sets block a second operation on an id until the first one ends.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mProductInformation and mDefaultProductId come from bfgPurchaseInternal; here the product cache
 * is keyed by lowercased SKU and holds one Hashtable per product.
 */
public class bfgPurchaseGoogle extends bfgPurchaseInternal {
    //=================================================================================================
    // In-App Billing
    //-------------------------------------------------------------------------------------------------

	// (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Request queue size handed to the IAB helper.
    static final int BFG_IAB_HELPER_REQUEST_QUEUE_SIZE = 20;
	
	/**
	 * Created lazily in startUsingService and dropped by cleanupService and destroy. Inventory,
	 * purchase and consume calls on it catch IllegalStateException, which the log text ties to
	 * another helper task already running.
	 */
	private IabHelper	mHelper;
	/**
	 * Read from settings at construction and in setupService, or replaced by
	 * notification_iab_key_decrypt; startUsingService does nothing while it is null.
	 */
	private String 		mPublicKey = null;
	/**
	 * Host activity from setupService, used to build the helper and to launch the purchase flow,
	 * so setupService must run before startUsingService.
	 */
	private Activity	mActivity = null;
    /**
     * Set only from the helper setup result; while false, canStartPurchase rejects every product.
     */
    private boolean		mServiceAvailable = false;
    /**
     * Null until a query first returns an inventory; later queries merge into this object rather
     * than replacing it.
     */
    private GoogleInventory mInventory;
    public final static String appstoreName = "Google";

    /**
     * Lowercased ids whose purchase flow has been launched but whose purchase listener has not yet
     * run.
     */
    private Set<String> mActivePurchases;
    /**
     * Lowercased ids in a pending restore query; entries are removed when that query's callback
     * runs or when the query throws.
     */
    private Set<String> mActiveRestores;

    /**
     * SKUs consumed automatically after purchase or restore. Entries are compared with lowercased
     * ids, so they match only if given in lowercase.
     */
    Set<String> mAutoConsumableSkus;
    /**
     * Persisted list of auto-consumable SKUs bought or found owned but not yet accepted by the
     * game; finishPurchase is the only method that removes entries, and the consume listener
     * reports success only for SKUs still listed.
     */
    Vector<String> mJailedSKUs;

	/**
	 * Both names route to notification_iab_key_decrypt, which treats a null notification object as
	 * failure.
	 */
	public static final String NOTIFICATION_IAB_KEY_DECRYPT_FAILED = "NOTIFICATION_IAB_KEY_DECRYPT_FAILED";
	public static final String NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED = "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED";
	
	bfgPurchaseGoogle() {
		super();
		// Observers are registered before anything else, so a key decrypt started later by
		// setupService reaches this object.
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_FAILED, null);

        mActivePurchases = Collections.synchronizedSet(new HashSet<>());
        mActiveRestores = Collections.synchronizedSet(new HashSet<>());

        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        mPublicKey = bfgSettings.getString("android_store_key", null);
        // Lowercased to match the lowercased keys of the product cache.
        if (mDefaultProductId != null)
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());

        mAutoConsumableSkus = Collections.synchronizedSet(new HashSet<>());
        mJailedSKUs = bfgSettings.getStringVector("jailed_skus", null);
        // With no stored list, an empty one is written back under the same key so later reads of
        // the setting find it.
        if (mJailedSKUs == null) {
            mJailedSKUs = new Vector<>();
            bfgSettings.set("jailed_skus", mJailedSKUs);
        }
	}

    /** Prepare object to be destroyed */
	@Override
    public void destroy() {
		// After this the active sets are null, so the object must not be used again.
		super.destroy();

        if (mActivePurchases != null) {
            mActivePurchases.clear();
            mActivePurchases = null;
        }

        if (mActiveRestores != null) {
            mActiveRestores.clear();
            mActiveRestores = null;
        }

		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}

		// Stops decrypt notifications from reaching a destroyed instance.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	@Override
	public void setupService(Activity activity) {
		mActivity = activity;
		mPublicKey = bfgSettings.getString("android_store_key", null);
		// With no stored key, billing cannot start here; the fetched key arrives later through
		// notification_iab_key_decrypt, which calls startUsingService.
		if (mPublicKey == null) {
			bfgUtils.getAndroidStoreKey(); // will result in an observer reaction to continue.
		}
	}
	
	@Override
	public void cleanupService() {
		// Only the reference is dropped; the next startUsingService builds and sets up a new
		// helper.
		mHelper = null;
	}
	
	@Override
	public boolean startUsingService() {
		// Returns true once a helper exists, not when setup has succeeded; the setup result
		// arrives later through the listener. A second call while a helper exists only returns
		// true.
		if (mActivity == null || mPublicKey == null) {
			return false;
		}
		
		boolean success = false;
		
		if (mHelper == null) {
			mHelper = new bfgIabHelper(mActivity, mPublicKey, BFG_IAB_HELPER_REQUEST_QUEUE_SIZE);
			mHelper.startSetup(
				new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        // Stored before any notification is posted, so listeners of either
                        // initialize notification see the final availability.
                        mServiceAvailable = result.isSuccess();
                        if (mServiceAvailable) {
                            // No SKU list and a null object put updateInventory in message mode,
                            // so the result is posted as initialize succeeded or failed.
                            updateInventory(null, "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                        }
                        else
                        {
                            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                        }
                    }
                }
			);

		}
		
		if (mHelper != null) {
			success = true;
		}
		
		return success;
	}
	
	@Override
	public void resumeUsingService() {
		// no-op.
	}
	
	@Override
	public void stopUsingService() {
		// no-op.
	}

    //
    // Inventory
    //

    public boolean postCurrentInventory() {
        // When offline, returns false and posts nothing.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) { return false; }

        // didPost true makes the success notification carry the queried inventory instead of a
        // caller object, and the failure notification carry null.
        updateInventory(null, "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED", "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED", null, true);
        return true;
    }

    public boolean acquireProductInformation(String productId)
    {
        // Wraps a single id in a list; the list overload does the lowercasing.
        List<String > array = new ArrayList<>();
        array.add(productId);
        return acquireProductInformation(array);
    }

    public boolean acquireProductInformation(List<String> productIds) {
        // Offline requests are registered for retry and report false; the lookup itself is not
        // queued here.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            registerForProductInfoRetry(productIds);
            return false;
        }

        ArrayList<String> idList = null;

        // A null list leaves idList null, which queries inventory without rebuilding the product
        // cache.
        if (productIds != null) {
            idList = new ArrayList<String>();
            for (String productId : productIds) {
                // Lowercased so cache keys match the lookups in productInformation and
                // canStartPurchase.
                idList.add(productId.toLowerCase(Locale.getDefault()));
            }
        }

        updateInventory(idList, "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
        return true;
    }

    @SuppressWarnings("unchecked")
    public Hashtable<String,Object> productInformation(String productId){
        // Returns a table with price, priceMicros, currency, title and description, or null for a
        // null id or an uncached product.
        Hashtable<String,Object> result = null;

        if (productId != null)
        {
        	productId = productId.toLowerCase(Locale.getDefault());
			result = (Hashtable<String,Object>) mProductInformation.get(productId);  //get product information from local cache
        }
        
        return result;
    }
    
    public Hashtable<String,Object> productInformation(){
    	// An undefined default id is logged, then falls through to productInformation(null), which
    	// returns null.
    	if (mDefaultProductId == null)
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");

        return productInformation(mDefaultProductId);
    }

    public void defineConsumableSKUs(Set<String> skuArray) {
        // Replaces the set rather than clearing it; a null argument leaves it empty. Entries are
        // copied as given, without lowercasing.
        mAutoConsumableSkus = Collections.synchronizedSet(new HashSet<String>());

        if (skuArray != null)
        {
            for (String skuString : skuArray)
                mAutoConsumableSkus.add(skuString);
        }
    }

    private void updateInventory(List<String> skuMoreInfo, final String mesgSucceeds, final String mesgFails, Object object) {
        // Same query with didPost false, so notifications carry the caller's object.
        updateInventory(skuMoreInfo, mesgSucceeds, mesgFails, object, false);
    }

    /**
     * Queries inventory asynchronously and, in the callback, merges the result into mInventory and
     * picks what to post. Restore mode runs when a SKU list and an object are both given, as
     * restorePurchase does. Message mode runs otherwise when either message name is non-null. With
     * both names null and not in restore mode, the query only refreshes quietly, which is how the
     * purchase and consume listeners call it.
     */
    private void updateInventory(List<String> skuMoreInfo, final String mesgSucceeds, final String mesgFails, final Object object, final boolean didPost) {
        try {
            mHelper.queryInventoryAsync(true, skuMoreInfo, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, GoogleInventory inventory) {
                    if (!result.isFailure()) {
                        if (inventory != null) {
                            if (null == mInventory) {
                                mInventory = inventory;  // first inventory; later results are merged into it
                            } else {                    //refresh skuDetails
                                // SKU details are only ever added to mInventory, while purchases
                                // are erased and refilled, so a consumed item drops out of the
                                // owned list but old prices stay.
                                for (String itemId : inventory.getSkuDetailsKeySet()) {
                                    SkuDetails skuDetails = inventory.getSkuDetails(itemId);
                                    mInventory.addSkuDetails(skuDetails);
                                }

                                mInventory.eraseAllPurchases();
                                for (String itemId : inventory.getAllOwnedSkus()) {
                                    GooglePurchase purchase = inventory.getPurchase(itemId);
                                    mInventory.addPurchase(purchase);
                                }
                            }
                        }

                        // The cache is rebuilt only when a SKU list was passed, and it copies
                        // every SKU in mInventory that has details, not only the requested ones.
                        // For example, after an earlier lookup of "a", a lookup of ["b"] rewrites
                        // entries for both "a" and "b".
                        if (skuMoreInfo != null) {
                            for (String skuId : mInventory.getSkuDetailsKeySet()) {
                                if (mInventory.hasDetails(skuId)) {
                                    Hashtable<String, Object> newProduct = new Hashtable<String, Object>();
                                    SkuDetails skuDetail = mInventory.getSkuDetails(skuId);
                                    newProduct.put("price", skuDetail.getPrice());
                                    newProduct.put("priceMicros", skuDetail.getPriceMicros());
                                    newProduct.put("currency", skuDetail.getCurrencyCode());
                                    newProduct.put("title", skuDetail.getTitle());
                                    newProduct.put("description", skuDetail.getDescription());

                                    mProductInformation.put(skuId, newProduct);
                                }
                            }
                        }
                    }

                    // Restore mode also requires a stored inventory, since it walks mInventory's
                    // owned SKUs.
                    if (skuMoreInfo != null && object != null && mInventory != null) {
                        //
                        // Even if there are failures to the inventory lookup, remove the restore in
                        //   process list.
                        //
                        for (String skuId : skuMoreInfo) {
                            mActiveRestores.remove(skuId);
                        }

                        // A failed query still continues with the stored inventory, so listeners
                        // may receive the failure, then per-SKU restore notifications, then
                        // completion.
                        if (result.isFailure()) {
                            NSNotification notification = NSNotification.notificationWithName(mesgFails, object);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                        }

                        //
                        // We now have the default product information.  We can find out which items
                        //   were purchased.  Process these to restore or consume.
                        //
                        for (String skuId : mInventory.getAllOwnedSkus()) {
                            if (skuMoreInfo.contains(skuId)) {   //Only process sku information from the restore list
                                //
                                // An auto consumable will not get restored, we can mark that this item was
                                //   purchased but not completed because we were expecting a consumption event
                                //   in the purchase call.
                                //
                                if (mAutoConsumableSkus.contains(skuId)) {
                                    if (!mJailedSKUs.contains(skuId)) {    //add product to failed list if not already entered from prior purchases..
                                        mJailedSKUs.add(skuId);
                                    }
                                } else {
                                    NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", skuId);
                                    NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                                }
                            }
                        }

                        //
                        // We have completed looking up inventory to restore, any autoconsume items
                        //   that were part of the purchase attempts can now be marked as consumed
                        //
                        for (String skuId : mAutoConsumableSkus) {
                            if (skuMoreInfo.contains(skuId)) {
                                consumePurchase(skuId);
                            }
                        }
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null), 0);
                    } else if (mesgSucceeds != null || mesgFails != null) {
                        // For the initialize case, a failed setup query posts
                        // NOTIFICATION_BILLING_INITIALIZE_FAILED and a good one posts the
                        // succeeded name.
                        String notificationName = result.isFailure() ? mesgFails : mesgSucceeds;
                        NSNotification notification = NSNotification.notificationWithName(notificationName, didPost ? (result.isFailure() ? null : inventory):object);
                        bfgLog.d("bfgPurchase", String.format("BFG SDK - Purchase setup %s.", result.isFailure() ? "failed" : "succeeded"));
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                    }
                }
            });
        } catch (Exception e) {
            //
            // Even if there are failures to the inventory lookup, remove the restore in
            //   process list.
            //
            if (skuMoreInfo != null && object != null) {
                // Mirrors the callback's cleanup so a restore that never started does not stay
                // marked as active.
                for (String skuId : skuMoreInfo) {
                    mActiveRestores.remove(skuId);
                }
            }

            if (e instanceof IllegalStateException) {
                bfgLog.e("bfgPurchase", "Couldn't acquire product information. Another purchase task is already running.");
            }
            else {
                bfgLog.e("bfgPurchase", "Couldn't acquire product information. Unexpected error has occurred :" + e.toString());
            }

            // Only failure can be reported here, and it is posted synchronously, before this
            // method returns.
            if (mesgFails != null) {
                NSNotification notification = NSNotification.notificationWithName(mesgFails, object);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            }
        }
    }

    public void setCurrentUser(String username) {
		mCurrentUserId = username;
	}
	
	public void setCurrentUserMarketplace(String marketPlace) {
		mCurrentUserMarketplace = marketPlace;
	}
	
	public String getSupportURL() {
		// Only the VAR_SUPPORT_ID placeholder is substituted, with the BFGCONST_GOOGLE_SUPPORT_ID
		// string resource.
		String supportURL = "http://www.telvator.VAR_COUNTRY_CODE/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";
		String googleID = bfgUtils.getStringFromRes("BFGCONST_GOOGLE_SUPPORT_ID");
		supportURL = supportURL.replace("VAR_SUPPORT_ID",googleID);
		return supportURL;
	}

	// Check if service is available.
	public boolean isServiceAvailable() {
		// True only after the helper's setup listener reported success.
		return mServiceAvailable;
	}

	@Override
	public boolean canStartPurchase() {
		boolean result = false;
		// With no default id, the error is logged and false is returned.
		if (mDefaultProductId == null)
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		else
			result = canStartPurchase(mDefaultProductId);
		return result;
	}
	
	public boolean canStartPurchase(String productId) {
		// Checks run in this order: connectivity, service availability, active purchase, active
		// restore, cached product info. Every failure except connectivity is also reported with
		// its own error code.
		if (bfgReachability.reachabilityForInternetConnection() == 0) {
			bfgLog.d("bfgPurchase", "The device is not connected to the internet.");
			return false;  //Do not queue up iap operations when there is no connectivity
		}

        if (!isServiceAvailable())
        {
        	bfgLog.d("bfgPurchase", "The device has purchase disabled.");
        	bfgReporting.sharedInstance().logPurchaseError(10, -1, 1, "", productId );
			return false;
        }

        // Lowercased only after the availability check, so that report carries the caller's
        // spelling; a null id fails here.
        productId = productId.toLowerCase(Locale.getDefault());

        // Example: "Coins" while "coins" is mid-purchase returns false.
        if (mActivePurchases.contains(productId))
        {
            bfgLog.d("bfgPurchase", "bfgPurchase is actively purchasing " + productId);
            bfgReporting.sharedInstance().logPurchaseError(2, -1, 1, "", productId );
            return false;
        }

        if (mActiveRestores.contains(productId))
		{
            bfgLog.d("bfgPurchase", "bfgPurchase is actively restoring " + productId);
            bfgReporting.sharedInstance().logPurchaseError(1, -1, 1, "", productId );
			return false;
		}

        // Product info must already be cached by acquireProductInformation or a restore, or the
        // purchase is refused.
        if (!mProductInformation.containsKey(productId))
        {
            bfgLog.d("bfgPurchase", "No product information for " + productId);
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productId );
            return false;
        }

        bfgLog.d("bfgPurchase", "Can purchase: " + productId);

        return true;
	}

    /**
     * The host must forward its activity results here; false is returned with no helper or when
     * the helper throws a RuntimeException.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // pass on the activity result to the helper for handling
        if (mHelper != null) {
        	try {
        		return mHelper.handleActivityResult(requestCode, resultCode, data);

            } catch (RuntimeException e) {
                bfgLog.e("bfgPurchase", "Got an exception trying to handle purchase results", e);
            }
        }
        
		return false;
    }

    public boolean beginPurchase() {
        // Offline returns false; otherwise the default id is used if defined.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) { return false; }
		boolean rc = false;
        if (mDefaultProductId == null)
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		else
			rc = beginPurchase(mDefaultProductId);
		return rc;
    }
    
    public boolean beginPurchase(String productId) {
        // Only hands the lowercased id to bfgVerificationGoogle and returns true; the purchase
        // flow itself is launched by completePurchase.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) { return false; }
		productId = productId.toLowerCase(Locale.getDefault());
        bfgVerificationGoogle.sharedInstance().start(productId);
        return true;
    }

    @Override
    public boolean _beginPurchase(String productId) {
        // Always returns true; the lowercased id is the notification object.
        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productId.toLowerCase(Locale.getDefault()));
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        return true;
    }

    public void completePurchase(String productId) {
        // An empty payload adds no "game" entry to the developer payload.
        completePurchase(productId, "");
    }

	public void completePurchase(String productId, String additionalDeveloperPayload) {
		productId = productId.toLowerCase(Locale.getDefault());

		// Every early failure below posts NOTIFICATION_PURCHASE_FAILED with the lowercased id.
		if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            bfgLog.e("bfgPurchase", "BfgManager returned offline status. Purchase event for " + productId + " failed.");
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            return;
        }

        // A missing product is caught here, so canStartPurchase only fails on connectivity,
        // availability or an active operation.
        if (!mProductInformation.containsKey(productId))
        {
            bfgLog.e("bfgPurchase", "Could not find product info. Purchase event for " + productId + " failed.");
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productId );
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            return;
        }

        if (!canStartPurchase(productId))
		{
            bfgLog.e("bfgPurchase", "Purchase or restore already underway, or connectivity unavailable.  Purchase event for " + productId  + " failed.");
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            return;
		}

		bfgLog.d("bfgPurchase", "Purchasing " + productId);            

		JSONObject extraData = new JSONObject();

        // Exactly 128 characters is accepted; 129 is rejected before the id is marked active.
        if (additionalDeveloperPayload != null && additionalDeveloperPayload.length() > 128)
        {
            bfgLog.e("bfgPurchase", "Additional Developer Payload too long. Must be under 128 in size");
            bfgReporting.sharedInstance().logPurchaseError(11, -1, 1, "", productId );
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            return;
        }
		
		// Marked before launch so repeated calls are refused; each exception path below removes
		// the mark, and on success the purchase listener removes it.
		mActivePurchases.add(productId);
        String payloadString = null;

        try {
            // The payload becomes {"bfg": SHA-1 hex of the device UDID followed by the id, "game":
            // extra payload}. NoSuchAlgorithmException comes from the hash.
            extraData.put("bfg", bfgUtils.sha1StringAsHex(bfgUtils.bfgUDID() + productId));
            if (additionalDeveloperPayload != null && additionalDeveloperPayload.length() > 0) {
                extraData.put("game", additionalDeveloperPayload);
            }
			payloadString = extraData.toString();

			// The listener receives the same payload string so verification can compare it with
			// the purchase's payload.
			mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, createPurchaseListener(productId, payloadString), payloadString);

		} catch (NoSuchAlgorithmException e) {
            bfgLog.e("bfgPurchase", "Could not generate developer data for purchase event. Purchase event for " + productId  + " failed.");
            mActivePurchases.remove(productId);
            bfgReporting.sharedInstance().logPurchaseError(12, -1, 1, "", productId );
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
			return;
		} catch (IllegalStateException e) {
            bfgLog.e("bfgPurchase", "Another task (purchase, inventory update, or consume sku) is still running. Purchase event for " + productId  + " failed.");
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productId );
			mActivePurchases.remove(productId);
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
			return;
		} catch (JSONException e) {
            bfgLog.e("bfgPurchase", "Error in creating developer payload. Purchase of " + productId + " failed.");
			mActivePurchases.remove(productId);
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productId);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
			return;
		}
		
        // Posted only after the flow launched without throwing, not when the purchase completes.
        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productId);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }
	
    public void cancelPurchase(String productId)
    {
        // The id is matched as given, not lowercased, so it must already be lowercase to clear a
        // mark set by completePurchase.
        if (mActivePurchases.contains(productId))
            mActivePurchases.remove(productId);
    }

	public IabHelper.OnIabPurchaseFinishedListener createPurchaseListener(final String productid, final String developerPayload) {
		return new IabHelper.OnIabPurchaseFinishedListener() {
			@SuppressWarnings("unchecked")
			public void onIabPurchaseFinished(IabResult result, GooglePurchase purchase) {
							
				bfgLog.d("bfgPurchase", "Purchase finished: " + result + ", purchase: " + purchase);
				
				// Cleared before looking at the result, so a new purchase of this id is allowed
				// whatever the outcome.
				mActivePurchases.remove(productid);
				
				if (result.isFailure()) {
					// For this response code the listener logs a warning and returns without a
					// failure notification or error report.
					if (result.getResponse() == -1008) {
                        bfgLog.w("bfgPurchase", "Unexpected or null response from purchase flow. Purchase may have failed.");
						return;
					}

                    bfgLog.e("bfgPurchase", "Purchase failed. " + result.getMessage());
                    bfgReporting.sharedInstance().logPurchaseError(4, result.getResponse(), 3, "", productid);
                    NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
                    NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                    return;
                }
                
                // Price fields come from the product cache; a product missing from it gets empty
                // strings.
                Hashtable<String, Object> hashtable = (Hashtable<String, Object>) mProductInformation.get(productid);
                String price = hashtable != null ? (String)hashtable.get("price") : "";
                String priceMicros = hashtable != null ? (String)hashtable.get("priceMicros") : "";
                String currency = hashtable != null ? (String)hashtable.get("currency") : "";

                purchase.setCurrencyCode(currency);
                purchase.setPriceMicros(priceMicros);
                purchase.setPrice(price);

                if (mAutoConsumableSkus.contains(productid)) { //automatic consume items should always be marked as incomplete until the item "succeeds"
                    if (!mJailedSKUs.contains(productid)) {     //add product to failed list if not already entered from prior purchases..
                        mJailedSKUs.add(productid);
                    }
                }


                bfgVerificationGoogle.sharedInstance().onPurchaseFinished(purchase, developerPayload); //pass on to verification for developer payload validation

                // Refreshes mInventory quietly, since all message names are null, so its purchase
                // list includes the new SKU for later consumePurchase lookups.
                updateInventory(null, null, null, purchase.getSku());
            }
        };
    }

    @Override
    public void consumePurchase(String productId)
    {
        // Requires a stored inventory; mInventory must have been filled by an earlier query.
        productId = productId.toLowerCase(Locale.getDefault());

        try {
            if (mInventory.getPurchase(productId) == null) {
                String combined = "Purchase info for " + productId + " doesn't exist. Can't consume the item.";
                // This failure carries a message string as its object, not the product id as in
                // the listener's failure.
                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", combined);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                return;
            }

            // The purchase object comes from mInventory, so the inventory must have been refreshed
            // after the purchase.
            mHelper.consumeAsync(mInventory.getPurchase(productId), createConsumeListener(productId));

        } catch (IllegalStateException e) {
            String combined = "Another task (purchase, inventory update, or consume sku) is still running. Consumption of " + productId + " failed.";
            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", combined);
            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            return;
        }
    }

    public IabHelper.OnConsumeFinishedListener createConsumeListener(final String productid) {
        return new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(GooglePurchase purchase, IabResult result) {
                // Failed consumption of an auto-consumable posts nothing at all.
                if (mAutoConsumableSkus.contains(productid)) {
                    //
                    // Autoconsumed items will consume during a purchase.  If they succeed, the
                    //  contents of the purchase will be posted until the game acks by calling
                    //  finishPurchase().
                    //
                    // Failures will never get reported to the game, and it will act as if they
                    //  never purchased in the first place.
                    //
                    if (result.isSuccess()) {
                        updateInventory(null, null, null, productid); //refresh inventory before the notifications fire

                        if(mJailedSKUs.contains(productid)) { //make sure only ownable skus are handed over for the event of purchase success without completion
                            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productid);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", purchase), 0);

                        }
                        else {
                            // Reached when the SKU is no longer jailed, for example after
                            // finishPurchase released it.
                            NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                        }
                    }
                }
                else if (result.isSuccess()) {
                    // Success for other SKUs is reported only after the refresh query: consumption
                    // succeeded or failed with the product id as object.
                    bfgSettings.set("PURCHASEKEY-" + productid, null);  //make sure stored developer payload is zapped since consumption was a success
                    updateInventory(null, "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productid);
                }
                else {
                    bfgLog.e("bfgPurchase", "Failed to consume purchase " + productid);
                    NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productid);
                    NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                }
            }
        };
    }

    @Override
	public void restorePurchase() {
		// With no default id, the error is logged and nothing is restored.
		if (mDefaultProductId == null)
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		else
			restorePurchase(mDefaultProductId);
	}
	
	public void restorePurchase(String productId)
	{
        // A null id is ignored.
        if (productId != null)
        {
            List<String> array = new ArrayList<>();
            array.add(productId);
            restorePurchase(array);
        }          
	}

	public void restorePurchase(List<String> productIds)
	{
		// All or nothing: if any id is already being restored, the whole request is dropped and
		// none is marked. Example: ["a","b"] while "b" is restoring leaves "a" unmarked and runs
		// no query.
		if (productIds != null)
		{		
            List<String> newList = new ArrayList<>();

            for (String productId : productIds) {
                String lowercasedProductId = productId.toLowerCase(Locale.getDefault());
                if (mActiveRestores.contains(lowercasedProductId)) {
                    bfgLog.e("bfgPurchase", "Ignoring restore request.  Restore list contains a SKU (" + lowercasedProductId + ") that is already being restored.");
                    return;
                }

                newList.add(lowercasedProductId);
            }

            for (String productId : newList) {
                //
                // Mark all products as restoring in progress.
                //
                mActiveRestores.add(productId);
            }

            // The same lowercased list is passed as SKU list and as object, which selects restore
            // mode; there is no success name because restore mode posts its own notifications.
            updateInventory(newList, null, "NOTIFICATION_RESTORE_FAILED", newList);
		}
	}


    // PublicInventory getVolatileInventory()
    // return the current inventory
    public PublicInventory getVolatileInventory() { return mInventory; }

	// finishPurchase(String)
	// Release the SKU from the jailed list once the game has accepted it
	public void finishPurchase(String productId) {
        // Matches the id as given, without lowercasing, while jailed entries are lowercase.
        if(mJailedSKUs.contains(productId)) {
            mJailedSKUs.remove(productId);
        }
	}
	
	public String getAppstoreName()
	{
		return appstoreName;
	}
	
	public void notification_iab_key_decrypt(NSNotification notification) {
		// The notification object is the decrypted key, or null when decryption failed.
		String newPublicKey = (String)notification.getObject();
		
		if (newPublicKey == null) {
			bfgLog.e("bfgPurchase", "Decryption of purchase key failed. Cannot start billing service.");
			NSNotification combined = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
			NSNotificationCenter.defaultCenter().postNotification(combined, 0);
			return;
		}
		
		String oldPubKey = bfgSettings.getString("android_store_key", null);
		String activeKey = oldPubKey;
		
		// Example: with no stored key and mPublicKey null, a new key "K" is adopted, saved and
		// used to start billing. If stored and current keys already match ignoring case, nothing
		// is saved and the stored key is used.
		if (mPublicKey == null || !mPublicKey.equalsIgnoreCase(oldPubKey)) {
			mPublicKey = newPublicKey;
			if (oldPubKey == null || !oldPubKey.equalsIgnoreCase(mPublicKey)) {
				bfgSettings.set("android_store_key", newPublicKey);
				activeKey = newPublicKey;
			}
		}
		
		// An empty active key skips starting; with a helper already present, startUsingService
		// does nothing.
		if (activeKey != null && !activeKey.isEmpty()) {
			startUsingService();
		}
	}


}
