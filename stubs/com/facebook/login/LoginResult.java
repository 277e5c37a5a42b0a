/** Stand-in for Facebook's LoginResult: a login that succeeded (its token is AccessToken.getCurrentAccessToken()). */
package com.facebook.login;

public class LoginResult {
}
