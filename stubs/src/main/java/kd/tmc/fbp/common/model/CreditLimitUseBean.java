// Replacement for the treasury base library's kd.tmc.fbp.common.model.CreditLimitUseBean: what a bill asks
// of the credit limit service when it occupies a credit limit (the bill, its amounts, dates and limit).
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

public class CreditLimitUseBean {
    /** The occupying bill: its id, entity and number. */
    private Long pkId;
    private String entityName;
    private String billNo;
    /** The bill's upstream bill, when it takes over that bill's occupation. */
    private Long sourceBillId;
    private String sourceType;
    private Long orgId;
    private Long currencyId;
    /** The financial institution (bd_finorginfo) or company (bos_org) that granted the limit. */
    private Long finOrgId;
    private String creditFinType;
    private Long creditTypeId;
    private String creditVariety;
    /** Percentage of the business amount that counts against the limit. */
    private BigDecimal creditRatio;
    private BigDecimal maxAmt;
    private BigDecimal bizAmt;
    private Date startDate;
    private Date endDate;
    private boolean preOccupy;
    private Long creditLimitId;
    private String creditLimitNo;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public String getCreditFinType() {
        return creditFinType;
    }

    public void setCreditFinType(String creditFinType) {
        this.creditFinType = creditFinType;
    }

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public String getCreditVariety() {
        return creditVariety;
    }

    public void setCreditVariety(String creditVariety) {
        this.creditVariety = creditVariety;
    }

    public BigDecimal getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(BigDecimal creditRatio) {
        this.creditRatio = creditRatio;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public String getCreditLimitNo() {
        return creditLimitNo;
    }

    public void setCreditLimitNo(String creditLimitNo) {
        this.creditLimitNo = creditLimitNo;
    }

    /** The bean as JSON text (as it travels to the credit limit selection). */
    @Override
    public String toString() {
        return com.alibaba.fastjson.JSON.toJSONStringWithDateFormat(this, "yyyy-MM-dd");
    }
}
