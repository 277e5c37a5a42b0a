/*
 * Keeps one instance that loads the default typeface from assets on first use and returns the same
 * Typeface afterwards.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontUtils {
    private static FontUtils mInstance = null;
    protected Context mApplicationContext;
    private Typeface mTypeFaceDefault;
    public FontUtils(Context context) {
        // Only the application context is kept, so the singleton holds no Activity.
        mApplicationContext = context.getApplicationContext();
    }
    /**
     * The first caller's context is used; contexts passed in later calls are ignored.
     */
    public static FontUtils getInstance(Context context){
        if(mInstance == null){
            mInstance = new FontUtils(context);
        }
        return mInstance;
    }

    public Typeface getTypeDefault() {
        if(mTypeFaceDefault == null){
            mTypeFaceDefault = Typeface.createFromAsset(mApplicationContext.getAssets(),"fonts/CalibreApp-Regular.ttf");
        }
        return mTypeFaceDefault;
    }

}
