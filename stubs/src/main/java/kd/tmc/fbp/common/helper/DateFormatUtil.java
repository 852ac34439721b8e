// Replacement for the treasury base library's kd.tmc.fbp.common.helper.DateFormatUtil: dates in bank message texts.
package kd.tmc.fbp.common.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {

    /** A bank date text (yyyyMMdd, yyyy-MM-dd or yyyy-MM-dd HH:mm:ss) as a date; null for an empty or unreadable text. */
    public static Date FormatDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        String pattern = t.length() == 8 ? "yyyyMMdd" : t.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(t);
        } catch (ParseException e) {
            return null;
        }
    }
}
