/*
 * Builds the layout's background from the customLinearLayout styleable colors when it is inflated
 * from XML. The result is a StateListDrawable with optional entries for disabled, pressed and
 * default, drawn as plain or rounded rectangles. A color of 0 counts as unset and adds no entry.
 * If no color is set, the existing background is left alone.
 */
package com.quadara.yogrt.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.RelativeLayout;

import com.quadara.yogrt.android.sdk.R;

public class CustomRelativeLayout extends RelativeLayout {
	public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyButtonBackground(context, attrs);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyButtonBackground(context, attrs);
	}

	/**
	 * Without attributes, no styled background is built and the inherited background stays.
	 */
	public CustomRelativeLayout(Context context) {
		super(context);
	}
	private void applyButtonBackground(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.customLinearLayout);
		int pressedColor = 0;
		int normalColor = 0;
		int disableColor = 0;
		boolean isRound = false;
		// When the typed array is null or empty, all colors stay 0 and no background is applied.
		if (typedArray != null && typedArray.length() > 0) {
			pressedColor = typedArray.getColor(
					R.styleable.customLinearLayout_pressedColor, 0);
			normalColor = typedArray.getColor(
					R.styleable.customLinearLayout_normalColor, 0);
			disableColor = typedArray.getColor(
					R.styleable.customLinearLayout_disabledColor, 0);
			isRound = typedArray.getBoolean(
					R.styleable.customLinearLayout_showRounded, false);
		}
		float[] r = null;
		if (isRound) {
			int radius = getResources().getDimensionPixelSize(
					R.dimen.button_corner_radius);
			// Eight values give the x and y radius for each of the four corners, all set to the
			// same dimension.
			r = new float[8];
			for (int i = 0; i <= 7; i++) {
				r[i] = radius;
			}
		}
		// A StateListDrawable uses the first entry that matches, so this order matters. Disabled
		// wins over pressed, and the wildcard default must come last: a view that is disabled and
		// pressed shows disableColor.
		StateListDrawable stateListDrawable = null;
		if (disableColor != 0) {
			ShapeDrawable background = new ShapeDrawable();
			if (isRound) {
				background.setShape(new RoundRectShape(r, null, null));
			} else {
				background.setShape(new RectShape());
			}
			background.getPaint().setColor(disableColor);
			// Copying the current padding into the drawable keeps setBackground from changing the
			// view's padding.
			background.setPadding(getPaddingLeft(), getPaddingTop(),
					getPaddingRight(), getPaddingBottom());
			stateListDrawable = new StateListDrawable();
			stateListDrawable
					.addState(new int[] { -android.R.attr.state_enabled },
							background);
		}
		if (pressedColor != 0) {
			ShapeDrawable background = new ShapeDrawable();
			if (isRound) {
				background.setShape(new RoundRectShape(r, null, null));
			} else {
				background.setShape(new RectShape());
			}
			background.getPaint().setColor(pressedColor);
			background.setPadding(getPaddingLeft(), getPaddingTop(),
					getPaddingRight(), getPaddingBottom());
			if (stateListDrawable == null) {
				stateListDrawable = new StateListDrawable();
			}
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
					background);
		}
		if (normalColor != 0) {
			ShapeDrawable background = new ShapeDrawable();
			if (isRound) {
				background.setShape(new RoundRectShape(r, null, null));
			} else {
				background.setShape(new RectShape());
			}
			background.getPaint().setColor(normalColor);
			background.setPadding(getPaddingLeft(), getPaddingTop(),
					getPaddingRight(), getPaddingBottom());
			if (stateListDrawable == null) {
				stateListDrawable = new StateListDrawable();
			}
			stateListDrawable.addState(StateSet.WILD_CARD, background);
		}
		if (stateListDrawable != null) {
			this.setBackground(stateListDrawable);
		}
		// Recycled only after all attribute reads are done.
		if (typedArray != null) {
			typedArray.recycle();
		}
	}
}
