package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础资料通用方法
 */
public class BaseDataHelper {

    /**
     * 客户或供应商对应的内部业务单元（internal_company），不是内部往来方时为null
     *
     * @param partner 客户（bd_customer）或供应商（bd_supplier）
     */
    public static DynamicObject getInternalOrg(DynamicObject partner) {
        if (partner == null) {
            return null;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(partner.getPkValue(), partner.getDataEntityType().getName());
        return stored == null ? partner.getDynamicObject("internal_company") : stored.getDynamicObject("internal_company");
    }
}
