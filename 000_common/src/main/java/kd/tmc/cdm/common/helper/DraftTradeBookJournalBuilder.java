/*
 * Turns draft business-processing bills into outgoing (pay) bank journal entries. The single
 * static method reads each bill's amounts and references and fills one JournalInfo per bill whose
 * net amount is positive. It keeps no state between calls.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 由票据业务处理单生成银行日记账信息：解付等付款业务记一笔支出，金额为合计金额扣除留存与抵扣的保证金
 */
public class DraftTradeBookJournalBuilder {

    public static List<JournalInfo> doJournalInfoList(List<DynamicObject> tradeBills) {
        List<JournalInfo> journals = new ArrayList<>();
        for (DynamicObject tradeBill : tradeBills) {
            // The net amount is the amount minus the retained deposit minus the deducted deposit.
            // For example, 1000 − 200 − 50 gives 750.
            BigDecimal amount = tradeBill.getBigDecimal("amount").subtract(tradeBill.getBigDecimal("depositamount"))
                    .subtract(tradeBill.getBigDecimal("deductamount"));
            // A bill whose retained and deducted deposits cover the whole amount (net zero or
            // negative) produces no entry, so the returned list can be shorter than the input.
            if (amount.signum() <= 0) {
                continue;
            }
            JournalInfo journal = new JournalInfo();
            journal.setSourceBillType(tradeBill.getDataEntityType().getName());
            journal.setSourceBillId((Long) tradeBill.getPkValue());
            journal.setSourceBillNo(tradeBill.getString("billno"));
            DynamicObject company = tradeBill.getDynamicObject("company");
            // A missing company reference leaves the org id null instead of failing. The account
            // and currency lines below follow the same rule.
            journal.setOrgId(company == null ? null : (Long) company.getPkValue());
            DynamicObject account = tradeBill.getDynamicObject("bankaccount");
            journal.setAccountBankId(account == null ? null : (Long) account.getPkValue());
            DynamicObject currency = tradeBill.getDynamicObject("currency");
            journal.setCurrencyId(currency == null ? null : (Long) currency.getPkValue());
            journal.setAmount(amount);
            // The book date is the business finish date when present, otherwise the business date.
            journal.setBookDate(tradeBill.getDate("bizfinishdate") != null ? tradeBill.getDate("bizfinishdate") : tradeBill.getDate("bizdate"));
            journal.setDirection("pay");
            journal.setDescription(tradeBill.getString("description"));
            journals.add(journal);
        }
        return journals;
    }
}
