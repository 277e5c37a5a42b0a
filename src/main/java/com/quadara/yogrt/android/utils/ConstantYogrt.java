/*
 * Holds string constants only, with no logic: six PREF_KEY_ keys, five BUNDLE_ keys and one
 * relative folder path. Changing a value changes the key that every reader and writer of it uses.
 */
package com.quadara.yogrt.android.utils;

public class ConstantYogrt {
    public static final String PREF_KEY_TOKEN = "token";
    public static final String PREF_KEY_UID = "uid";
    public static final String PREF_KEY_EMAIL = "email";
    public static final String PREF_KEY_GOOGLEPAY = "google_play";
    public static final String PREF_KEY_LAST_LATITUDE = "last_latitude";
    public static final String PREF_KEY_LAST_LONGITUDE = "last_longitude";
    /**
     * A relative path containing a forward slash, not a key.
     */
    public final static String FOLDER_REFERENCE_CODE = "yogrt/reference";
    public static final String BUNDLE_SECURITY_CODE = "bundle_security_code";
    public static final String BUNDLE_PHONE_NUMBER  = "phone_number";
    public static final String BUNDLE_PHONE_VERIFICODE  = "phone_verificode";
    public static final String BUNDLE_PHONE_MIN_LENGTH  = "phone_min_length";
    public static final String BUNDLE_PHONE_MATCH  = "phone_match";

}
