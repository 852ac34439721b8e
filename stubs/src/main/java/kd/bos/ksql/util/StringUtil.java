// Stand-in for the platform's kd.bos.ksql.util.StringUtil: text checks.
package kd.bos.ksql.util;

public class StringUtil {

    /** True for null or an empty text. */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
