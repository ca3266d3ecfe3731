package com.telvator.bfglib.bfgpurchase;

import java.util.List;

/**
 * Read-only view of a store inventory, as handed to the game by bfgPurchase.getVolatileInventory:
 * the purchases the user owns and the product details fetched so far.
 */
public interface PublicInventory {
    Purchase getPurchase(String sku);

    boolean hasPurchase(String sku);

    List<Purchase> getAllPurchases();

    List<String> getAllOwnedSkus();

    List<String> getAllOwnedSkus(String itemType);

    /**
     * In Inventory, null when no details were added for the SKU.
     */
    SkuDetails getSkuDetails(String sku);

    boolean hasDetails(String sku);
}
