package com.lanrevan.verify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanrevan.pay.Client;

/**
 * Helpers of the verification dialog: the number as the server keys it, toasts from any thread, resources by name,
 * the last verified number and the form of a phone number.
 */
public class Utils {

	private static final String PREFS_NAME = "lanrevan_verify";
	private static final String KEY_PHONE = "phone";

	/**
	 * Digits only, a leading 0 (the national prefix) replaced by the SIM's country code: with Client.CONTRY_CODE 62,
	 * "0812-3456" becomes "628123456", and "+62 812" becomes "62812".
	 */
	public static String formatMsisdn(String phone) {
		// Every non-digit goes, including '+'. A null phone throws NullPointerException.
		String msisdn = phone.replaceAll("\\D", "");
		if (msisdn.startsWith("0")) {
			// Only the first leading 0 is replaced, so "00812" becomes "620812".
			msisdn = Client.CONTRY_CODE + msisdn.substring(1);
		}
		return msisdn;
	}

	/** Shows the toast on the main thread, so that a worker thread may call it. */
	public static void showToast(final Context context, final String text) {
		// post returns at once and the toast appears later on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static int getResId(Context context, String type, String name) {
		// Returns 0 when no resource of that type and name exists in this package.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getSavedPhone(Context context) {
		// Null until savePhone has been called once.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PHONE, null);
	}

	public static void savePhone(Context context, String phone) {
		// apply writes to disk in the background; a read right after still sees the new value.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PHONE, phone).apply();
	}

	/**
	 * Digits with an optional leading +, 8 to 15 of them (a phone number's length; E.164 allows 15). The operator's
	 * name is only for the caller's message.
	 */
	public static boolean isValidPhone(String phone, String telcoName) {
		// matches needs the whole string to fit, so spaces, dashes or a '+' inside the number make
		// it invalid.
		return phone.matches("\\+?\\d{8,15}");
	}
}
