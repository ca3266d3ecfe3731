package com.telvator.bfglib.bfgpurchase;

/**
 * Shared purchase fields filled by store-specific subclasses; price and session fields are set
 * after construction through the setters.
 */
public abstract class Purchase {

    protected String mItemType;
    protected String mOrderId;
    protected String mPackageName;
    protected String mSku;
    protected long mPurchaseTime;
    protected int mPurchaseState;
    protected String mReceipt;
    protected String mPlaySessionId;
    protected String mServerTxTime;
    protected String mPrice;        //in whatever localized format the storefront sends
    /**
     * Micros are millionths of a currency unit, so 1990000 means 1.99.
     */
    protected String mPriceMicros;  //purchase price in micros
    /**
     * Boxed, so it may be null until set.
     */
    protected Double mPriceDouble;  //price double
    protected String mCurrencyCode; //currency code
    /**
     * Stays 0 until setDatabaseIndex is called, so 0 cannot tell an unset index from the first
     * row.
     */
    protected int mDatabaseIndex; //Where the purchase is in the database

    public Double getPriceDouble() { return mPriceDouble; }
    public void setPriceDouble(Double priced) { mPriceDouble = priced; }


    public String getItemType() {
        return mItemType;
    }
    /**
     * @return The Purchase order ID provided by the app market after every successful purchase.
     */
    public String getOrderId() {
        return mOrderId;
    }
    /**
     * @return The application package from which the purchase originated.
     */
    public String getPackageName() {
        return mPackageName;
    }
    /**
     * @return The SKU id of the purchased item.
     */
    public String getSku() {
        return mSku;
    }
    /**
     * @return PlaySessionId of the purchased item
     */
    public String getPlaySessionId() {
        return mPlaySessionId;
    }
    public void setPlaySessionId(String playSessionId) {
        this.mPlaySessionId = playSessionId;
    }
    /**
     * @return ServerTxTime of the purchased item
     */
    public String getServerTxTime() {
        return mServerTxTime;
    }
    public void setServerTxTime(String serverTxTime) {
        this.mServerTxTime = serverTxTime;
    }
    /**
     * @return Price of the purchased item
     */
    public String getPrice() {
        return mPrice;
    }
    public void setPrice(String price) {
        this.mPrice = price;
    }

    public String getPriceMicros() {
        return mPriceMicros;
    }
    public void setPriceMicros(String priceMicros) {
        this.mPriceMicros = priceMicros;
    }

    /**
     * @return The time the product was purchased.
     */
    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    /**
     * @return The purchase state of the order.
     */
    public int getPurchaseState() {
        return mPurchaseState;
    }

    /**
     * @return The <var>DatabaseIndex</var> field from the purchase
     */
    public int getDatabaseIndex() {
        return mDatabaseIndex;
    }
    public void setDatabaseIndex(int dbIndex) {
        mDatabaseIndex = dbIndex;
    }
    /**
     * @return currency code
     */
    public String getCurrencyCode() {
        return mCurrencyCode;
    }
    public void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    /**
     * @return The receipt data of the purchase.
     */
    public String getReceipt() {
        return mReceipt;
    }
    public void setReceipt(String receipt) {
        mReceipt = receipt;
    }

    public abstract String toString();
}
