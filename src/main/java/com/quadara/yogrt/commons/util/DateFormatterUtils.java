package com.quadara.yogrt.commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatterUtils {

    /**
     * Facebook's MM/dd/yyyy birthday as dd/MM/yyyy; a date in another form (Facebook may give
     * only the year) is returned unchanged.
     */
    public static String formatDate(String date) {
        try {
            // Example: 05/20/1990 becomes 20/05/1990. The parser is lenient by default, so
            // 13/01/1990 gives 01/01/1991.
            return new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                    .format(new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
