/*
 * Helpers for payable drafts: finding the internal org behind a payee or endorsee, and testing
 * whether a draft type is a cheque or promissory note. Both resolvers follow the same path. An org
 * party is returned directly, a customer or supplier is loaded and its internal_company returned,
 * and anything else yields null. They differ only in which fields they read.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应付票据通用方法
 */
public class PayableBillHelp {

    /**
     * 收款人对应的组织：收款人类型为组织时即收款人，为客户或供应商时取其内部业务单元；其他收款人没有对应组织，返回null
     *
     * @param payableBill 应付票据（含 payeetype、receiver）
     */
    public static Object getCompanyIdByRec(DynamicObject payableBill) {
        DynamicObject receiver = payableBill.getDynamicObject("receiver");
        if (receiver == null) {
            return null;
        }
        String payeeType = payableBill.getString("payeetype");
        // The payee type holds an entity name, so for an org payee its own key is already the org
        // id.
        if ("bos_org".equals(payeeType)) {
            return receiver.getPkValue();
        }
        if ("bd_customer".equals(payeeType) || "bd_supplier".equals(payeeType)) {
            // Loads the full customer or supplier record using the entity name held in payeetype.
            // A missing record, or one with no internal company, yields null.
            DynamicObject partner = BusinessDataServiceHelper.loadSingle(receiver.getPkValue(), payeeType);
            DynamicObject internalCompany = partner == null ? null : partner.getDynamicObject("internal_company");
            return internalCompany == null ? null : internalCompany.getPkValue();
        }
        return null;
    }

    /**
     * 被背书人对应的组织：业务处理单的收款人类型（payeetypetext）为组织时即被背书人，为客户或供应商时取其内部业务单元；
     * 其他类型（手填的被背书人）没有对应组织，返回null
     *
     * @param tradeBill 业务处理单（含 payeetypetext、beendorsor）
     */
    public static Object getCompanyIdByBeen(DynamicObject tradeBill) {
        DynamicObject beendorsor = tradeBill.getDynamicObject("beendorsor");
        if (beendorsor == null) {
            return null;
        }
        // Same resolution as getCompanyIdByRec, but the type comes from payeetypetext and the
        // party from beendorsor.
        String payeeType = tradeBill.getString("payeetypetext");
        if ("bos_org".equals(payeeType)) {
            return beendorsor.getPkValue();
        }
        if ("bd_customer".equals(payeeType) || "bd_supplier".equals(payeeType)) {
            DynamicObject partner = BusinessDataServiceHelper.loadSingle(beendorsor.getPkValue(), payeeType);
            DynamicObject internalCompany = partner == null ? null : partner.getDynamicObject("internal_company");
            return internalCompany == null ? null : internalCompany.getPkValue();
        }
        return null;
    }

    /**
     * 票据类型是否为支票或本票（结算类别 check、promissory），二者不做分票、不计子票金额
     *
     * @param draftBillType 票据类型
     */
    public static boolean isCheckOrPromissoryBillType(DynamicObject draftBillType) {
        // A missing type counts as neither kind.
        if (draftBillType == null) {
            return false;
        }
        String settlementType = draftBillType.getString("settlementtype");
        return kd.tmc.cdm.common.enums.SettleMentTypeEnum.CHECK.getValue().equals(settlementType)
                || kd.tmc.cdm.common.enums.SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementType);
    }
}
