/*
 * Gathers the drafts referenced by trade bill entries and acts on them. It loads them by key in
 * two entity forms, maps each draft to its trade bill, finds sub-bills split off by trades, and
 * takes mutex locks on drafts. Every method walks tradeBill.entrys, reads each row's draftbill
 * reference and skips rows that have none.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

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
        // Either id set being null or empty returns an empty map without querying.
        Map<String, DynamicObject> subBillMap = new HashMap<>(8);
        if (draftBillIdSet == null || draftBillIdSet.isEmpty() || tradeBillIdSet == null || tradeBillIdSet.isEmpty()) {
            return subBillMap;
        }
        DynamicObject[] subBills = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,billno,amount,sourcebillid,supperbillid,equaltradebillid",
                new QFilter[]{new QFilter("supperbillid", "in", draftBillIdSet), new QFilter("equaltradebillid", "in", tradeBillIdSet)});
        for (DynamicObject subBill : subBills) {
            // The key joins the trade id and the parent draft id, e.g. "1001_2002". When two
            // sub-bills share a key, the last one loaded wins.
            subBillMap.put(subBill.getLong("equaltradebillid") + "_" + subBill.getLong("supperbillid"), subBill);
        }
        return subBillMap;
    }

    /**
     * 业务处理单分录中的票据（按票据视图 cdm_draftbillf7 读取，保存时写回应收或应付票据）；
     * 不含票据占用服务维护的金额，回写票据时不会覆盖占用服务的结果
     *
     * @param tradeBills 业务处理单（含 entrys.draftbill）
     */
    public static DynamicObject[] getDraftArrByTradeBillArr(DynamicObject[] tradeBills) {
        // LinkedHashSet keeps one key per draft used on several rows and preserves first-seen
        // order.
        Set<Object> draftIds = new LinkedHashSet<>();
        for (DynamicObject tradeBill : tradeBills) {
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                if (draft != null) {
                    draftIds.add(draft.getPkValue());
                }
            }
        }
        if (draftIds.isEmpty()) {
            return new DynamicObject[0];
        }
        DynamicObject[] drafts = BusinessDataServiceHelper.load(draftIds.toArray(), kd.bos.entity.EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        DynamicObject[] selected = new DynamicObject[drafts.length];
        for (int i = 0; i < drafts.length; i++) {
            // Each loaded draft is replaced by a copy without the lock-maintained amounts.
            selected[i] = withoutLockAmounts(drafts[i]);
        }
        return selected;
    }

    /** 票据占用服务自行维护的金额（锁定、可用、已用金额），业务处理单的票据不读取也不回写 */
    private static final Set<String> LOCK_AMOUNTS = new HashSet<>(java.util.Arrays.asList("lockedamount", "availableamount", "usedamount"));

    private static DynamicObject withoutLockAmounts(DynamicObject draft) {
        // Builds a new object of the same type and copies every value except the three lock
        // amounts. It is then marked as coming from the database so it is treated as an existing
        // record.
        DynamicObject selected = new DynamicObject(draft.getDynamicObjectType());
        for (Map.Entry<String, Object> e : draft.values().entrySet()) {
            if (!LOCK_AMOUNTS.contains(e.getKey())) {
                selected.set(e.getKey(), e.getValue());
            }
        }
        selected.getDataEntityState().setFromDatabase(true);
        return selected;
    }

    /**
     * 业务处理单分录所选票据的应收票据（cdm_receivablebill）
     *
     * @param tradeBills 业务处理单（含 entrys.draftbill）
     */
    public static DynamicObject[] getDraftArrByTradeBillArr2(DynamicObject[] tradeBills) {
        // Collects keys the same way, but loads them as receivable bills with every field,
        // including the lock amounts.
        Set<Object> draftIds = new LinkedHashSet<>();
        for (DynamicObject tradeBill : tradeBills) {
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                if (draft != null) {
                    draftIds.add(draft.getPkValue());
                }
            }
        }
        if (draftIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(draftIds.toArray(), kd.bos.entity.EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
    }

    /**
     * 票据id与引用它的业务处理单的对应关系
     *
     * @param tradeBills 业务处理单（含 entrys.draftbill）
     */
    public static Map<Object, DynamicObject> getDraftId2TradeBillMap(DynamicObject[] tradeBills) {
        // A draft referenced by several trade bills maps to the last one in array order.
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject tradeBill : tradeBills) {
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                if (draft != null) {
                    map.put(draft.getPkValue(), tradeBill);
                }
            }
        }
        return map;
    }

    /**
     * 对业务处理单的票据加网络互斥锁（按业务类型，如确认完成 draw），一张票据同一时间只能由一张业务处理单处理
     *
     * @param tradeBills 业务处理单
     * @param billType   加锁的业务类型
     * @return succLockSet：本次加锁成功的票据id；notNeedDealTradeBIllSet：有票据未能加锁的业务处理单id
     */
    public static Map<String, Set<String>> lockByBillId(DynamicObject[] tradeBills, String billType) {
        Set<String> succLockSet = new HashSet<>();
        Set<String> notNeedDeal = new HashSet<>();
        for (DynamicObject tradeBill : tradeBills) {
            List<String> draftIds = new ArrayList<>();
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                if (draft != null) {
                    draftIds.add(String.valueOf(draft.getPkValue()));
                }
            }
            // Requests all locks for one trade bill's drafts in one batch, under group
            // tmc-cdm-business and the given type.
            Map<String, Boolean> got = MutexServiceHelper.batchRequest(draftIds, "tmc-cdm-business", billType);
            for (Map.Entry<String, Boolean> e : got.entrySet()) {
                if (Boolean.TRUE.equals(e.getValue())) {
                    succLockSet.add(e.getKey());
                } else {
                    // A single failed lock marks the whole trade bill as not to be processed.
                    // Locks that did succeed for its other drafts still appear in succLockSet.
                    notNeedDeal.add(String.valueOf(tradeBill.getPkValue()));
                }
            }
        }
        Map<String, Set<String>> result = new HashMap<>(4);
        result.put("succLockSet", succLockSet);
        result.put("notNeedDealTradeBIllSet", notNeedDeal);
        return result;
    }
}
