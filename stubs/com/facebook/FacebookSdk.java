/** Stand-in for the Facebook SDK's setup (FacebookSdk): there is nothing to load here, so it is ready at once. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static boolean sInitialized;

	public interface InitializeCallback {
		void onInitialized();
	}

	public static boolean isInitialized() {
		return sInitialized;
	}

	public static void sdkInitialize(Context context, InitializeCallback callback) {
		sInitialized = true;
		callback.onInitialized();
	}
}
