/** Stand-in for the in-app billing helper's Inventory: the product details and owned purchases that a query found. */
package com.quadara.yogrt.android.utils.inapp;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
