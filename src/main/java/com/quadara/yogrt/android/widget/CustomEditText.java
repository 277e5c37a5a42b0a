/*
 * An EditText given the default font in its only constructor, the two-argument one that layout XML
 * inflation calls.
 */
package com.quadara.yogrt.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.quadara.yogrt.android.utils.FontUtils;

/**
 * A EditText in the SDK's font (FontUtils.getTypeDefault).
 */
public class CustomEditText extends EditText {
	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontUtils.getInstance(context).getTypeDefault());
	}
}
