package kd.tmc.cdm.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 票据业务处理单通用方法
 */
public class TradeBillHelper {

    /**
     * 业务处理单拆分出的子票据
     *
     * @param draftBillIdSet 父票据id
     * @param tradeBillIdSet 业务处理单id
     * @return 键为“业务处理单id_父票据id”，值为该业务拆出的子票据（应收票据）
     */
    public static Map<String, DynamicObject> getTradeBillIdAndSubBillMap(Set<Long> draftBillIdSet, Set<Long> tradeBillIdSet) {
        Map<String, DynamicObject> subBillMap = new HashMap<>(8);
        if (draftBillIdSet == null || draftBillIdSet.isEmpty() || tradeBillIdSet == null || tradeBillIdSet.isEmpty()) {
            return subBillMap;
        }
        DynamicObject[] subBills = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,billno,amount,sourcebillid,supperbillid,equaltradebillid",
                new QFilter[]{new QFilter("supperbillid", "in", draftBillIdSet), new QFilter("equaltradebillid", "in", tradeBillIdSet)});
        for (DynamicObject subBill : subBills) {
            subBillMap.put(subBill.getLong("equaltradebillid") + "_" + subBill.getLong("supperbillid"), subBill);
        }
        return subBillMap;
    }
}
