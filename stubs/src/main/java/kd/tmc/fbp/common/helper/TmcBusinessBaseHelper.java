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

    /** An amount as shown: thousands separated, rounded half up to the scale (0 when empty). */
    public static String formatDecimal(java.math.BigDecimal amount, int scale) {
        StringBuilder pattern = new StringBuilder("#,##0");
        for (int i = 0; i < scale; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        java.text.DecimalFormat format = new java.text.DecimalFormat(pattern.toString());
        format.setRoundingMode(java.math.RoundingMode.HALF_UP);
        return format.format(amount == null ? java.math.BigDecimal.ZERO : amount);
    }

    /** The organization's base (bookkeeping) currency: the basecurrency of the stored bos_org, null when none is set. */
    public static kd.bos.dataentity.entity.DynamicObject getBaseCurrency(Long orgId) {
        if (orgId == null) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}
