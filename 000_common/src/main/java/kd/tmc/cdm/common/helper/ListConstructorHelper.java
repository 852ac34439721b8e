/*
 * Builds lookup-list parameters for picking bank accounts, suppliers, customers or employee payee
 * records. Each public method only chooses an entity and a filter. lookUp turns that into a modal
 * bos_listf7 lookup with the filter added to the list filters. The two
 * getAccountbanksInfoShowParameter overloads differ in taking either an org id or a filter the
 * caller has already built.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 账户选择列表（F7）的打开参数
 */
public class ListConstructorHelper {

    /** 组织的银行账户（bd_accountbanks，company 为该组织） */
    public static ListShowParameter getAccountbanksInfoShowParameter(Object orgId) {
        return lookUp("bd_accountbanks", new QFilter("company.id", "=", orgId));
    }

    /** 组织正常状态的银行账户 */
    public static ListShowParameter getBankAccountShowParameter(Object orgId) {
        // Adds BankAccountHelper's normal-status filter to the org filter.
        return lookUp("bd_accountbanks", new QFilter("company.id", "=", orgId).and(BankAccountHelper.getNormalBankStatusFilter()));
    }

    /** 供应商（带银行信息 entry_bank） */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId) {
        // Filters on the record id itself, so the list shows only that one supplier; the customer
        // lookup below works the same way.
        return lookUp("bd_supplier", new QFilter("id", "=", supplierId));
    }

    /** 客户（带银行信息 entry_bank） */
    public static ListShowParameter getCustomerBankInfoShowParameter(Object customerId) {
        return lookUp("bd_customer", new QFilter("id", "=", customerId));
    }

    /** 人员的收款信息（er_payeer，payer 为该人员） */
    public static ListShowParameter getPayeerInfoShowParameter(Object userId) {
        return lookUp("er_payeer", new QFilter("payer.id", "=", userId));
    }

    /** 满足条件的银行账户（bd_accountbanks），条件由调用方组好（如组织的可用账户且状态正常） */
    public static ListShowParameter getAccountbanksInfoShowParameter(QFilter filter) {
        return lookUp("bd_accountbanks", filter);
    }

    /** 人员已启用的收款账户（er_payeer，payer 为该人员） */
    public static ListShowParameter getErPayeerAcctShowParameter(Object userId) {
        // Combines the payer filter with PayerHelper's enabled filter.
        return lookUp("er_payeer", new QFilter("payer.id", "=", userId).and(PayerHelper.getEnablePayerFilter()));
    }

    private static ListShowParameter lookUp(String entity, QFilter filter) {
        // Each call creates a new parameter, so filters never carry over between calls.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getListFilterParameter().getQFilters().add(filter);
        return parameter;
    }
}
