/**
 * Stand-in for Facebook's CallbackManager: the stand-in LoginManager answers without a Facebook screen, so no
 * activity result is Facebook's.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// Always false; Facebook's returns true for its own requests.
					return false;
				}
			};
		}
	}
}
