package kd.tmc.cdm.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 出纳单据通用方法
 */
public class CasHelper {

    private static final String[] HEAD_AMOUNTS = {"actpayamt", "fee", "localamt", "dpamt", "dplocalamt", "unmatchamountpay"};
    private static final String[] ENTRY_AMOUNTS = {"e_payableamt", "e_payablelocamt", "e_discountamt", "e_discountlocamt",
        "e_actamt", "e_localamt", "e_lockamt", "e_unlockamt", "e_unsettledamt"};

    /**
     * 红冲付款单：复制原付款单为一张新的暂存付款单，金额取反，只保留本次退票的票据行；原付款单没有这些票据时返回null
     *
     * @param oldPayBill 原付款单（cas_paybill，票据在多选基础资料 draftbill.fbasedataid）
     * @param draftIds   退票的票据id
     */
    public static DynamicObject dealReverse(DynamicObject oldPayBill, Set<Long> draftIds) {
        DynamicObjectCollection drafts = oldPayBill.getDynamicObjectCollection("draftbill");
        boolean hasDraft = drafts.stream().anyMatch(d -> d.getDynamicObject("fbasedataid") != null
                && draftIds.contains(d.getDynamicObject("fbasedataid").getLong("id")));
        if (!hasDraft) {
            return null;
        }
        DynamicObject red = TmcDataServiceHelper.clone(oldPayBill);
        red.set("billno", oldPayBill.getString("billno") + "-R");
        red.set("billstatus", "A");
        red.set("paydate", null);
        for (String field : HEAD_AMOUNTS) {
            red.set(field, red.getBigDecimal(field).negate());
        }
        for (DynamicObject entry : red.getDynamicObjectCollection("entry")) {
            for (String field : ENTRY_AMOUNTS) {
                entry.set(field, entry.getBigDecimal(field).negate());
            }
        }
        red.getDynamicObjectCollection("draftbill").removeIf(d -> d.getDynamicObject("fbasedataid") == null
                || !draftIds.contains(d.getDynamicObject("fbasedataid").getLong("id")));
        red.set("sourcebilltype", "cas_paybill");
        red.set("sourcebillid", oldPayBill.getPkValue());
        red.set("isreverse", true);
        return red;
    }
}
