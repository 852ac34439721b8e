// Stand-in for the platform's kd.bos.util.CollectionUtils: null-safe collection checks.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
