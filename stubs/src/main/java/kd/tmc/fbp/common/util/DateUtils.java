// Replacement for the treasury base library's kd.tmc.fbp.common.util.DateUtils: date arithmetic and formats.
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** The current date and time. */
    public static Date getCurrentTime() {
        return new Date();
    }

    /** Today, at the start of the day. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** The date at the start (00:00:00.000) of its day. */
    public static Date truncateDate(Date date) {
        return getDataFormat(date, true);
    }

    /** The date as text in the given pattern (e.g. yyyy-MM-dd), empty for no date. */
    public static String formatString(Date date, String pattern) {
        return date == null ? "" : new java.text.SimpleDateFormat(pattern).format(date);
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /** The start (00:00:00.000) or, when isStart is false, the end (23:59:59.999) of the date's day. */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        c.set(Calendar.MINUTE, isStart ? 0 : 59);
        c.set(Calendar.SECOND, isStart ? 0 : 59);
        c.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return c.getTime();
    }
}
