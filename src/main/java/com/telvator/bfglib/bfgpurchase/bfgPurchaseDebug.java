/*
 * Simulates an app store billing backend for testing, driven by the bfgDebugStore singleton. Each
 * operation first asks that store whether it should simulate a failure. It then reports its
 * outcome by posting a named notification on the default NSNotificationCenter, instead of through
 * its return value. acquireProductInformation fills the inherited mProductInformation table, and
 * canStartPurchase, completePurchase and productInformation all read that table, so a SKU must be
 * acquired before it can be bought. The no-argument overloads forward to mDefaultProductId. SKUs
 * passed to defineConsumableSKUs are consumed in the store straight after completePurchase.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgDebugStore;
import com.telvator.bfglib.bfgDebugStoreProductInfo;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class bfgPurchaseDebug extends bfgPurchaseInternal
{
	/**
	 * SKUs that completePurchase consumes right after buying them. defineConsumableSKUs replaces
	 * the whole set, and the synchronized wrapper guards each single add or contains call.
	 */
	private Set<String> mConsumableSKUs = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Returned by getAppstoreName. The health check lowercases it, so its URL path segment becomes
	 * "debug".
	 */
	public static final String debugStoreName = "Debug";

	@Override
	public String getAppstoreName()
	{
		return debugStoreName;
	}

	@Override
	public void setupService(Activity activity)
	{
		bfgLog.d("bfgPurchase", "setupService called");
	}

	@Override
	public boolean startUsingService()
	{
		bfgLog.d("bfgPurchase", "startUsingService called");
		// Either way the method returns true, so callers learn the result only from the FAILED or
		// SUCCEEDED notification.
		boolean should_simulate_init_fails = bfgDebugStore.sharedInstance().get_billing_init_fails();
		if (should_simulate_init_fails)
		{
			bfgLog.d("bfgPurchase", "startUsingService posting NOTIFICATION_BILLING_INITIALIZE_FAILED: Simulation requested failure.");
		}
		else
		{
			bfgLog.d("bfgPurchase", "startUsingService posting NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED.");
		}
		
		NSNotification note = NSNotification.notificationWithName(should_simulate_init_fails? "NOTIFICATION_BILLING_INITIALIZE_FAILED" : "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().postNotification(note, 0);
		return true;
	}

	@Override
	public void resumeUsingService()
	{
		bfgLog.d("bfgPurchase", "resumeUsingService called");
	}

	@Override
	public boolean canStartPurchase()
	{
		// With no default SKU configured, the method fails without consulting the debug store at
		// all.
		if (mDefaultProductId == null)
		{
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
			return false;
		}
		else
		{
			return canStartPurchase(mDefaultProductId);
		}
	}

	@Override
	public boolean canStartPurchase(String productId)
	{
		// A SKU is known only after acquireProductInformation has stored it, so every SKU fails
		// here before acquisition.
		if (!mProductInformation.containsKey(productId))
		{
			bfgLog.d("bfgPurchase", "canStartPurchase failed: No product information for "+productId);
			return false;
		}
		
		// The simulation flag is checked only for known SKUs, so an unknown SKU always logs the
		// missing-information reason.
		if (bfgDebugStore.sharedInstance().get_can_start_purchase_fails())
		{
			bfgLog.d("bfgPurchase", "canStartPurchase failed: Simulation requested failure.");
			return false;
		}
			
		bfgLog.d("bfgPurchase", "canStartPurchase succeeded: can purchase: "+productId);
		return true;
	}

	@Override
	public boolean beginPurchase()
	{
		if (mDefaultProductId == null)
		{
			bfgLog.e("bfgPurchase", "beginPurchase() aborting: iap_default_product_id not defined in bfg_first_launch_settings.json");
			return false;
		}
		else
		{
			return beginPurchase(mDefaultProductId);
		}
	}

	@Override
	public boolean beginPurchase(String productId)
	{
		// Nothing is bought here, and canStartPurchase is not checked. The method only posts
		// ASKUSER or FAILED with the SKU, and the store changes only in completePurchase.
		boolean should_simulate_purchase_fails = bfgDebugStore.sharedInstance().get_begin_purchase_fails();
		
		NSNotification note = NSNotification.notificationWithName(should_simulate_purchase_fails ? "NOTIFICATION_PURCHASE_FAILED" : "NOTIFICATION_PURCHASE_ASKUSER", productId);
		if (should_simulate_purchase_fails)
		{
			bfgLog.d("bfgPurchase", "beginPurchase failed: Simulation requested failure. NOTIFICATION_PURCHASE_FAILED posted.");
		}
		else
		{
			bfgLog.d("bfgPurchase", "beginPurchase succeeded: NOTIFICATION_PURCHASE_ASKUSER posted.");
		}
		NSNotificationCenter.defaultCenter().postNotification(note, 0);		
		return true;
	}

	@Override
	public void completePurchase(String productId)
	{
		// Failure is the default outcome. Only a true result from do_purchase changes it to
		// SUCCEEDED.
		String noteToPost = "NOTIFICATION_PURCHASE_FAILED";

		if (!mProductInformation.containsKey(productId)) {
			bfgLog.e("bfgPurchase", "Could not find product info. Purchase event for "+productId+" failed.");
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(noteToPost, productId), 0);
			return;
		}
		// canStartPurchase also applies the can_start_purchase_fails flag, so that flag blocks
		// completion as well as starting.
		if (!canStartPurchase(productId)) {
			bfgLog.e("bfgPurchase", "canStartPurchase failed in completePurchase.  Purchase event for "+productId+" failed.");
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(noteToPost, productId), 0);
			return;
		}
		
		// The checks run in order: missing information, then the can-start flag, then this flag.
		// Each early exit posts FAILED with the SKU before STARTED is posted, so listeners never
		// see STARTED for these cases.
		boolean should_simulate_purchase_fails = bfgDebugStore.sharedInstance().get_complete_purchase_fails();
		
		if (should_simulate_purchase_fails) {
			bfgLog.d("bfgPurchase", "completePurchase failed: Simulation requested failure.");
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(noteToPost, productId), 0);
			return;
		}

		bfgLog.d("bfgPurchase", "Purchasing " + productId);

		// STARTED is posted before the store is changed, so listeners see STARTED followed by
		// exactly one SUCCEEDED or FAILED.
		NSNotification setPriceNote = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productId);
		NSNotificationCenter.defaultCenter().postNotification(setPriceNote, 0);

		if (bfgDebugStore.sharedInstance().do_purchase(productId)) {
			noteToPost = "NOTIFICATION_PURCHASE_SUCCEEDED";
		}

		// The consume runs whether or not do_purchase succeeded. It does not change which
		// notification is posted.
		if (mConsumableSKUs.contains(productId)) {
			bfgDebugStore.sharedInstance().do_consume(productId);
		}

		NSNotification note = NSNotification.notificationWithName(noteToPost, productId);
		bfgLog.d("bfgPurchase", "bfgPurchaseDebug.completePurchase posting " + note.getName());
		NSNotificationCenter.defaultCenter().postNotification(note, 0);		
	}


	@Override
	public void restorePurchase()
	{
		// Unlike the purchase paths, a missing default here only logs and posts no notification.
		if (mDefaultProductId == null)
		{
			bfgLog.e("bfgPurchase", "restorePurchase() aborting: iap_default_product_id not defined in bfg_first_launch_settings.json");
		}
		else
		{
			restorePurchase(mDefaultProductId);
		}
	}
	
	@Override
	public void restorePurchase(String productId)
	{
		// A null SKU posts nothing, not even RESTORE_COMPLETED.
		if (productId == null) {
			bfgLog.d("bfgPurchase", "restorePurchase aborting: null productid argument");
		} else {
				List<String> skus_to_check = new ArrayList<String>();
				skus_to_check.add(productId);
								
				restorePurchase(skus_to_check);
		}
	}

	@Override
	public void restorePurchase(List<String> restore_skus)
	{
		// A simulated failure posts a single RESTORE_FAILED with no object. Otherwise one
		// RESTORE_SUCCEEDED is posted for each SKU that get_purchased_product_skus returns for the
		// list, then one RESTORE_COMPLETED. For example, if that call returns an empty list, only
		// RESTORE_COMPLETED is posted.
		boolean restore_should_fail = bfgDebugStore.sharedInstance().get_restore_purchase_fails();
		if (restore_should_fail)
		{
			bfgLog.d("bfgPurchase", "restorePurchase failed: Simulation requested failure.");
			NSNotification fail_note = NSNotification.notificationWithName("NOTIFICATION_RESTORE_FAILED", null);
			NSNotificationCenter.defaultCenter().postNotification(fail_note, 0);
		}
		else
		{
			for (String current_sku : bfgDebugStore.sharedInstance().get_purchased_product_skus(restore_skus))
			{
				bfgLog.d("bfgPurchase", "bfgPurchaseDebug posting NOTIFICATION_RESTORE_SUCCEEDED for product SKU: "+current_sku);
				NSNotification single_restore_note = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", current_sku);
				NSNotificationCenter.defaultCenter().postNotification(single_restore_note, 0);
			}
			
			bfgLog.d("bfgPurchase", "bfgPurchaseDebug posting NOTIFICATION_RESTORE_COMPLETED");
			NSNotification completed_note = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
			NSNotificationCenter.defaultCenter().postNotification(completed_note, 0);
		}
	}

	@Override
	public void consumePurchase(String productId)
	{
		// Every branch below assigns this, so the getName call before posting always has a
		// notification to read.
		NSNotification for_outside_notify = null;

		// A simulated failure skips do_consume entirely, so the store's purchase record is left
		// unchanged.
		boolean simulate_consume_should_fail = bfgDebugStore.sharedInstance().get_consume_purchase_fails();
		if(simulate_consume_should_fail)
		{
			bfgLog.d("bfgPurchase", "consumePurchase failed: Simulation requested failure.");
			for_outside_notify = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);
		}
		else
		{
			boolean consume_succeeded = bfgDebugStore.sharedInstance().do_consume(productId);
			if(consume_succeeded)
			{
				for_outside_notify = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", productId);
			}
			else
			{
				for_outside_notify = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productId);
			}
		}

		bfgLog.d("bfgPurchase", "bfgPurchaseDebug.consumePurchase posting " + for_outside_notify.getName());
		NSNotificationCenter.defaultCenter().postNotification(for_outside_notify, 0);		
	}

	@Override
	public Hashtable<String, Object> productInformation(String productId)
	{
		// Null is returned in three cases: a null SKU, a null table (as destroy leaves it), or a
		// SKU that has not been acquired.
		if (productId == null) 
		{
			bfgLog.d("bfgPurchase", "Warning: bfgPurchase.productInformation called with null product SKU");
			return null;
		}
		
		if (mProductInformation != null)
		{
			// The values come from acquireProductInformation as Hashtables holding price,
			// priceMicros, currency, title and description. Price and priceMicros are stored as
			// strings.
			Hashtable<String, Object> single_product_data = (Hashtable<String, Object>) mProductInformation.get(productId);
			
			if (single_product_data == null)
			{
				bfgLog.d("bfgPurchase", "Warning: productInformation could not match SKU; returning null.");
			}
			return single_product_data;
		}
		else
		{
			bfgLog.d("bfgPurchase", "Warning: productInformation called without proper initialization of product data.");
			return null;
		}
	}

	@Override
	public Hashtable<String, Object> productInformation()
	{
		if (mDefaultProductId == null)
		{
			bfgLog.e("bfgPurchase", "Warning: productInformation called with no argument, but iap_default_product_id not defined in bfg_first_launch_settings.json");
			return null;
		}
		else
		{
			return productInformation(mDefaultProductId);
		}
	}
	
	@Override
	public PublicInventory getVolatileInventory()
	{
		// Debug mode keeps no inventory snapshot, so callers always get null.
		return null;
	}
	
	@Override
	public void stopUsingService()
	{
		bfgLog.d("bfgPurchase", "bfgPurchaseDebug.stopUsingService called.");
	}

	@Override
	public void cleanupService()
	{
		bfgLog.d("bfgPurchase", "bfgPurchaseDebug.cleanupService called.");
	}

	@Override
	public boolean acquireProductInformation(String productId)
	{
		// A null SKU is not rejected here. It becomes a one-element list holding null.
		List<String> requestedSkus = new ArrayList<String>();
		requestedSkus.add(productId);
		
		return acquireProductInformation(requestedSkus);
	}

	@Override
	public boolean acquireProductInformation(List<String> requestedSKUs)
	{
		// Offline, the request is queued for retry on a network change and false is returned. Only
		// that branch returns false.
		if (!bfgManager.sharedInstance().checkForInternetConnection(false))
		{
			// The base class saves the list and re-calls acquireProductInformation(List) on the
			// next reachability change.
			registerForProductInfoRetry(requestedSKUs);
			return false;
		}

		// A simulated failure leaves the product table untouched and posts
		// PRODUCTINFORMATION_FAILED with no object.
		boolean acquire_product_info_should_fail = bfgDebugStore.sharedInstance().get_acquire_product_info_fails();
		if (acquire_product_info_should_fail)
		{
			bfgLog.d("bfgPurchase", "acquireProductInformation failed: Simulation requested failure.");
			
			NSNotification note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
			NSNotificationCenter.defaultCenter().postNotification(note, 0);
			return true;
		}
				
		// Each product the debug store returns for the requested SKUs is stored under its own SKU,
		// replacing any earlier bundle for that SKU. Entries for SKUs it does not return keep
		// their old value.
		for (bfgDebugStoreProductInfo current_thing : bfgDebugStore.sharedInstance().get_product_information(requestedSKUs))
		{
			Hashtable<String, Object> single_product_bundle = new Hashtable<String, Object>();
			
			single_product_bundle.put("price", String.valueOf(current_thing.get_price()));
			single_product_bundle.put("priceMicros", String.valueOf(current_thing.get_price_micros()));
			single_product_bundle.put("currency", current_thing.get_currency());
			single_product_bundle.put("title", current_thing.get_title());
			single_product_bundle.put("description", current_thing.get_description());
						
			mProductInformation.put(current_thing.get_sku(), single_product_bundle);
			bfgLog.d("bfgPurchase", "bfgPurchaseDebug.acquireProductInformation found data for SKU: "+current_thing.get_sku());
		}

		// One notification covers the whole batch and carries no object. It is posted even when no
		// product matched.
		NSNotification product_info_note = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		
		bfgLog.d("bfgPurchase", "bfgPurchaseDebug.acquireProductInformation posting NOTIFICATION_PURCHASE_PRODUCTINFORMATION");
		NSNotificationCenter.defaultCenter().postNotification(product_info_note, 0);
		return true;
	}
	
	/**
	 * Stub: _beginPurchase always succeeds, finishPurchase does nothing, and postCurrentInventory
	 * returns true without posting anything.
	 */
	@Override
	public boolean _beginPurchase(String productId)
	{
		return true;
	}
	
	@Override
	public void finishPurchase(String productId) {
	}
	
	@Override
	public boolean postCurrentInventory() {
		return true;
	}

	@Override
	public String getCurrentUser() {
		// Overrides the base field getter. Because setCurrentUser ignores its argument, this
		// always returns an empty string.
		return "";
	}

	@Override
	public void setCurrentUser(String userId) {
	}

	@Override
	public void setCurrentUserMarketplace(String marketplace) {

	}

	@Override
	public String getSupportURL()
	{
		return "";
	}

	@Override
	public void defineConsumableSKUs(Set<String> ids)
	{
		// The set is replaced, not added to, so SKUs from an earlier call are dropped. For
		// example, {a,b} followed by {c} leaves only c, and a null argument leaves the set empty.
		mConsumableSKUs = Collections.synchronizedSet(new HashSet<String>());
		if (ids != null)
		{
			Iterator<String> iter = ids.iterator();
			while (iter.hasNext())
			{
				String cur = iter.next();
				mConsumableSKUs.add(cur);
			}
		}
	}

}
