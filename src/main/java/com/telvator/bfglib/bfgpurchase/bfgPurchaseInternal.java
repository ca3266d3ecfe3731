/*
 * Abstract base for the store-specific purchase backends. It holds the per-instance product table,
 * key cache, default SKU and user fields, and initialize creates the single backend chosen by
 * store name. It also supplies the offline retry: registerForProductInfoRetry saves SKUs in a
 * static list and subscribes the singleton to reachability changes, and each change re-runs
 * acquireProductInformation until it returns true. destroy tears the instance down and clears the
 * singleton so initialize can run again.
 */
package com.telvator.bfglib.bfgpurchase;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;
import java.util.List;

public abstract class bfgPurchaseInternal extends bfgPurchase{
	protected String mCurrentUserId;
	protected String mCurrentUserMarketplace;
	
	/**
	 * Empty response callbacks that subclasses can override to handle store SDK results.
	 */
	public void onProductInfoRetrieved(Product product) { }
	public void onPurchaseTaskComplete(PurchaseResponse response) {}
	public void onPurchaseUpdatesTaskComplete(PurchaseUpdatesResponse response) {}

	/**
	 * The constructor is package-private, so only classes in this package can create backends.
	 */
	bfgPurchaseInternal() {}

	@Override
	public abstract boolean acquireProductInformation(String productId);
	
	@Override
	public abstract boolean acquireProductInformation(List<String> productIds);
	
	/* (non-Javadoc)
	* @see com.telvator.bfglib.bfgpurchase.bfgPurchase#getCurrentUser()
	*/
	@Override
	public String getCurrentUser() {
	   // Default getter. bfgPurchaseDebug overrides it to return an empty string instead.
	   return mCurrentUserId;
	}
	
	/* (non-Javadoc)
	* @see com.telvator.bfglib.bfgpurchase.bfgPurchase#setCurrentUser(java.lang.String)
	*/
	@Override
	public abstract void setCurrentUser(String currentUserId);
	
	public abstract String getSupportURL();
	
	abstract public boolean _beginPurchase(String productId);
	
	public static synchronized void initialize(String storeName) 
	{
		// Enum valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
		// before any instance check. A name must match a constant exactly, such as "debug".
		bfgStoreType storeType = bfgStoreType.valueOf(storeName);
		if (sInstance == null) 
		{
			// Second check under a lock on bfgPurchase.class, in addition to this method's own
			// lock on bfgPurchaseInternal.class.
			synchronized (bfgPurchase.class) {
				if (sInstance == null) {
					switch(storeType) {
					case amazon: 
						sInstance = new bfgPurchaseAmazon();
						break;
				    case google: 
					    sInstance = new bfgPurchaseGoogle();
					    break;
					case debug :
					    sInstance = new bfgPurchaseDebug();
						break;
				    }
					bfgLog.debug("bfgPurchase","* * * * * * * * * * * * * * * * *");
				}
				else
				{
					// A repeated initialize keeps the existing backend, and the new store name is
					// ignored.
					bfgLog.wtf("bfgPurchase", "bfgPurchase already initialized!");
					bfgLog.debug("bfgPurchase","XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nbfgPurchase was initialized elsewhere.");
				}
			}
		} 
		else
		{
			bfgLog.wtf("bfgPurchase", "bfgPurchase already initialized!");
			bfgLog.debug("bfgPurchase","XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nbfgPurchase was initialized elsewhere.");
		}
	}
	
	
	/**
	 * Maps each SKU to its detail Hashtable. Subclasses fill it, and destroy sets it to null.
	 */
	protected Hashtable<String, Object> mProductInformation = new Hashtable<String, Object>();
	protected Hashtable<String, Object> mGenkeyCache = new Hashtable<String, Object>();

	protected String mDefaultProductId;
	
	

	
		/** We must queue up the product acquisition task and attempt to retry it
		 *  every time the network changes.  This method starts that process.
		 */
		public static void registerForProductInfoRetry(List<String> prodIds){
			// The static list is overwritten, so a later call replaces any pending SKUs. The
			// observer is sInstance, and its method is passed as the string
			// "notification_network_changed", so that method must keep its name.
			mRetryProductIds = prodIds;
			
			NSNotificationCenter.defaultCenter().addObserver(sInstance,
														"notification_network_changed",
														"BFG_REACHABILITY_CHANGED_NOTIFICATION", 
														null);
		}
		
		private static List<String> mRetryProductIds;
		
		@Override
		public boolean acquireProductInformation() {
			// A missing default is only logged. The null SKU is still forwarded to the subclass.
			if (mDefaultProductId == null) {
				bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
			}
			return acquireProductInformation(mDefaultProductId);
		}
		
		public void destroy() {
			// cleanupService runs first, while the fields are still set. Afterwards the tables are
			// null, and clearing sInstance lets initialize build a new backend.
			cleanupService();
			mProductInformation.clear();
			mProductInformation = null;
			mDefaultProductId = null;
			mGenkeyCache.clear();
			mGenkeyCache = null;
			sInstance = null;
		}
		
		public void notification_network_changed(NSNotification note){
			if (mRetryProductIds == null || mRetryProductIds.isEmpty())
				return;
				
				// Only a true result clears the list and unsubscribes. A false result keeps both
				// for the next network change.
				if (sInstance.acquireProductInformation(mRetryProductIds)){
					//Completed successfully
					mRetryProductIds = null;
					
					NSNotificationCenter.defaultCenter().removeObserver(this);
				}
				
			}
}
