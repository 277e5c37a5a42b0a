/*
 * A Button given the default font in its only constructor, the two-argument one that layout XML
 * inflation calls.
 */
package com.quadara.yogrt.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.quadara.yogrt.android.utils.FontUtils;

/**
 * A Button in the SDK's font (FontUtils.getTypeDefault).
 */
public class CustomButton2View extends Button {
	public CustomButton2View(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontUtils.getInstance(context).getTypeDefault());
	}
}
