// Replacement for the treasury base library's kd.tmc.fbp.common.util.DateUtils: date arithmetic and formats.
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** The current date and time. */
    public static java.sql.Timestamp getCurrentTime() {
        return new java.sql.Timestamp(System.currentTimeMillis());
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

    /** The text read in the given pattern (e.g. yyyy-MM-dd); null for empty text. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date in the form " + pattern + ": " + text, e);
        }
    }

    /** The days from the begin date to the end date, both counted (the same day is 1), whatever their times. */
    public static int getDiffDays(Date begin, Date end) {
        long days = Math.round((getDataFormat(end, true).getTime() - getDataFormat(begin, true).getTime()) / 86400000.0);
        return (int) days + 1;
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

    /** The first day (00:00) of the date's month. */
    public static Date getMinMonthDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return truncateDate(c.getTime());
    }

    /** The last day (00:00) of the date's month. */
    public static Date getMaxMonthDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return truncateDate(c.getTime());
    }

    /** The first day (00:00) of the date's quarter. */
    public static Date getFirstSeasonDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return truncateDate(c.getTime());
    }

    /** The last day (00:00) of the date's quarter. */
    public static Date getLastSeasonDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstSeasonDate(date));
        c.add(Calendar.MONTH, 3);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    /** The date so many months before. */
    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    /** The date so many years before. */
    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    /** The date so many days before. */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    /** The date so many years later. */
    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /** The date so many days later (earlier for a negative count). */
    public static Date getNextMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
