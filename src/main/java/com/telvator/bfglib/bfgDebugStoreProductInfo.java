package com.telvator.bfglib;

/**
 * Product details of one debug store product, as read from res/raw/bfg_debugstore_settings.
 * Whether a product is consumable is read by bfgDebugStore from the record itself, so the
 * consumable argument is not kept here.
 */
public class bfgDebugStoreProductInfo {
	private final String mSku;
	private final double mPrice;
	/**
	 * Kept as given and not derived from the price: in the micros convention a price of 0.99 would
	 * be 990000, but nothing here checks that the two agree.
	 */
	private final double mPriceMicros;
	private final String mCurrency;
	private final String mTitle;
	private final String mDescription;

	public bfgDebugStoreProductInfo(String sku, double price, double priceMicros, String currency,
			String title, String description, boolean consumable) {
		mSku = sku;
		mPrice = price;
		mPriceMicros = priceMicros;
		mCurrency = currency;
		mTitle = title;
		mDescription = description;
	}

	public String get_sku() { return mSku; }

	public double get_price() { return mPrice; }

	public double get_price_micros() { return mPriceMicros; }

	public String get_currency() { return mCurrency; }

	public String get_title() { return mTitle; }

	public String get_description() { return mDescription; }
}
