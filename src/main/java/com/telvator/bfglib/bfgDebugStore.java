package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Central singleton class to contain all store-related interactions with the debug game store.
 * 
 */
public class bfgDebugStore {
	
	private final static String TAG = "bfgDebugStore";
	
	/**
	 * Single instance of this singleton class.
	 */
	protected volatile static bfgDebugStore sInstance;
	
	/**
	 * Configuration data specifying both store state and product info for the debug game store.
	 */
	protected Hashtable<String, Object> mStoreState = null;
	
	/**
	 * List of consumable products.
	 */
	protected Set<String> mConsumableSKUs;
	
	/**
	 * A list of records, <Hashtables>, defining product info for the products in the debug store.
	 */
	private Vector<Object> mProduct_info_vector = null;
	
	/**
	 * A <Hashtable> which maps a store product SKU to a <Hashtable> holding product details.
	 */
	Hashtable<String, Hashtable<String, Object>> mProduct_info_index = new Hashtable<String, Hashtable<String, Object>>();
	
	/*
	 * bfgDebugStore Methods *************************************************************************
	 */
	
	/**
	 * Returns the single, bfgDebugStore instance.
	 */
	public static synchronized bfgDebugStore sharedInstance() {
		if (sInstance == null) {
			sInstance = new bfgDebugStore();
		}
		return sInstance;
	}
	
	
	/**
	 * Perform bfgDebugStore initialization. Must be called before performing any other bfgDebugStore
	 * operations.
	 */
	public static boolean initialize() {
		
		// Get singleton and initialize store from bfg_debugstore_settings.json
		if (bfgDebugStore.sharedInstance().initializeFromRawResource()) {
			bfgLog.debug(TAG, "The bfgDebugStore singleton was initialized successfully.");
			return true;
		} else {
			bfgLog.debug(TAG, "Failed to initialize bfgDebugStore singleton from raw resource file.");
			return false;
		}
	}
	
	
	/**
	 * Construct a bfgDebugStore instance.
	 */
	protected bfgDebugStore() { }
	
	
	/**
	 * Initializes store data from bfg_debugstore_settings.json stored in res/raw. This file contains the data
	 * used to configure store state and product info.
	 */
	protected synchronized boolean initializeFromRawResource() {
		
		// Retrieve bfg_debugstore_settings.json
		mStoreState = bfgUtils.getJSONObjectFromRes("bfg_debugstore_settings");
		
		// If failure occurred return false, something is wrong w/configuration file
		if( mStoreState == null )
		{
			bfgLog.d(TAG,"Debug store initialization failed to parse bfg_debugstore_settings.json.  Verify that this file is valid and present in res/raw.");
			return false;
		}
		
		// Store all product information as a record collection in mProduct_info_vector.
		mProduct_info_vector = (Vector<Object>)mStoreState.get("product_info");
		
		/******************************************************************************************
		 * If no product information was found, still return true. The Debug Store
		 * is still operational, meaning the purchasing endpoints will fail gracefully
		 * without product info.
		 */
		if( mProduct_info_vector == null )
		{
			bfgLog.d(TAG,"Warning: Debug store initialization did not find any valid product information records.");
		} else {
			// Build product SKU index to access product details more quickly throughout the app
			for( Object product_obj : mProduct_info_vector )
			{
				// Skip null product records.
				if( product_obj == null )
				{
					bfgLog.d(TAG,"Warning: Debug store initialization found a NULL product record.");
					continue;
				}
				// Cast it into a Hashtable for access to it's keys.
				Hashtable<String, Object> product = (Hashtable<String, Object>) product_obj;
				String sku = (String)product.get("sku");
				if( sku == null )
				{
					bfgLog.d(TAG,"Warning: Debug store initialization found a product record with no valid SKU definition.");
					continue;
				} else if( sku.equals("") ) {
					bfgLog.d(TAG,"Warning: Debug store initialization found a product record with an empty SKU definition");
					continue;
				} else {
					// We have what appears to be a valid product record
					bfgLog.d(TAG,"Debug store initialization found a product definition with SKU: " + sku);
					// Add the validated product record to the product info index Hashtable
					mProduct_info_index.put(sku, product);
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * Returns the value specified by "billing_init_fails" in the bfg_debugstore_settings.json file.
	 * @return The bfgDebugStore's "billing_init_fails" attribute.
	 */
	public boolean get_billing_init_fails() {
		
		if( mStoreState != null )
		{
			Object billing_init_fails = mStoreState.get("billing_init_fails");
			if( billing_init_fails != null )
			{
				// Each flag must be a JSON boolean; any other type throws ClassCastException.
				// Missing key or no loaded settings reads as false.
				return (boolean)(Boolean)billing_init_fails;
			}
		}
		
		// Attribute not configured; report no failure.
		return false;
	}
	
	
	/**
	 * Returns the value specified by "acquire_product_info_fails" in the bfg_debugstore_settings.json file.
	 * @return The bfgDebugStore's "acquire_product_info_fails" attribute.
	 */
	public boolean get_acquire_product_info_fails() {
		
		if( mStoreState != null )
		{
			Object acquire_product_info_fails = mStoreState.get("acquire_product_info_fails");
			if( acquire_product_info_fails != null )
			{
				return (boolean)(Boolean)acquire_product_info_fails;
			}
		}
		
		// Attribute not configured; report no failure.
		return false;
	}
	
	
	/**
	 * Returns the value specified by "restore_purchase_fails" in the bfg_debugstore_settings.json file.
	 * @return The bfgDebugStore's "restore_purchase_fails" attribute.
	 */
	public boolean get_restore_purchase_fails() {
		
		if( mStoreState != null )
		{
			Object restore_purchase_fails = mStoreState.get("restore_purchase_fails");
			if( restore_purchase_fails != null )
			{
				return (boolean)(Boolean)restore_purchase_fails;
			}
		}
		
		// Attribute not configured; report no failure.
		return false;
	}
	
	
	/**
	 * Returns the value specified by "can_start_purchase_fails" in the bfg_debugstore_settings.json file.
	 * @return The bfgDebugStore's "can_start_purchase_fails" attribute.
	 */
	public boolean get_can_start_purchase_fails() {
		
		if( mStoreState != null )
		{
			Object can_start_purchase_fails = mStoreState.get("can_start_purchase_fails");
			if( can_start_purchase_fails != null )
			{
				return (boolean)(Boolean)can_start_purchase_fails;
			}
		}
		
		// Attribute not configured; report no failure.
		return false;
	}
	
	/**
	 * @return The bfgDebugStore's "begin_purchase_fails" attribute.
	 */
	public boolean get_begin_purchase_fails() {
		
		if( mStoreState != null )
		{
			Object begin_purchase_fails = mStoreState.get("begin_purchase_fails");
			if( begin_purchase_fails != null )
			{
				return (boolean)(Boolean)begin_purchase_fails;
			}
		}
		
		// Attribute not configured; report no failure.
		return false;
	}
	
	
	/**
	 * Returns the value specified by "complete_purchase_fails" in the bfg_debugstore_settings.json file.
	 * @return The bfgDebugStore's "complete_purchase_fails" attribute.
	 */
	public boolean get_complete_purchase_fails() {
		
		if( mStoreState != null )
		{
			Object complete_purchase_fails = mStoreState.get("complete_purchase_fails");
			if( complete_purchase_fails != null )
			{
				return (boolean)(Boolean)complete_purchase_fails;
			}
		}
		
		// Attribute not configured; report no failure.
		return false;
	}
			
	
	/**
	 * Returns the value specified by "consume_purchase_fails" in the bfg_debugstore_settings.json file.
	 * @return The bfgDebugStore's "consume_purchase_fails" attribute. 
	 */
	public boolean get_consume_purchase_fails() {
		
		if( mStoreState != null )
		{
			Object consume_purchase_fails = mStoreState.get("consume_purchase_fails");
			if( consume_purchase_fails != null )
			{
				return (boolean)(Boolean)consume_purchase_fails;
			}
		}
		
		// Attribute not configured; report no failure.
		return false;
	}
	
	/**
	 * Searches the index of debug store products for an <Hashtable> with detailed product information.
	 * @return A list of bfgDebugStoreProductInfo containing product info for each valid product record
	 * found in the debug store. Returns an empty list if no matches are found.
	 */
	@SuppressWarnings("unchecked")
	public List<bfgDebugStoreProductInfo> get_product_information( List<String> sku_list ) {

		List<bfgDebugStoreProductInfo> result = new ArrayList<bfgDebugStoreProductInfo>();

		// Verify parameters
		if (sku_list == null || sku_list.isEmpty() || mProduct_info_index == null || mProduct_info_index.isEmpty())
			return result;
			
		// If the debug store recognizes the products in the provided sku_list,
		// read the product information and insert it into the result.
		// Iterates through the called-in sku_list, not the full index.
		for(String product_sku_val : sku_list) {
			
			// Check the result of the product detail lookup against a null
			// value, which indicates an SKU that is not known to the debug
			// store.
			Hashtable<String, Object> product_info_record = mProduct_info_index.get(product_sku_val);
			if( product_info_record != null ) {
				
				/**********************************************************************
				 * All internal Hashtables and Vectors should use objects,
				 * therefore: Convert the returned leaf-node objects to primitives
				 * for insertion into a bfgDebugStoreProductInfo instance,
				 * then insert it into our response array.
			     ********************************************************************/
				double price_val = (double)(Double)product_info_record.get("price");
				double price_micros_val = (double)(Double)product_info_record.get("price_micros");
				String currency_code_val = (String)product_info_record.get("currency");
				String title_val = (String)product_info_record.get("title");
				String description_val = (String)product_info_record.get("description");
				boolean isConsumable_val = (boolean)(Boolean)product_info_record.get("consumable");
				
				bfgDebugStoreProductInfo bfgDS_product_info_val =
						new bfgDebugStoreProductInfo(product_sku_val, price_val, price_micros_val,
								currency_code_val, title_val, description_val,
								isConsumable_val);
				// Add the bfgDebugStoreProductInfo to the result
				result.add(bfgDS_product_info_val);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Check a list of SKUs against the debug store's index of SKUs that have
	 * been purchased and return an array with the entitled (bought) skus.
	 */
	public List<String> get_purchased_product_skus( List<String> sku_list )
	{
		List<String> entitled_products = new ArrayList<String>();
		
		// Check parameters for validity
		if( sku_list == null )
			bfgLog.d(TAG, "Warning: Debug store attempting to match purchased products against a null SKU list");
		else if( sku_list.isEmpty() )
			bfgLog.d(TAG, "Warning: Debug store attempting to match purchased products against an empty SKU list");
		else if( mProduct_info_index == null )
			bfgLog.d(TAG, "Warning: Debug store seeking purchased products, " +
					"but no product information is available.");
		else if( mProduct_info_index.isEmpty() )
			bfgLog.d(TAG, "Warning: Debug store seeking purchased products, " +
					"but internal product information table is empty.");
		else
		{
			// Parameters are valid.
			// Begin iteration through sku_list, search for each SKU in the saved index.
			for( String sku : sku_list )
			{
				// Each SKU in product index resolves to an Hashtable product
				// description; a null value means the SKU is unknown.
				Hashtable<String, Object> product_info_entry = mProduct_info_index.get(sku);
				if( product_info_entry == null )
					bfgLog.d(TAG, "Debug store found no information for product SKU: " + sku);
				else
				{
					// The "purchased" value of the product info entry identifies which
					//		game products have been purchased.
					Boolean purchased = (Boolean)product_info_entry.get("purchased");
					// A matched record with no "purchased" key throws NullPointerException on
					// unboxing.
					if( purchased )
					{
						bfgLog.d(TAG, "Debug store found purchased product: " + sku);
						entitled_products.add(sku);
					}
					else
						bfgLog.d(TAG, "Debug store found not-purchased product: " + sku);
				}
			}
		}
		
		return entitled_products;
	}
	
	
	/**
	 * Initiates the synchronous portion of a product purchase.
	 * @param debug_store_product_sku Defines which item to "fake" purchase.
	 * @return true if the product was recorded as purchased, false otherwise
	 */
	public boolean do_purchase( String debug_store_product_sku )
	{
		bfgLog.d(TAG, "Debug store attempting purchase for SKU: " + 
				(( debug_store_product_sku == null ) ? "(null)" : debug_store_product_sku ));
		
		Hashtable<String, Object> matching_product_info_entry = null; // Assume no match for sku.
		if( mProduct_info_index != null ) // Avoid null pointer access.
			matching_product_info_entry = mProduct_info_index.get(debug_store_product_sku); // Check index for sku.
		
		if( matching_product_info_entry == null )
		{
			// Could not retrieve corresponding product info entry for SKU
			bfgLog.d(TAG, "Purchase operation failed: Unable to match SKU to product or purchase information.");
			return false;
		}
		
		Boolean product_purchased_state = (Boolean)matching_product_info_entry.get("purchased");
		// A missing "purchased" key throws NullPointerException here, so every record needs it to
		// be bought.
		if( product_purchased_state == true )
		{
			// Attempting to buy a purchased product is not allowed.
			bfgLog.d(TAG, "Purchase operation failed: The product identified by the SKU has been purchased already.");
			return false;
		}
		
		// Set purchase state to true
		matching_product_info_entry.put("purchased", true);
		// Return purchase operation success
		bfgLog.d(TAG, "Purchase operation succeeded: The debug store has recorded the product as purchased.");
		return true;
	}
	
	/**
	 * Initiates the consumption of a previously purchased consumable product.
	 */
	public boolean do_consume( String debug_store_product_sku )
	{
		bfgLog.d(TAG, "Debug store attempting consume for SKU: " +
				(( debug_store_product_sku == null ) ? "(null)" : debug_store_product_sku ));
		
		Hashtable<String, Object> matching_product_info_entry = null; // Assume no match for sku.
		if( mProduct_info_index != null ) // Avoid null pointer access.
			matching_product_info_entry = mProduct_info_index.get(debug_store_product_sku); // Check index for sku.
			
		if( matching_product_info_entry == null )
		{
			// Could not retrieve corresponding product info entry for SKU
			bfgLog.d(TAG, "Consume operation failed: Unable to match SKU to product or purchase information.");
			return false;
		}
		
		Boolean product_purchased_state = (Boolean)matching_product_info_entry.get("purchased");
		// Must be bought first and flagged consumable; consuming resets the record so the same SKU
		// can be bought again.
		if( !product_purchased_state )
		{
			// Attempting to consume a product that hasn't been bought is not allowed.
			bfgLog.d(TAG, "Consume operation failed: The product identified by the SKU has not been purchased.");
			return false;
		}
		
		// Debug store specifies consumable products in the config file.
		// Make sure the product designated by the SKU is actually valid to consume.
		Boolean isConsumable_val = (Boolean)matching_product_info_entry.get("consumable");
		if( !isConsumable_val )
		{
			// Attempting to consume an item that isn't consumable is not allowed.
			bfgLog.d(TAG, "Consume operation failed: The purchase identified by the SKU is not a consumable purchase.");
			return false;
		}
		
		// All info is validated at this point.
		// Set purchase state to false
		matching_product_info_entry.put("purchased", false);
		bfgLog.d(TAG, "Consume operation succeeded: The debug store has recorded the product as not purchased.");
		return true;
	}
}
