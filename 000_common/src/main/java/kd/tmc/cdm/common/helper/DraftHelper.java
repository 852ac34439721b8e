/*
 * Collects draft rules shared by draft forms and operations: the status each trade type leads to,
 * promissory-note detection, boolean cdm parameters, derived identity and sub-draft fields, and
 * BOTP link lookups. getBillIds is the central link query. It reads botp_billtracker in either
 * direction and, for upstream bills, also the draft's own source fields. isRefund builds on it to
 * require a payment bill for every draft. The remaining methods clear guarantee fields on a form
 * model and batch-check receivable drafts against received receipt bills.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;

/**
 * 票据通用方法
 */
public class DraftHelper {

    /**
     * 票据交易成功后票据所处的状态（draftbillstatus），不改变票据状态的交易类型（支付利息）返回空串
     *
     * @param tradeType 票据交易类型
     */
    public static String tradeTypeStatus(String tradeType) {
        // Null maps to the empty string, the same as an unknown type.
        if (tradeType == null) {
            return "";
        }
        // Each trade type maps to a fixed status code, e.g. ENDORSE gives "endorsed" and
        // TRUSTEESHIP gives "collocated".
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
            return "endorsed";
        } else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
            return "discounted";
        } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
            return "pledged";
        } else if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
            return "collected";
        } else if (DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(tradeType)) {
            return "collocated";
        } else if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            return "payoffed";
        } else if (DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(tradeType)
                || DraftTradeTypeEnum.RETRIEVE.getValue().equals(tradeType)
                || DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)
                || DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
            return "registered";
        }
        // Any other type, such as interest payment, leaves the draft status unchanged.
        return "";
    }

    /**
     * 票据类型是否本票
     *
     * @param draftBillType 票据类型
     */
    public static boolean isPromissory(DynamicObject draftBillType) {
        return draftBillType != null
                && SettleMentTypeEnum.PROMISSORY.getValue().equals(draftBillType.getString("settlementtype"));
    }

    /**
     * 票据类型是否本票，票据类型可以是票据类型对象或其id
     *
     * @param draftBillType 票据类型或票据类型id
     */
    public static boolean isPromissory(Object draftBillType) {
        // Null is routed to the DynamicObject overload, which returns false. Any other non-object
        // value is treated as a cdm_billtype primary key and loaded.
        if (draftBillType instanceof DynamicObject || draftBillType == null) {
            return isPromissory((DynamicObject) draftBillType);
        }
        return isPromissory(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(draftBillType, "cdm_billtype"));
    }

    /**
     * 组织的票据系统参数（布尔型），未设置时为false
     *
     * @param orgId 组织
     * @param key   参数标识
     */
    public static boolean getCdmParameterBoolean(Long orgId, String key) {
        // Reads the parameter for the organization from the cdm app, looking up the app id on
        // every call.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        Object value = SystemParamServiceHelper.getAppParameter(appId, "08", orgId, key);
        // Accepts a Boolean or its text form. An unset value becomes the string "null", which
        // parses as false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * 设置票据识别码：可分包的票据为 票据号码-子票区间，否则为票据号码；没有票据号码时为空
     *
     * @param bill 应收/应付票据
     */
    public static void setBillCodeinfo(DynamicObject bill) {
        String draftBillNo = bill.getString("draftbillno");
        // A null or blank draft number empties the code.
        if (draftBillNo == null || draftBillNo.trim().isEmpty()) {
            bill.set("billidentitycode", "");
        } else if (bill.getBoolean("issplit")) {
            // For example, draft number N with subbillrange "1-100" gives "N-1-100".
            bill.set("billidentitycode", draftBillNo + "-" + bill.getString("subbillrange"));
        } else {
            bill.set("billidentitycode", draftBillNo);
        }
    }

    /**
     * 开票登记时设置子票信息：可分包的票据子票区间为 开始标识-结束标识，子票数量为区间的个数；
     * 不可分包的票据子票区间为0。票据尚未被使用（无锁定、无已用金额）时，原始子票区间、原始金额取当前值，可用金额为票面金额
     *
     * @param bill 应付票据
     */
    public static void setSubBillInfo(DynamicObject bill) {
        if (bill.getBoolean("issplit")) {
            long start = bill.getLong("subbillstartflag");
            long end = bill.getLong("subbillendflag");
            // Sets the range only when start is at least 1 and end is not below start; otherwise
            // the existing range and quantity stay. Start 1 and end 100 give "1-100" with quantity
            // 100.
            if (start >= 1 && end >= start) {
                bill.set("subbillrange", start + "-" + end);
                bill.set("subbillquantity", end - start + 1);
            }
        } else {
            // Non-splittable drafts get range "0" and zero quantity and flags, whatever was there
            // before.
            bill.set("subbillrange", "0");
            bill.set("subbillquantity", 0L);
            bill.set("subbillstartflag", 0L);
            bill.set("subbillendflag", 0L);
        }
        java.math.BigDecimal amount = bill.getBigDecimal("amount");
        // The originals and the available amount follow the face amount only while lockedamount
        // and usedamount are both zero. Once anything is locked or used, those three fields keep
        // their values.
        if (bill.getBigDecimal("lockedamount").signum() == 0 && bill.getBigDecimal("usedamount").signum() == 0) {
            bill.set("originalsubbillrang", bill.getString("subbillrange"));
            bill.set("originalsubbillamount", amount);
            bill.set("availableamount", amount);
        }
    }

    /**
     * 手工登记应付票据前是否须先完成开票申请：组织启用了开票申请参数（isapply），且票据有结算类别
     *
     * @param orgId          出票组织
     * @param settlementType 票据类型的结算类别
     */
    public static boolean isNeedContorlApply(long orgId, String settlementType) {
        // An empty settlement type returns false before the parameter is read.
        return settlementType != null && !settlementType.isEmpty() && getCdmParameterBoolean(orgId, "isapply");
    }

    /**
     * 与票据有关联关系（BOTP，botp_billtracker）的某类单据，如票据对应的付款单
     *
     * @param draftBillId 票据id
     * @param isSource    true：票据的上游单据（票据由其下推生成，或票据的来源单据）；false：票据的下游单据
     * @param entityName  单据标识
     */
    public static List<Long> getBillIds(Long draftBillId, boolean isSource, String entityName) {
        List<Long> ids = new ArrayList<>();
        if (draftBillId == null || draftBillId == 0L) {
            return ids;
        }
        // Picks the tracker columns by direction. For upstream bills, rows are matched on tbillid
        // and the sbillid is read. For example, draft 10 pushed from payment bill 55 yields [55].
        String self = isSource ? "t" : "s";
        String other = isSource ? "s" : "t";
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", other + "billid", new QFilter[]{
            new QFilter(self + "billid", "=", draftBillId), new QFilter(other + "entity", "=", entityName)})) {
            Long id = link.getLong(other + "billid");
            // Skips repeated ids and ids whose bill no longer exists in the entity.
            if (!ids.contains(id) && QueryServiceHelper.exists(entityName, id)) {
                ids.add(id);
            }
        }
        // For upstream lookups, the draft's own sourcebilltype and sourcebillid are also checked
        // through cdm_draftbillf7. This finds a source that has no tracker row.
        if (isSource) {
            DynamicObject draft = QueryServiceHelper.queryOne("cdm_draftbillf7", "sourcebilltype,sourcebillid",
                    new QFilter[]{new QFilter("id", "=", draftBillId)});
            if (draft != null && entityName.equals(draft.getString("sourcebilltype"))) {
                Long id = draft.getLong("sourcebillid");
                // A zero source id is ignored, and the same duplicate and existence checks apply.
                if (id != 0L && !ids.contains(id) && QueryServiceHelper.exists(entityName, id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * 删除源单与目标单之间的关联关系（BOTP）
     *
     * @param sourceBillId 源单id
     * @param targetBillId 目标单id
     */
    public static void deleteRation(String sourceBillId, String targetBillId) {
        // Both ids are parsed from strings. No entity condition is applied, so every tracker row
        // with this source/target id pair is removed.
        DeleteServiceHelper.delete("botp_billtracker", new QFilter[]{
            new QFilter("sbillid", "=", Long.valueOf(sourceBillId)), new QFilter("tbillid", "=", Long.valueOf(targetBillId))});
    }

    /**
     * 应付票据能否退票：每张票据都有对应的付款单（cas_paybill）
     *
     * @param draftBillIds 票据id
     * @param isSource     true：付款单为票据的上游单据
     */
    public static boolean isRefund(Object[] draftBillIds, boolean isSource) {
        if (draftBillIds == null || draftBillIds.length == 0) {
            return false;
        }
        for (Object id : draftBillIds) {
            // Runs one getBillIds lookup per draft, and the first draft without a payment bill
            // ends the loop with false.
            if (getBillIds(Long.valueOf(id.toString()), isSource, "cas_paybill").isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 票据界面是否从其他页面（报表联查）打开仅供查看：此时隐藏工具栏的业务按钮
     *
     * @param sourceBill 打开票据界面的来源页面标识（自定义参数 sourceBill）
     */
    public static boolean needToHideToolForRecAndPayBill(String sourceBill) {
        // Whitespace-only values count as absent.
        return sourceBill != null && !sourceBill.trim().isEmpty();
    }

    /**
     * 清空票据的保贴信息（复制票据时新票据尚未保贴）
     *
     * @param model 票据界面的数据模型
     */
    public static void resetGuaranteeInfo(kd.bos.entity.datamodel.IDataModel model) {
        // guarantflag is set to the text "0", and the other guarantee fields are cleared to null.
        model.setValue("guarantflag", "0");
        for (String field : new String[]{"guarantbizdate", "guaranttype", "guarantortext", "guarantcreditlimitorg",
            "guarantcreditlimit", "guarantcreditcurrency", "guarantcreditamount", "guaranteeid", "unguarantbizdate"}) {
            model.setValue(field, null);
        }
    }

    /**
     * 已生成收款单并确认收款（收款单 cas_recbill 已收款，billstatus 为 D）的应收票据
     *
     * @param recBillIds 应收票据id
     * @return 其中已确认收款的应收票据id（值为true）
     */
    public static java.util.Map<Long, Boolean> existsRecBillByBatch(Object[] recBillIds) {
        java.util.Map<Long, Boolean> exists = new java.util.HashMap<>();
        if (recBillIds == null || recBillIds.length == 0) {
            return exists;
        }
        List<Long> ids = new ArrayList<>();
        for (Object id : recBillIds) {
            // Ids can be any Object and are parsed through their string form.
            ids.add(Long.valueOf(id.toString()));
        }
        // One query covers every id: receipt bills in status D whose multi-select draftbill
        // contains any of them.
        QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", ids).and(new QFilter("billstatus", "=", "D"));
        for (DynamicObject recBill : kd.bos.servicehelper.BusinessDataServiceHelper.load("cas_recbill", "id,draftbill", new QFilter[]{filter})) {
            for (DynamicObject draft : recBill.getDynamicObjectCollection("draftbill")) {
                DynamicObject draftBill = draft.getDynamicObject("fbasedataid");
                // A receipt bill can list other drafts too, so each line is checked against the
                // requested ids. Drafts without a match are absent from the map rather than mapped
                // to false.
                if (draftBill != null && ids.contains(draftBill.getLong("id"))) {
                    exists.put(draftBill.getLong("id"), Boolean.TRUE);
                }
            }
        }
        return exists;
    }
}
