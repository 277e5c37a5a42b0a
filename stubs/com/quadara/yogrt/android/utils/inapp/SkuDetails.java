/** Stand-in for Google Play's SkuDetails: a product of the stand-in store, as IabHelper.setProducts lists it. */
package com.quadara.yogrt.android.utils.inapp;

public class SkuDetails {

	final String mSku;
	private final String mPrice;
	private final long mPriceAmountMicros;
	private final String mPriceCurrencyCode;

	/** price as the store shows it (e.g. "Rp15.000"); priceAmountMicros the amount in millionths (15000000000). */
	public SkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
		mSku = sku;
		mPrice = price;
		mPriceAmountMicros = priceAmountMicros;
		mPriceCurrencyCode = priceCurrencyCode;
	}

	public String getPrice() {
		return mPrice;
	}

	public long getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mSku + " " + mPrice + " (" + mPriceAmountMicros + " " + mPriceCurrencyCode + " micros)";
	}
}
