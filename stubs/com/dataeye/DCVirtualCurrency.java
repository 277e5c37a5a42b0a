/** Stand-in for DataEye's payment analytics (DCVirtualCurrency): each event is written to the log. */
package com.dataeye;

import android.util.Log;

public class DCVirtualCurrency {

	public static void paymentSuccess(String orderId, String iapId, double currencyAmount, String currencyType, String paymentType) {
		Log.i("DataEye", "paymentSuccess orderId=" + orderId + " iapId=" + iapId + " amount=" + currencyAmount + " "
				+ currencyType + " paymentType=" + paymentType);
	}
}
