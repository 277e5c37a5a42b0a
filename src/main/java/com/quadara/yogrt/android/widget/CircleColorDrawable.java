/*
 * Paints a filled anti-aliased circle whose diameter is the shorter side of the bounds; alpha and
 * colour filter go to the same Paint.
 */
package com.quadara.yogrt.android.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A circle of one colour, as large as the bounds' shorter side, in their centre.
 */
public class CircleColorDrawable extends Drawable {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleColorDrawable(int color) {
		mPaint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// For example, bounds of 120x80 give a circle of radius 40 at the bounds' centre.
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
				Math.min(bounds.width(), bounds.height()) / 2f, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// The corners outside the circle are left transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
