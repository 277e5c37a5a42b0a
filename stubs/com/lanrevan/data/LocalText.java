/**
 * Stand-in for the LanreVan payment SDK's LocalText: its texts by id, in English (the language that the callers'
 * setRefInfo names), for the ids that VerifyCodeDialog and CodeTimer show.
 */
package com.lanrevan.data;

public class LocalText {

	public static String get(byte id) {
		switch (id) {
		case 0:
			return "Confirm";
		case 2:
			return "Please enter your phone number";
		case 6:
			return "Could not send the verification code, please try again";
		case 19:
			return "Please enter a valid %s phone number";
		case 20:
			return "Please enter the verification code";
		case 21:
			return "Wrong verification code";
		case 33:
			return "Phone number";
		case 34:
			return "Verification code";
		case 35:
			return "Retry";
		case 36:
			return "Resend";
		default:
			return "";
		}
	}

	public static String format(byte id, Object[] args) {
		return String.format(get(id), args);
	}
}
