/*
 * Stores and fetches string values in one named SharedPreferences file, "yogrt-sharepref", under
 * the key constants declared here. Writes and removals open that file with MODE_MULTI_PROCESS and
 * commit synchronously. Reads open it with MODE_PRIVATE. The two-argument read returns EMPTY when
 * the key is missing.
 */
package com.quadara.yogrt.android.database;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    public final static String EMPTY = "";
    public static final String PREF_KEY_LAST_LATITUDE = "pref_last_latitude";
    public static final String PREF_KEY_LAST_LONGITUDE = "pref_last_longitude";
    public static final String YOGRT_FBUSERNAME = "fbUserName";

    public static String read(String key, Context context){
        // Falls back to EMPTY, so a missing key and a stored empty string look the same to
        // callers.
        return read(key, context, EMPTY);
    }

    public static void remove(String key, Context context){
        SharedPreferences prefs = context.getSharedPreferences("yogrt-sharepref", Context.MODE_MULTI_PROCESS);
        // commit() writes synchronously on the calling thread before returning.
        prefs.edit().remove(key).commit();
    }

    public static String read(String key, Context context, String defaultString){
        SharedPreferences prefs = context.getSharedPreferences("yogrt-sharepref", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultString);
    }

    public static void write(String key, String value, Context context){
        SharedPreferences prefs = context.getSharedPreferences("yogrt-sharepref", Context.MODE_MULTI_PROCESS);
        prefs.edit().putString(key,value).commit();
    }

}
