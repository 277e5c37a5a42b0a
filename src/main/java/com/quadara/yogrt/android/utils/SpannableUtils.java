package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class SpannableUtils {

    /**
     * The text with the first occurrence of part in the colour colorRes; a null text gives an
     * empty one.
     */
    public static SpannableString genSpannableLow(Context context, String text, String part, int colorRes) {
        if (text == null) {
            return new SpannableString("");
        }
        SpannableString spannable = new SpannableString(text);
        // Only the first match gets coloured: in "a-b-a" with part "a", just the first "a".
        int start = text.indexOf(part);
        // When part doesn't occur, the text comes back uncoloured.
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)),
                    start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
