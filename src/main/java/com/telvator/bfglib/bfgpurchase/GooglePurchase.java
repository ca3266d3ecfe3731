/*
 * Builds a purchase from the JSON string the Google store returns, keeping that string as the
 * receipt and copying its fields into Purchase; the store signature is stored alongside unchanged.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchase extends Purchase {

    private String mDeveloperPayload;
    private String mToken;
    private String mSignature;

    public GooglePurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mReceipt = jsonPurchaseInfo;
        // Malformed JSON throws JSONException out of the constructor; missing keys don't throw,
        // since the opt getters return empty strings or zero instead.
        JSONObject o = new JSONObject(mReceipt);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
         //The token field may be named either "token" or "purchaseToken"
        mToken = o.optString("token", o.optString("purchaseToken"));
        mCurrencyCode = o.optString("price_currency_code", "currencycode");
        mSignature = signature;
    }

    public String getToken() {
        return mToken;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mReceipt;
    }
}
