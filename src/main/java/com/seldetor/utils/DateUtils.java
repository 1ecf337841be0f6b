/*
 * Date formatting with a pattern, and the Chinese name of a Calendar day of week.
 */
package com.seldetor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static final String[] WEEK_NAMES = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** Name of a Calendar.DAY_OF_WEEK value (Calendar.SUNDAY is 1). */
    public static String getWeekName(int dayOfWeek) {
        return WEEK_NAMES[(dayOfWeek - 1) % 7];
    }
}
