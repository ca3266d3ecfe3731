/*
 * Keeps Amazon purchases in memory keyed by SKU, so there is at most one purchase per SKU;
 * lookups, removals and owned-SKU lists all read that single map, and the list-returning methods
 * hand back fresh copies that callers may change without touching the map.
 */
package com.telvator.bfglib.bfgpurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonInventory extends Inventory {

    private Map<String, AmazonPurchase> mPurchaseMap = new HashMap<String, AmazonPurchase>();

    @Override
    public AmazonPurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    @Override
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public void addPurchase(AmazonPurchase purchase) {
        // A second purchase with the same SKU replaces the earlier one.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    @Override
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    @Override
    public void erasePurchase(String sku) {
        if (mPurchaseMap.containsKey(sku)) {
            mPurchaseMap.remove(sku);
        }
    }

    public final void eraseAllPurchases() {
        if (mPurchaseMap != null) {
            mPurchaseMap.clear();
        }
    }

    public final boolean eraseConsumablePurchase(String sku) {
        AmazonPurchase purch = mPurchaseMap.get(sku);
        // Non-consumable purchases stay in the map and the method returns false, as it does for an
        // unknown SKU.
        if ((purch != null) && (purch.getItemType().equals("CONSUMABLE"))) {
            mPurchaseMap.remove(sku);
            return true;
        }
        return false;
    }

    @Override
    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    @Override
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (AmazonPurchase p : mPurchaseMap.values()) {
            // Matching is exact and case-sensitive, e.g. "CONSUMABLE" does not match "consumable".
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }
}
