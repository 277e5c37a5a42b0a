/**
 * Stand-in for Google Play's Purchase: an item bought in the stand-in store. Plain fields, so that Gson stores it
 * (Tools keeps purchases as JSON).
 */
package com.quadara.yogrt.android.utils.inapp;

public class Purchase {

	String orderId;
	String packageName;
	String sku;
	long purchaseTime;
	String developerPayload;
	String token;

	public String getOrderId() {
		return orderId;
	}
}
