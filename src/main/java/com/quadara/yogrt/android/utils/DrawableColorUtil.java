/*
 * Builds GradientDrawable shapes from colour and dimen resource ids. Each shape method goes
 * through getRoundDrawable, which sets the fill, an optional stroke and the corner radius.
 * getClickableDrawable combines two drawables into a pressed/normal StateListDrawable. One
 * instance is cached in a static field and holds only the application context.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

/**
 * Builds backgrounds from colour and dimen resource ids. A fill is a colour value, 0 for none.
 */
public class DrawableColorUtil {
    /**
     * GradientDrawable caps the radius at half the shorter side, so this gives round ends.
     */
    private static final float HALF_CIRCLE_RADIUS = 10000f;
    /**
     * Created by the first getInstance call; later calls ignore the context they pass.
     */
    private static DrawableColorUtil mInstance = null;
    private Context mApplicationContext;

    public DrawableColorUtil(Context context) {
        // The application context lets the cached instance live on without holding an activity.
        mApplicationContext = context.getApplicationContext();
    }

    public static DrawableColorUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DrawableColorUtil(context);
        }
        return mInstance;
    }

    public Drawable getHalfCircleDrawable(int colorRes) {
        // Fill only: a stroke width of 0 makes getRoundDrawable skip setStroke.
        return getRoundDrawable(ContextCompat.getColor(mApplicationContext, colorRes), 0, 0, HALF_CIRCLE_RADIUS);
    }

    /**
     * The stroke width is read in whole pixels, while the fill is passed through unchanged as a
     * colour value.
     */
    public Drawable getHalfCircleDrawable(int strokeColorRes, int strokeDimenRes, int fillColor) {
        return getRoundDrawable(fillColor, ContextCompat.getColor(mApplicationContext, strokeColorRes),
                mApplicationContext.getResources().getDimensionPixelSize(strokeDimenRes), HALF_CIRCLE_RADIUS);
    }

    /**
     * The outlined pill inset by its stroke width on each side.
     */
    public Drawable getHalfCircleDrawableOffset(int strokeColorRes, int strokeDimenRes, int fillColor) {
        // For example, a 2 px stroke insets the pill by 2 px on every side, so the whole shape
        // sits 2 px inside the view's edges.
        return new InsetDrawable(getHalfCircleDrawable(strokeColorRes, strokeDimenRes, fillColor),
                mApplicationContext.getResources().getDimensionPixelSize(strokeDimenRes));
    }

    public Drawable getRoundColorDrawable(int colorRes, int radiusDimenRes) {
        // getDimension keeps a fractional radius, whereas stroke widths elsewhere are rounded by
        // getDimensionPixelSize.
        return getRoundDrawable(ContextCompat.getColor(mApplicationContext, colorRes), 0, 0,
                mApplicationContext.getResources().getDimension(radiusDimenRes));
    }

    public Drawable getHollowRoundColorDrawable(int strokeColorRes, int strokeDimenRes, int radiusDimenRes, int fillColor) {
        return getRoundDrawable(fillColor, ContextCompat.getColor(mApplicationContext, strokeColorRes),
                mApplicationContext.getResources().getDimensionPixelSize(strokeDimenRes),
                mApplicationContext.getResources().getDimension(radiusDimenRes));
    }

    public Drawable getClickableDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state must be added before the empty state set, which matches any state; in
        // the other order the normal drawable would always be chosen.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    private Drawable getRoundDrawable(int fillColor, int strokeColor, int strokeWidth, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        // A zero or negative width means no stroke, and strokeColor is then ignored.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
