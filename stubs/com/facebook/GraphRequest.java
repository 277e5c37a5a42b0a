/**
 * Stand-in for Facebook's Graph API request: the /me request answers, on the main looper, the fields of the signed-in
 * profile that its "fields" parameter names, or null without a token.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		mAccessToken = accessToken;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject me = null;
				if (mAccessToken != null) {
					try {
						// Without fields, only id; Graph's /me also gives name.
						me = new JSONObject(mAccessToken.mProfile, mParameters.getString("fields", "id").split("\\s*,\\s*"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mCallback.onCompleted(me, new GraphResponse());
			}
		});
	}
}
