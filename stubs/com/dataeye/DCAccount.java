/** Stand-in for DataEye's account analytics (DCAccount): each event is written to the log. */
package com.dataeye;

import android.util.Log;

public class DCAccount {

	public static void login(String accountId) {
		Log.i("DataEye", "login accountId=" + accountId);
	}
}
