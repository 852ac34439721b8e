/*
 * Answers questions about internal partners and partner bank data. getInternalOrg reloads a
 * customer or supplier to read its internal business unit, and isExistInternalBusinessUnit tests
 * that result for null. isInternalOrg works the other way round, asking whether any supplier or
 * customer points at the organization. loadBankInfo picks one bank line from a partner.
 */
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
        // Reloads by primary key and entity name so the stored internal_company takes precedence
        // over the caller's copy. If no stored record exists, the passed object's own field is
        // used.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(partner.getPkValue(), partner.getDataEntityType().getName());
        return stored == null ? partner.getDynamicObject("internal_company") : stored.getDynamicObject("internal_company");
    }

    /**
     * 组织是否为内部单位：有客户或供应商以它为内部业务单元（internal_company）
     *
     * @param org 组织（bos_org）
     */
    public static boolean isInternalOrg(DynamicObject org) {
        if (org == null) {
            return false;
        }
        // One filter serves both queries. Suppliers are checked first, and customers only when no
        // supplier matches.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("internal_company", "=", org.getPkValue());
        return kd.bos.servicehelper.QueryServiceHelper.exists("bd_supplier", new kd.bos.orm.query.QFilter[]{filter})
                || kd.bos.servicehelper.QueryServiceHelper.exists("bd_customer", new kd.bos.orm.query.QFilter[]{filter});
    }

    /**
     * 客户或供应商是否对应一个内部业务单元
     *
     * @param partner 客户（bd_customer）或供应商（bd_supplier）
     */
    public static boolean isExistInternalBusinessUnit(DynamicObject partner) {
        return getInternalOrg(partner) != null;
    }

    /**
     * 供应商或客户的一条银行信息
     *
     * @param acctType 往来单位类型（bd_supplier、bd_customer）
     * @param entryId  银行信息行（entry_bank）id
     * @return 账号及开户银行，找不到时为null
     */
    public static SCAccountInfo loadBankInfo(String acctType, Long entryId) {
        if (acctType == null || acctType.isEmpty() || entryId == null) {
            return null;
        }
        DynamicObject partner = BusinessDataServiceHelper.loadSingle(acctType, "id,entry_bank",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("entry_bank.id", "=", entryId)});
        if (partner == null) {
            return null;
        }
        // The query finds the partner that owns the line but loads all its bank lines, so the
        // requested id is picked out here. If no line matches, the method returns null.
        for (DynamicObject bank : partner.getDynamicObjectCollection("entry_bank")) {
            if (entryId.equals(bank.getLong("id"))) {
                return new SCAccountInfo(bank.getString("bankaccount"), bank.getDynamicObject("bank"));
            }
        }
        return null;
    }
}
