/**
 * Stand-in for the LanreVan payment SDK (SMS, cash card and ATM payments); nothing is charged here. An SMS payment
 * answers unpaid (601) unless a test's own setPay(true) makes it pay; a cash card pays only when a test issued its
 * PIN with addCard (its value, once), else 601; an ATM payment issues a payment code (201) for the player to pay
 * later, and with setPay(true) then answers paid (200) for the same transaction and price, as when the player paid
 * the code at an ATM. Results come on the main looper.
 */
package com.lanrevan.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class LanreVan {

	private static final int NOT_PAID = 601;
	private static final LanreVan sInstance = new LanreVan();
	private static final Map<String, Integer> sCards = new HashMap<String, Integer>();
	private static final Random sRandom = new Random();
	private static boolean sPay;

	public static LanreVan getInstance() {
		return sInstance;
	}

	/** Test hook: whether SMS and ATM payments are charged (true) or answer unpaid (false, the default). */
	public static void setPay(boolean pay) {
		sPay = pay;
	}

	/** Test hook: a cash card with this PIN, worth value; it pays once. */
	public static void addCard(String pin, int value) {
		sCards.put(pin, value);
	}

	/** The stand-in shows no screens of its own to turn. */
	public void setLandscape(boolean landscape) {
	}

	public void payBySMSV2(Activity activity, String transactionId, String currency, String price, int smsId,
			String productionName, String payload, boolean isShowDialog, IPayCallback callback) {
		finish(callback, new BlueMessage(sPay ? 200 : NOT_PAID, transactionId, price, null));
	}

	public void payByCashcard(Activity activity, String uid, String transactionId, String productionName, String channel,
			String pinCard, String payload, IPayCallback callback) {
		Integer value = sCards.remove(pinCard);
		finish(callback, value != null ? new BlueMessage(200, transactionId, String.valueOf(value), null)
				: new BlueMessage(NOT_PAID, transactionId, null, null));
	}

	public void payByOffline(Activity activity, String transactionId, String userId, String currency, String price,
			String productionName, String channel, boolean isShowDialog, IPayCallback callback) {
		String paymentCode = String.format(Locale.US, "%012d", Math.abs(sRandom.nextLong() % 1000000000000L));
		finish(callback, new BlueMessage(201, transactionId, price, paymentCode));
		if (sPay) {
			finish(callback, new BlueMessage(200, transactionId, price, null));
		}
	}

	private static void finish(final IPayCallback callback, final BlueMessage blueMessage) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFinished(blueMessage);
			}
		});
	}
}
