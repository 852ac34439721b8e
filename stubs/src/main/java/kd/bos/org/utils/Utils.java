// Stand-in for the platform's kd.bos.org.utils.Utils.
package kd.bos.org.utils;

import java.util.List;

public final class Utils {
    private Utils() {
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
