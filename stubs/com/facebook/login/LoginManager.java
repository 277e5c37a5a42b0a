/**
 * Stand-in for Facebook's LoginManager. No Facebook account is signed in on this machine, so a login answers onCancel;
 * only a test's own call to setSignedInProfile signs a profile in, and then a login succeeds with a new token that
 * holds the permissions asked. The answer comes later on the main looper, as after Facebook's own screen.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

	private static final LoginManager sInstance = new LoginManager();
	private static JSONObject sProfile;

	private FacebookCallback<LoginResult> mCallback;

	public static LoginManager getInstance() {
		return sInstance;
	}

	/** Test hook: the Facebook account signed in on the device, as its /me fields ("id" and the rest); null for none. */
	public static void setSignedInProfile(JSONObject profile) {
		sProfile = profile;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	/**
	 * The activity is ignored and no screen opens, unlike Facebook's login.
	 */
	public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
		final FacebookCallback<LoginResult> callback = mCallback;
		final JSONObject profile = sProfile;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (profile == null) {
					callback.onCancel();
					return;
				}
				AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(), permissions, profile));
				callback.onSuccess(new LoginResult());
			}
		});
	}
}
