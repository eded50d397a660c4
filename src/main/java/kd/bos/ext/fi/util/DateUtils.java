/*
 * Moves dates to the start or end of their day and formats them with a pattern; getCurrentDate
 * applies getDataFormat to the current moment.
 */
package kd.bos.ext.fi.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers shared by the finance extension code.
 */
public class DateUtils {

    /**
     * Today, at the start of the day.
     */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /**
     * The start (00:00:00.000) or the end (23:59:59.999) of the given date's day; null stays null.
     */
    public static Date getDataFormat(Date date, boolean startOfDay) {
        if (date == null) {
            return null;
        }
        // Fields are set in the default time zone; example: 14:35:10.250 becomes 00:00:00.000 or
        // 23:59:59.999 on the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, startOfDay ? 0 : 23);
        calendar.set(Calendar.MINUTE, startOfDay ? 0 : 59);
        calendar.set(Calendar.SECOND, startOfDay ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, startOfDay ? 0 : 999);
        return calendar.getTime();
    }

    public static String formatString(Date date, String pattern) {
        // Creates a new formatter on each call, because SimpleDateFormat keeps internal state and
        // is not thread-safe.
        return new SimpleDateFormat(pattern).format(date);
    }
}
