/*
 * Turns query results of type Q into draft bill DynamicObjects, either as a list or one at a time,
 * for a named entity and draft type. The shared default step copies the electronic-interface
 * fields onto a bill, but only when the query item is a DraftBillInfo.
 */
package kd.tmc.cdm.business.ebservice.draftbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;

public interface IEleDraftBillCreator<Q> {

    List<DynamicObject> createDraftBill(List<Q> queryDataList, String entityName, String draftType, String remark);

    DynamicObject createDraftBill(Q queryData, String entityName, String draftType);

    /**
     * Leaves the bill unchanged for any other query type.
     */
    default void newEleInterfaceFields(DynamicObject draftBill, Q queryData) {
        if (queryData instanceof DraftBillInfo) {
            DraftBillInfo newQueryData = (DraftBillInfo)queryData;
            // An empty bag value is stored as "0".
            draftBill.set("grdbag", StringUtils.isEmpty(newQueryData.getGrdBag()) ? "0" : newQueryData.getGrdBag());
            draftBill.set("cirstatus", newQueryData.getCirStatus());
            draftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(newQueryData.getSubRange()));
            // With no sub range but both start and end numbers present, those numbers are joined
            // as "start,end". Non-numeric numbers make parseLong throw NumberFormatException.
            boolean isSubRangeEmpty = StringUtils.isEmpty(newQueryData.getSubRange()) && StringUtils.isNotEmpty(newQueryData.getStartNo()) && StringUtils.isNotEmpty(newQueryData.getEndNo());
            if (isSubRangeEmpty && Long.parseLong(newQueryData.getStartNo()) > 0L && Long.parseLong(newQueryData.getEndNo()) > 0L) {
                draftBill.set("subrange", EleDraftHelper.tranSubRangeStyle(String.join(",", newQueryData.getStartNo(), newQueryData.getEndNo())));
            }

            // If conversion still leaves the sub range empty, it falls back to "0".
            if (StringUtils.isEmpty(draftBill.getString("subrange"))) {
                draftBill.set("subrange", "0");
            }

            draftBill.set("settleway", newQueryData.getSettleWay());
            draftBill.set("cleartype", newQueryData.getClearType());
        }

    }
}
