/*
 * Immutable value holding one bank line of a supplier or customer: the account number and the bank
 * object, both fixed at construction.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商、客户的一条银行信息（entry_bank 行）：账号及开户银行
 */
public class SCAccountInfo {
    private final String account;
    private final DynamicObject bank;

    public SCAccountInfo(String account, DynamicObject bank) {
        this.account = account;
        this.bank = bank;
    }

    public String getAccount() {
        return account;
    }

    public DynamicObject getBank() {
        return bank;
    }
}
