/*
 * Turns dd/MM/yyyy birthdate strings into ages, builds the earliest and latest birth instants
 * allowed by the app's age limit resources, formats dates for display, and issues strictly
 * increasing millisecond timestamps. Every method is static except getTime, whose increasing
 * guarantee holds only across calls on the same instance. Both age methods parse with DATE_FORMAT
 * and use the same month and day comparison. Only birthdateToAge clamps the result, using the
 * age_min_limit and age_max_limit resources that getCalendarMinDate and getCalendarMaxDate also
 * use.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.quadara.yogrt.android.sdk.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimestampUtils {
    /**
     * This field is public and not final, and both birthdate methods read it at call time, so
     * reassigning it changes which strings they accept. SimpleDateFormat parses leniently by
     * default, so 31/02/2000 rolls over to 2 March instead of failing.
     */
    public static String DATE_FORMAT = "dd/MM/yyyy";
    /**
     * Thirty days in milliseconds. The L on the last factor makes the final product a long, since
     * 2,592,000,000 does not fit in an int.
     */
    private static final long MONTH_MINI_SECOND = 1000 * 60 * 60 * 24 * 30L;

    private long lastTime = 0l;//last value returned by getTime(), keeps results strictly increasing

    /**
     * Returns 0 for null or empty input and -1 when parsing fails, and neither value is clamped.
     * Otherwise the age starts one below the difference in years and gets that year back once this
     * year's birthday has been reached.
     */
    public static int birthdateToAge(Context context, String birthDate) {
        int age;
        SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_FORMAT);
        if (TextUtils.isEmpty(birthDate)) {
            age = 0;
        } else {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdf1.parse(birthDate));
                int y = cal.get(Calendar.YEAR);
                int m = cal.get(Calendar.MONTH);
                int d = cal.get(Calendar.DAY_OF_MONTH);
                cal = Calendar.getInstance();
                age = cal.get(Calendar.YEAR) - y - 1;
                // Example: born 15/06/2000 and checked on 10/06/2024 gives 24 - 1 = 23. The month
                // is the same and 15 <= 10 is false, so the result stays 23. On or after 15/06 it
                // becomes 24.
                if (m < cal.get(Calendar.MONTH)
                        || (cal.get(Calendar.MONTH) == m && d <= cal
                        .get(Calendar.DAY_OF_MONTH))) {
                    age++;
                }
                // A computed age below the minimum is reported as the minimum and one above the
                // maximum as the maximum, not as the real age.
                if (age < context.getResources().getInteger(R.integer.age_min_limit)) {
                    age = context.getResources().getInteger(R.integer.age_min_limit);
                }
                if (age > context.getResources().getInteger(R.integer.age_max_limit)) {
                    age = context.getResources().getInteger(R.integer.age_max_limit);
                }
            } catch (ParseException e) {
                age = -1;
            }
        }
        return age;
    }

    /**
     * Same parsing and the same 0 and -1 results as birthdateToAge, but it needs no Context and
     * does no clamping. It starts at the difference in years and subtracts one if this year's
     * birthday is still ahead, e.g. born 20/12/1990 and checked on 01/12/2024 gives 34 - 1 = 33.
     */
    public static int birthdateToActualAge(final String birthDate) {
        int age;
        SimpleDateFormat sdf1 = new SimpleDateFormat(DATE_FORMAT);
        if (TextUtils.isEmpty(birthDate)) {
            age = 0;
        } else {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdf1.parse(birthDate));
                int y = cal.get(Calendar.YEAR);
                int m = cal.get(Calendar.MONTH);
                int d = cal.get(Calendar.DAY_OF_MONTH);
                cal = Calendar.getInstance();
                age = cal.get(Calendar.YEAR) - y;
                if (m > cal.get(Calendar.MONTH)
                        || (cal.get(Calendar.MONTH) == m && d > cal
                        .get(Calendar.DAY_OF_MONTH))) {
                    age--;
                }
            } catch (ParseException e) {
                age = -1;
            }
        }
        return age;
    }

    /**
     * If the clock returns the same or an earlier value than last time, the result is the previous
     * value plus one, e.g. two calls within millisecond 1000 return 1000 and then 1001. During
     * bursts of calls the results can run ahead of the real clock.
     */
    public long getTime() {
        long currentTime = System.currentTimeMillis();
        if (currentTime > lastTime) {
            lastTime = currentTime;
        } else {
            lastTime++;
        }
        return lastTime;
    }

    /**
     * Start of today's month and day, age_max_limit years back, at 00:00:00.000 in the default
     * time zone. Calendar is lenient, so on 29 February a target year that is not a leap year
     * rolls over to 1 March.
     */
    public static long getCalendarMinDate(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, (calendar.get(Calendar.YEAR) - context.getResources().getInteger(R.integer.age_max_limit)));
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));//获取HOUR_OF_DAY最小值为0
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
        return calendar.getTimeInMillis();
    }

    /**
     * Last millisecond, 23:59:59.999, of today's month and day, age_min_limit years back, so a
     * birth at any time of that day falls inside the bound.
     */
    public static long getCalendarMaxDate(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, (calendar.get(Calendar.YEAR) - context.getResources().getInteger(R.integer.age_min_limit)));
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));//获取HOUR_OF_DAY最大值为23
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
        return calendar.getTimeInMillis();
    }

    /**
     * Follows the device's short date format setting, so the order of fields and the separators
     * differ between devices.
     */
    public static String getDeviceDateFormat(Context context, Date date) {
        return DateFormat.getDateFormat(context.getApplicationContext()).format(date);
    }

    /**
     * Uses a fixed yyyy.MM.dd pattern with Locale.US so the digits stay ASCII whatever the device
     * language. The time zone is still the device default.
     */
    public static String getHistoryTime(long time) {
        Date date1 = new Date(time);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
        return sdf1.format(date1);
    }
}
