// Stand-in for the Amazon In-App Purchasing SDK 2.x: com.amazon.device.iap.model.Receipt.
package com.amazon.device.iap.model;

public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;

    public Receipt(String receiptId, String sku, ProductType productType) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    /** Nothing revokes a purchase here. */
    public boolean isCanceled() {
        // This is fixed at false here, while the SDK's receipt reports true once it carries a
        // cancel date.
        return false;
    }

    @Override
    public String toString() {
        return "Receipt(receiptId=" + receiptId + ", sku=" + sku + ", productType=" + productType + ")";
    }
}
