/*
 * Keeps Google Play purchases in one hash map keyed by SKU, so adding a purchase for a SKU already
 * held replaces the earlier one. Lookups, erasure and the owned-SKU queries all read or change
 * that map. The list methods build new lists on each call, so a caller can change a returned list
 * without touching the inventory.
 */
package com.telvator.bfglib.bfgpurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play inventory, filled by IabHelper.queryInventoryAsync: at most one purchase per SKU.
 */
public class GoogleInventory extends Inventory {

    private Map<String, GooglePurchase> mPurchaseMap = new HashMap<String, GooglePurchase>();

    @Override
    public GooglePurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    @Override
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public void addPurchase(GooglePurchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    @Override
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    @Override
    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    public void eraseAllPurchases() {
        mPurchaseMap.clear();
    }

    @Override
    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    @Override
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (GooglePurchase p : mPurchaseMap.values()) {
            // Matches the item type by exact string; IabHelper builds every purchase with type
            // "inapp", so any other type gives an empty list.
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }
}
