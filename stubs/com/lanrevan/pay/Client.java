/**
 * Stand-in for the LanreVan payment SDK's Client: setRefInfo keeps the product (its app id) and its key; init reads
 * the SIM (IMSI, operator name, country code from the operator's MCC) and answers "200", or "404" without a SIM, on
 * the main looper. The language, channel and price list are not needed here (English texts; each pay call gives its
 * price).
 */
package com.lanrevan.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanrevan.data.PriceNode;
import com.lanrevan.interfaceClass.BlueInitCallback;

import java.util.List;

public class Client {

	public static String m_iIMSI;
	public static String telcoName;
	public static int CONTRY_CODE;

	private static String sKey;
	private static int sAppId;

	public static void setRefInfo(String lang, String key, int appId, String channel, List<PriceNode> prices) {
		sKey = key;
		sAppId = appId;
	}

	public static String getProductId() {
		return String.valueOf(sAppId);
	}

	public static String getEncrypt() {
		return sKey;
	}

	public static void init(Activity activity, final BlueInitCallback callback) {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telephony.getSimOperator();
		final boolean hasSim = telephony.getSimState() == TelephonyManager.SIM_STATE_READY && !TextUtils.isEmpty(operator);
		if (hasSim) {
			m_iIMSI = telephony.getSubscriberId();
			telcoName = telephony.getSimOperatorName();
			CONTRY_CODE = countryCode(operator.substring(0, 3));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (hasSim) {
					callback.initComplete("200", "Init success");
				} else {
					callback.initComplete("404", "No SIM card");
				}
			}
		});
	}

	private static int countryCode(String mcc) {
		switch (mcc) {
		case "510":
			return 62;
		case "520":
			return 66;
		case "452":
			return 84;
		case "460":
			return 86;
		default:
			return 0;
		}
	}
}
