/*
 * Draws a bitmap through a BitmapShader, so only the circle painted by drawCircle shows the image.
 * On each draw the shader's matrix is rebuilt from the current bounds, scaling and centring the
 * bitmap under the circle.
 */
package com.quadara.yogrt.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The bitmap cut to a circle in the centre of the bounds, scaled to fill it; padding (pixels)
 * shrinks the circle's radius.
 */
public class CircleBitmapDrawable extends Drawable {
	private final Bitmap mBitmap;
	private final int mPadding;
	private final BitmapShader mShader;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();

	public CircleBitmapDrawable(Bitmap bitmap, int padding) {
		mBitmap = bitmap;
		mPadding = padding;
		// CLAMP stretches edge pixels if the circle ever reaches past the scaled bitmap.
		mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint.setShader(mShader);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// For example, bounds of 100x80 with a padding of 4 give a radius of 80/2 - 4 = 36.
		float radius = Math.min(bounds.width(), bounds.height()) / 2f - mPadding;
		// the bitmap's shorter side covers the circle's diameter, centred on it
		float scale = radius * 2 / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
		// For example, a 200x300 bitmap in that 72 px circle gets a scale of 72/200 = 0.36,
		// becoming 72x108 and centred on the bounds' centre.
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(bounds.exactCenterX() - mBitmap.getWidth() * scale / 2f,
				bounds.exactCenterY() - mBitmap.getHeight() * scale / 2f);
		mShader.setLocalMatrix(mMatrix);
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		// The bitmap's unscaled size; draw rescales it to whatever bounds it is given.
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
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
		// Everything outside the circle stays transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
