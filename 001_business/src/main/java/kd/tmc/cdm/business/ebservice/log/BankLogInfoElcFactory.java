/*
 * Builds the log records attached to electronic draft bank requests, either from given values or
 * from a batch of bills.
 */
package kd.tmc.cdm.business.ebservice.log;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;

/**
 * 电票银企请求的日志信息：按业务编号（批次号）、公司、直连账号记
 */
public class BankLogInfoElcFactory {

    public static BankLogInfo generateBankLogInfo(String bizNo, long companyId, String acctNo) {
        return new BankLogInfo(bizNo, companyId, acctNo);
    }

    /** 一批电票的请求：按第一张电票的交易批次号、公司和直连账号记 */
    public static BankLogInfo generateBatchBankLog(List<DynamicObject> bills) {
        // A null or empty batch still gets a record, with empty strings and company id 0.
        if (bills == null || bills.isEmpty()) {
            return new BankLogInfo("", 0L, "");
        }
        DynamicObject bill = bills.get(0);
        DynamicObject company = bill.getDynamicObject("company");
        // Only the first bill is read; a bill without a company logs company id 0.
        return new BankLogInfo(bill.getString("batchseqid"), company == null ? 0L : company.getLong("id"), bill.getString("applicantacctext"));
    }
}
