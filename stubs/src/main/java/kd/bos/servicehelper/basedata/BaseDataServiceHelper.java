// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: exchange rates from the rows of
// bd_exrate_tree in the store ({exctable, orgcur (from), cur (to), excval, effdate, expdate}): the latest rate of
// the table in force on the date; the reverse pair is quoted indirectly (quoteType true); the same currency is 1.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static Map<String, Object> getExchangeRateMap(Long fromCurrencyId, Long toCurrencyId, Long exRateTableId, Date date) {
        Map<String, Object> result = new HashMap<>(4);
        if (Values.same(fromCurrencyId, toCurrencyId)) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        DynamicObject direct = latest(exRateTableId, fromCurrencyId, toCurrencyId, date);
        DynamicObject reverse = direct == null ? latest(exRateTableId, toCurrencyId, fromCurrencyId, date) : null;
        if (direct != null) {
            result.put("exchangeRate", Values.decimal(direct.get("excval")));
            result.put("quoteType", Boolean.FALSE);
        } else if (reverse != null) {
            result.put("exchangeRate", Values.decimal(reverse.get("excval")));
            result.put("quoteType", Boolean.TRUE);
        }
        return result;
    }

    private static DynamicObject latest(Long table, Long from, Long to, Date date) {
        DynamicObject best = null;
        for (DynamicObject row : Store.all("bd_exrate_tree")) {
            if (!Values.same(row.get("orgcur"), from) || !Values.same(row.get("cur"), to)) {
                continue;
            }
            if (table != null && row.get("exctable") != null && !Values.same(row.get("exctable"), table)) {
                continue;
            }
            Date eff = row.getDate("effdate");
            Date exp = row.getDate("expdate");
            if (date != null && ((eff != null && eff.after(date)) || (exp != null && exp.before(date)))) {
                continue;
            }
            if (best == null || Values.compare(eff, best.getDate("effdate")) > 0) {
                best = row;
            }
        }
        return best;
    }
}
