// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils: null-safe text checks.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Whether the value is null or its text blank. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; items != null && i < items.length; i++) {
            s.append(i == 0 ? "" : separator).append(items[i] == null ? "" : items[i]);
        }
        return s.toString();
    }
}
