/*
 * Builds share text and runs a Facebook login that returns the user's profile. loginFacebook
 * initialises the Facebook SDK if needed. It then reuses a current token that already holds the
 * email and birthday permissions, or starts a login asking for them. Either way makeMeRequest
 * fetches profile fields from the Graph me endpoint and passes them to OnGetFbInfo. A cancelled or
 * failed login, or an empty profile response, reaches the same callback with every field null.
 */
package com.quadara.yogrt.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.commons.constant.Gender;
import com.quadara.yogrt.commons.util.DateFormatterUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ShareTools {
	public interface OnGetPublish {
		public void onGetPublish(boolean bPublish);
	}

	public static interface OnFacebookLogin {
		public void onLogin(boolean success);
	}

	public static void shareToTwitter(final String text,
			final List<String> imageLink, final String link,
			final String location, double lat, double lng) {

	}

	/**
	 * Builds one share line from the text, the location in brackets, a pic marker and " - link".
	 * E.g. text "Hi", location "Park", one image and link L give "Hi ( At Park )  [pic]  - L".
	 */
	public static String getTwitterString(final Context context,
			final String text, final List<String> imageLink, final String link,
			final String location) {
		StringBuilder result = new StringBuilder();
		if (!TextUtils.isEmpty(text)) {
			// Text of exactly 100 characters is kept whole; 101 or more becomes the first 99
			// characters plus "...".
			if (text.length() > 100) {
				result.append(text.substring(0, 99));
				result.append("...");
			} else {
				result.append(text);
			}
			if (!TextUtils.isEmpty(location)) {
				result.append(" ( At " + location + " ) ");
			}
		} else {
			if (!TextUtils.isEmpty(location)) {
				result.append(" At " + location + " ");

			}
		}
		// The localized share_photo string is used only when nothing else was written, so a post
		// with only images still has text.
		if (imageLink != null && imageLink.size() > 0) {
			if (result.length() > 0) {
				result.append(" [pic] ");
			} else {
				result.append(context.getString(R.string.share_photo));
			}
		}
		if (!TextUtils.isEmpty(link)) {
			result.append(" - ");
			result.append(link);
		}
		return result.toString();
	}

	public static void shareToFacebook(final String text,
			final List<String> imageLink, final String link,
			final String location, double lat, double lng) {

	}

	/**
	 * onLogin fires once a token is available, before the profile request. onGetInfo then carries
	 * the profile, or all nulls on cancel, error or an empty response.
	 */
	public interface OnGetFbInfo {
		public void onGetInfo(String id, String bday, String mail,
				String gender, String name, String token);

		public void onLogin();
	}

	public static final String TAG = ShareTools.class.getSimpleName();

	/**
	 * Holds the Graph "fields" parameter naming the profile fields makeMeRequest asks for; it
	 * grants no permissions.
	 */
	public static Bundle getFacebookPermission() {
		Bundle bundle = new Bundle();
		bundle.putString("fields",
				"id, first_name, last_name, email, gender, birthday, location");
		return bundle;
	}

	/**
	 * Fetches the profile asynchronously. Missing fields come back as empty strings from
	 * optString. The name joins first and last with one space only when a first name exists. The
	 * birthday is reformatted through DateFormatterUtils, and an empty gender defaults to
	 * Gender.FEMALE.
	 */
	private static void makeMeRequest(final AccessToken token,
			final OnGetFbInfo callback) {
		GraphRequest request = GraphRequest.newMeRequest(token,
				new GraphRequest.GraphJSONObjectCallback() {

					@Override
					public void onCompleted(JSONObject object,
							GraphResponse response) {
						if (object != null) {
							String mFBId;
							String mFBGender;
							String mFBEmail;
							String mFBBirthday;
							String mFBName;
							Log.i("dai", "facebook profile received");
							mFBId = object.optString("id");
							mFBBirthday = object.optString("birthday");
							if (!TextUtils.isEmpty(mFBBirthday)) {
								mFBBirthday = DateFormatterUtils
										.formatDate(mFBBirthday);
							}
							mFBEmail = object.optString("email");
							mFBGender = object.optString("gender");
							mFBName = object.optString("first_name");
							if (!TextUtils.isEmpty(mFBName)) {
								mFBName += " ";
							}
							mFBName += object.optString("last_name");

							if (TextUtils.isEmpty(mFBGender)) {
								mFBGender = Gender.FEMALE.toString();
							}

							if (callback != null) {
								callback.onGetInfo(mFBId, mFBBirthday,
										mFBEmail, mFBGender, mFBName,
										token.getToken());
							}

						} else {
							if (callback != null) {
								callback.onGetInfo(null, null, null, null,
										null, null);
							}
						}

					}
				});
		request.setParameters(getFacebookPermission());
		request.executeAsync();
	}

	public static void loginFacebook(final Activity activity,
			final CallbackManager manager, final OnGetFbInfo callback) {
		// Any current Facebook session is logged out before the token check below.
		LoginManager.getInstance().logOut();
		// When the SDK is not yet initialised, the method calls itself again from the init
		// callback, which repeats the logout.
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(activity.getApplicationContext(),
					new FacebookSdk.InitializeCallback() {

						@Override
						public void onInitialized() {
							loginFacebook(activity, manager, callback);

						}
					});

		} else {

			// A token already holding both email and user_birthday skips the login dialog and goes
			// straight to the profile request.
			if (AccessToken.getCurrentAccessToken() != null
					&& AccessToken.getCurrentAccessToken().getPermissions()
							.contains("email")
					&& AccessToken.getCurrentAccessToken().getPermissions()
							.contains("user_birthday")) {
				if (null != callback) {
					callback.onLogin();
				}
				makeMeRequest(AccessToken.getCurrentAccessToken(), callback);
			} else {
				// The callback is registered on the caller's CallbackManager, so the activity must
				// forward onActivityResult to that manager for these methods to run.
				LoginManager.getInstance().registerCallback(manager,
						new FacebookCallback<LoginResult>() {

							@Override
							public void onSuccess(LoginResult loginResult) {
								if (null != callback) {
									callback.onLogin();
								}
								Log.e(TAG, "facebook login onSuccess ");
								makeMeRequest(
										AccessToken.getCurrentAccessToken(),
										callback);
							}

							@Override
							public void onCancel() {
								if (callback != null) {
									callback.onGetInfo(null, null, null, null,
											null, null);
								}
								Log.e(TAG, "facebook login onCancel ");
							}

							@Override
							public void onError(FacebookException error) {
								if (callback != null) {
									callback.onGetInfo(null, null, null, null,
											null, null);
								}
								Log.e(TAG,
										"facebook login error "
												+ error.getMessage());
							}
						});
				// Requests the email, user_birthday and user_friends read permissions; the outcome
				// arrives through the callback registered above.
				LoginManager.getInstance().logInWithReadPermissions(activity,
						Arrays.asList("email", "user_birthday", "user_friends"));
			}
		}
	}
}
