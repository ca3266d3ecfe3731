/*
 * Parses one store product listing from JSON into typed fields, keeping the raw JSON for toString;
 * which key supplies the currency code depends on the store name reported by bfgPurchase.
 */
package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

//JSON representation of the sku details
public class SkuDetails {
	String mJson;
	String mItemType;
        String mSku;
        String mType;
        String mPrice;
        String mPriceMicros;
        Double mPriceDouble;
        String mTitle;
        String mDescription;
        String mCurrencyCode;

        public SkuDetails(String json) throws JSONException {
            // Defaults the item type to "inapp".
            this("inapp", json);
        }
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
            mItemType = itemType;
            mJson = jsonSkuDetails;
            JSONObject o = new JSONObject(mJson);
            mSku = o.optString("productId");
            mType = o.optString("type");
            mPrice = o.optString("price");
            mPriceMicros = o.optString("price_amount_micros");
            // optDouble gives NaN, not null, when "priceDouble" is missing or not numeric.
            mPriceDouble = o.optDouble("priceDouble");
            mTitle = o.optString("title");
            mDescription = o.optString("description");
            // Requires bfgPurchase to be initialized, since sharedInstance throws
            // IllegalStateException otherwise; the store name is compared ignoring case, so
            // "google" also selects the "price_currency_code" key.
            if(bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Google")) {
                mCurrencyCode = o.optString("price_currency_code");
            } else {
                mCurrencyCode = o.optString("currency");
            }
	}

         public Double getPriceDouble() { return mPriceDouble; }
         public void setPriceDouble(Double priced) { mPriceDouble = priced; }
        public String getSku() { return mSku; }
        public String getType() { return mType; }
        public String getPrice() { return mPrice; }
        public String getPriceMicros() { return mPriceMicros; }
        public String getTitle() { return mTitle; }
        public String getDescription() { return mDescription; }
        public String getCurrencyCode() { return mCurrencyCode; }

	@Override
	public String toString() {
            return "SkuDetails:" + mJson;
	}
}
