/*
 * A mutable carrier for one bank journal entry. It records which bill the entry came from, which
 * org, account and currency it books to, and its amount, date, direction and description. It has
 * no logic or validation. DraftTradeBookJournalBuilder creates one per qualifying bill, sets every
 * field, and returns the list to its caller.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 记银行日记账的信息：出纳的记账服务（tmcbookservice）按它登记一笔收支
 */
public class JournalInfo {
    /**
     * Entity name of the source bill, taken from its data entity type.
     */
    private String sourceBillType;
    /**
     * Primary key of the source bill; together with the type it identifies which bill the entry
     * came from.
     */
    private Long sourceBillId;
    private String sourceBillNo;
    private Long orgId;
    private Long accountBankId;
    private Long currencyId;
    /**
     * Always positive when set by DraftTradeBookJournalBuilder, which skips bills whose net amount
     * is zero or less.
     */
    private BigDecimal amount;
    /**
     * The date the entry is booked on; the builder uses the business finish date, otherwise the
     * business date.
     */
    private Date bookDate;
    /** 收支方向：pay 支出，receive 收入 */
    private String direction;
    private String description;

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAccountBankId() {
        return accountBankId;
    }

    public void setAccountBankId(Long accountBankId) {
        this.accountBankId = accountBankId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
