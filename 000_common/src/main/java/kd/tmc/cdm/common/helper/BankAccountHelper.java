/*
 * Supplies a reusable query filter that keeps only bank accounts whose status is normal.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 银行账户通用方法
 */
public class BankAccountHelper {

    /** 正常状态的银行账户（bd_accountbanks.acctstatus 为 normal）：销户、冻结、变更中的账户不取 */
    public static QFilter getNormalBankStatusFilter() {
        return new QFilter("acctstatus", "=", "normal");
    }
}
