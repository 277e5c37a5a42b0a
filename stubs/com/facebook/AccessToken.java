/**
 * Stand-in for Facebook's access token (com.facebook.AccessToken): the token that a sign-in through the stand-in
 * LoginManager issues, with the permissions asked and the profile that signed in.
 */
package com.facebook;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

	private static AccessToken sCurrentAccessToken;

	private final String mToken;
	private final Set<String> mPermissions;
	final JSONObject mProfile;

	public AccessToken(String token, Collection<String> permissions, JSONObject profile) {
		mToken = token;
		mPermissions = new HashSet<String>(permissions);
		mProfile = profile;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		// Static field only; Facebook's SDK also persists it.
		sCurrentAccessToken = accessToken;
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}

	public String getToken() {
		return mToken;
	}
}
