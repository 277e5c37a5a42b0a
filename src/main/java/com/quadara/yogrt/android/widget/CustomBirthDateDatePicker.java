/*
 * Opens a DatePickerDialog preset to the given date and passes the chosen date back through
 * Callback. Its picker is limited to the range from TimestampUtils before the dialog is shown.
 */
package com.quadara.yogrt.android.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.quadara.yogrt.android.utils.TimestampUtils;

/**
 * A date dialog for a birth date, bounded by TimestampUtils.getCalendarMinDate and
 * getCalendarMaxDate. month is 0-based, as in Calendar.
 */
public class CustomBirthDateDatePicker {

	public interface Callback {
		void onDateSelected(int dayOfMonth, int month, int year);
	}

	public static void showDialog(Context context, int dayOfMonth, int month, int year, final Callback callback) {
		DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// The framework passes year, month, day; they are reordered here to match
				// Callback's day, month, year.
				callback.onDateSelected(dayOfMonth, month, year);
			}
		}, year, month, dayOfMonth);
		// Set on the picker before show, so dates outside the range cannot be chosen.
		dialog.getDatePicker().setMinDate(TimestampUtils.getCalendarMinDate(context));
		dialog.getDatePicker().setMaxDate(TimestampUtils.getCalendarMaxDate(context));
		dialog.show();
	}
}
