/*
 * Maps a server status code to a localized message string, falling back to something_wrong.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;

import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.commons.constant.ExceptionStatus;

public class ResponseUtils {

    /**
     * The message for a server code; codes without one of their own get something_wrong.
     */
    public static String mappingCode(Context context, int code) {
        // The fallback; for example, 105 (UNAUTHORIZED) matches no branch and yields
        // something_wrong.
        int resId = R.string.something_wrong;
        if (code == ExceptionStatus.TOKEN_INVALID.getCode()) {
            resId = R.string.remind_relogin;
        } else if (code == ExceptionStatus.WRONG_PASSWORD.getCode()) {
            resId = R.string.login_failed_pwd;
        } else if (code == ExceptionStatus.USER_NOT_FOUND.getCode()) {
            resId = R.string.login_failed;
        } else if (code == ExceptionStatus.ALREADY_EXIST.getCode()) {
            resId = R.string.phone_already_used;
        } else if (code == ExceptionStatus.VERIFICATION_FAILED.getCode()) {
            resId = R.string.invalid_vercode;
        }
        return context.getString(resId);
    }
}
