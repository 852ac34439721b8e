/*
 * Collects the ids of the drafts referenced by every entry row of the given bills, as strings and
 * without duplicates.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DraftTradeHelper {
    /**
     * 获取成功锁定的票据Id集合
     */
    public static List<String> getSuccLockDraftIdSet(DynamicObject[] dataEntities){
        // A HashSet drops a draft that appears on several rows or bills, so the returned list has
        // each id once, in no fixed order.
        Set<String> succDraftIdLockSet = new HashSet<>();
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                String draftBillId = draft.getString("id");
                succDraftIdLockSet.add(draftBillId);
            }
        }
        return new ArrayList<>(succDraftIdLockSet);
    }
}
