// Replacement for the treasury base library's kd.tmc.fbp.common.helper.TmcBusinessBaseHelper: small
// helpers the treasury products share.
package kd.tmc.fbp.common.helper;

import java.util.Collection;
import java.util.StringJoiner;

public class TmcBusinessBaseHelper {

    /** The ids as the list of an SQL "in (...)": 1,2,3 (0 when there is none, so the list matches nothing). */
    public static String idListToString(Collection<?> ids) {
        StringJoiner joined = new StringJoiner(",");
        if (ids != null) {
            for (Object id : ids) {
                if (id != null) {
                    joined.add(String.valueOf(id));
                }
            }
        }
        return joined.length() == 0 ? "0" : joined.toString();
    }
}
