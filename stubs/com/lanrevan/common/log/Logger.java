/** Stand-in for the LanreVan payment SDK's Logger: messages go to the Android log. */
package com.lanrevan.common.log;

import android.util.Log;

public class Logger {

	public static void log(String message) {
		Log.d("LanreVan", message);
	}
}
