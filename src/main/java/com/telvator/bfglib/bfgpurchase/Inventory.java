package com.telvator.bfglib.bfgpurchase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the store inventories. Product details are kept here, keyed by SKU; each store keeps its
 * own purchase type.
 */
public abstract class Inventory implements PublicInventory {

    /**
     * Keyed by details.getSku(). A plain HashMap: calls from several threads need outside locking.
     */
    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

    @Override
    public abstract Purchase getPurchase(String sku);

    @Override
    public abstract boolean hasPurchase(String sku);

    @Override
    public abstract List<Purchase> getAllPurchases();

    public abstract void erasePurchase(String sku);

    @Override
    public abstract List<String> getAllOwnedSkus();

    @Override
    public abstract List<String> getAllOwnedSkus(String itemType);

    /** Adding details for a SKU that already has some replaces them. */
    public void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    @Override
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    @Override
    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public Set<String> getSkuDetailsKeySet() {
        // A live view of the map: removing a key drops its details, and adding a new SKU while
        // iterating throws ConcurrentModificationException.
        return mSkuMap.keySet();
    }
}
