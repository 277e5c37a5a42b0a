/*
 * Puts an image view straight into the window manager as a floating overlay at the given position.
 * Touches become either a click, when the finger is lifted within 100 ms of going down, or a drag
 * that moves the overlay. mParam is the shared layout state: the drag and updatePosition change it
 * and push it with updateViewLayout. sDisplaySize, computed once at construction, limits how far a
 * drag can move the overlay.
 */
package com.quadara.yogrt.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatView extends ImageView {

	/**
	 * Static, so every instance uses the window manager from the most recent call to the overlay
	 * constructor.
	 */
	private static WindowManager mWm;
	public WindowManager.LayoutParams mParam;
	public int mTitleHeight;
	private Point sDisplaySize;
	private long mDownTime;
	private float mTouchStartX;
	private float mTouchStartY;
	public float x;
	public float y;
	private boolean moveable = false;
	private OnClickListener onClickListener;

	public FloatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FloatView(Activity activity, int icon, int x, int y, boolean move, final OnClickListener listener) {
		super(activity);
		init();
		onClickListener = listener;
		moveable = move;
		mWm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		mParam = new WindowManager.LayoutParams();
		mParam.format = PixelFormat.RGBA_8888;
		// Not focusable, so key input still goes to the window behind. No-limits allows the
		// overlay to be placed past the screen edges.
		mParam.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mParam.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		mParam.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mParam.alpha = 1.0f;
		mParam.gravity = Gravity.LEFT | Gravity.TOP;
		mParam.x = x;
		mParam.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mParam.height = WindowManager.LayoutParams.WRAP_CONTENT;
		setImageResource(icon);
		setPadding(20, 20, 20, 20);
		sDisplaySize = new Point();
		int displayWidth;
		int displayHeight;
		// In landscape the reported width and height are swapped. The second branch below swaps
		// them back, so sDisplaySize holds the current on-screen width and height. For example, a
		// 1920x1080 landscape report with mTitleHeight 0 gives displayHeight 1920, displayWidth
		// 1080, and sDisplaySize (1920, 1080).
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			displayHeight = mWm.getDefaultDisplay().getWidth();
			displayWidth = mWm.getDefaultDisplay().getHeight();
		} else {
			displayWidth = mWm.getDefaultDisplay().getWidth();
			displayHeight = mWm.getDefaultDisplay().getHeight();
		}
		Log.i("dai", "window heigth : " + displayHeight);
		mParam.y = y;
		Log.i("dai", "title height = " + mTitleHeight);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			sDisplaySize.x = displayHeight - mTitleHeight;
			sDisplaySize.y = displayWidth;
		} else {
			sDisplaySize.y = displayHeight - mTitleHeight;
			sDisplaySize.x = displayWidth;
		}
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(FloatView.this);
				}
			}
		});
		mWm.addView(this, mParam);
	}

	public FloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

	}

	protected void onClick() {
		if (onClickListener != null) {
			onClickListener.onClick(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		x = event.getRawX();
		y = event.getRawY() - mTitleHeight;

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			long t = System.currentTimeMillis() - mDownTime;
			// For example, a touch held 80 ms counts as a click. One held 150 ms applies a final
			// position update and clears the stored offset.
			if (t < 100) {
				onClick();
			} else {
				updateViewPosition();
				mTouchStartX = mTouchStartY = 0;
			}
			break;

		case MotionEvent.ACTION_DOWN:
			mDownTime = System.currentTimeMillis();
			mTouchStartX = event.getX();
			mTouchStartY = event.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			updateViewPosition();
			break;
		}
		return true;
	}

	private void updateViewPosition() {
		if (moveable) {
			// Subtracting the touch offset keeps the grabbed point under the finger. With raw x
			// 500 and an offset of 30, nx is 470. It is applied only when the view then fits
			// strictly between 0 and sDisplaySize.x.
			int nx = (int) (x - mTouchStartX);
			int ny = (int) (y - mTouchStartY);
			if (nx > 0 && nx + getWidth() < sDisplaySize.x) {
				mParam.x = nx;
			}
			// ny is first raised to at least mTitleHeight, and then checked against the bottom
			// limit in the same way as x.
			if (ny < mTitleHeight) {
				ny = mTitleHeight;
			}
			if (ny > 0 && ny + getHeight() < sDisplaySize.y) {
				mParam.y = ny;
			}
			mWm.updateViewLayout(this, mParam);
		}
	}

	/**
	 * Unlike a drag, this sets the position directly, with no bounds check and no moveable check.
	 */
	public void updatePosition(int x, int y) {
		mParam.x = x;
		mParam.y = y;
		mWm.updateViewLayout(this, mParam);
	}
}
