// Replacement for the treasury base library's kd.tmc.fbp.common.helper.SystemStatusCtrolHelper: an organization's
// cashier initialization (cas_cashmgtinit: standardcurrency, exratetable, currentperiod, periodtype, isfinishinit).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class SystemStatusCtrolHelper {
    private SystemStatusCtrolHelper() {
    }

    /** The organization's cashier initialization, or null when it has none. */
    public static DynamicObject getSystemStatusCtrol(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", null, new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /** The organization's standard currency; thrown when the organization has no cashier initialization. */
    public static DynamicObject getStandardCurrency(Long orgId) {
        DynamicObject init = getSystemStatusCtrol(orgId);
        if (init == null || init.getDynamicObject("standardcurrency") == null) {
            throw new KDBizException(ResManager.loadKDString("组织[%s]未设置出纳初始化的本位币。", "SystemStatusCtrolHelper_0", "tmc-fbp-common", orgId));
        }
        return init.getDynamicObject("standardcurrency");
    }

    /** The organization's standard exchange rate table, or null. */
    public static DynamicObject getStandardExRateTable(Long orgId) {
        DynamicObject init = getSystemStatusCtrol(orgId);
        return init == null ? null : init.getDynamicObject("exratetable");
    }
}
