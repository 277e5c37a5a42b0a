/*
 * A TextView given the default font in its only constructor, the two-argument one that layout XML
 * inflation calls.
 */
package com.quadara.yogrt.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quadara.yogrt.android.utils.FontUtils;

/**
 * A TextView in the SDK's font (FontUtils.getTypeDefault).
 */
public class CustomTextView extends TextView {
	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontUtils.getInstance(context).getTypeDefault());
	}
}
