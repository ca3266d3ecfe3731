/*
 * Carries one Amazon purchase: the constructor fills the shared Purchase fields (item type, SKU,
 * currency) plus Amazon's receipt ID, user ID, test flag and raw item string.
 */
package com.telvator.bfglib.bfgpurchase;

public class AmazonPurchase extends Purchase {

    private static final String TAG = "AmazonPurchase";

    private boolean mTestTransaction;
    private String mReceiptId;
    private String mUserId;
    private String mItemString;

    public AmazonPurchase(String itemType, String itemString, String sku, String receiptId, String userId, boolean testTransaction, String currencycode) {
        mItemType = itemType;
        mItemString = itemString;
        mSku = sku;
        mReceiptId = receiptId;
        mTestTransaction = testTransaction;
        mUserId = userId;
        mCurrencyCode = currencycode;
    }
    public boolean getTestTransaction() {
        return mTestTransaction;
    }
    public String getUserId() {
        return mUserId;
    }
    public String getItemString() {
        return mItemString;
    }
    public String getReceiptId(){
        return  mReceiptId;

    }

    @Override
    public String toString() {
        // The constructor does not set the receipt, so until setReceipt is called this prints just
        // the item string; afterwards it prints, e.g., "[item .receipt]".
        return mReceipt==null ? mItemString : "[" + mItemString + " ." + mReceipt +"]";
    }
}
