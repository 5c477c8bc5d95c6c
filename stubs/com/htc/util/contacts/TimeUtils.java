// Stand-in for the vendor framework's time formatting (com.htc.util.contacts.TimeUtils).
package com.htc.util.contacts;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Locale;

public class TimeUtils {
    /** The time of day of a moment, in the 24-hour or the 12-hour clock of the user's locale. */
    public static String getFormatTime(Context context, boolean is24Hour, long time) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String pattern = DateFormat.getBestDateTimePattern(locale, is24Hour ? "Hm" : "hma");
        return DateFormat.format(pattern, time).toString();
    }
}
