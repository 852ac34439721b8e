// Replacement for the treasury base library's kd.tmc.fbp.common.model.surety.SuretyBean: what a surety
// (deposit) bill is made from: the secured debt (source bill), its organization, amounts, dates and credit.
package kd.tmc.fbp.common.model.surety;

import java.math.BigDecimal;
import java.util.Date;

public class SuretyBean {
    private Long suretyBillId;
    private Long srcBillId;
    private String srcBillType;
    private String srcBillNo;
    private String bizNo;
    private Long orgId;
    private Long finOrgId;
    private Long debtFinOrgId;
    private Long settleAccountId;
    private Long currencyId;
    private Long debtCurrencyId;
    private BigDecimal amount;
    private BigDecimal debtAmount;
    private Date intDate;
    private String term;
    private Date expireDate;
    private Date debtStartDate;
    private Date debtEndDate;
    private String suretySource;
    private String bizStatus;
    private Long creditId;

    public Long getSuretyBillId() {
        return suretyBillId;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public String getBizNo() {
        return bizNo;
    }

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public Long getDebtFinOrgId() {
        return debtFinOrgId;
    }

    public void setDebtFinOrgId(Long debtFinOrgId) {
        this.debtFinOrgId = debtFinOrgId;
    }

    public Long getSettleAccountId() {
        return settleAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getDebtCurrencyId() {
        return debtCurrencyId;
    }

    public void setDebtCurrencyId(Long debtCurrencyId) {
        this.debtCurrencyId = debtCurrencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getDebtAmount() {
        return debtAmount;
    }

    public void setDebtAmount(BigDecimal debtAmount) {
        this.debtAmount = debtAmount;
    }

    public Date getIntDate() {
        return intDate;
    }

    public String getTerm() {
        return term;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public Date getDebtStartDate() {
        return debtStartDate;
    }

    public void setDebtStartDate(Date debtStartDate) {
        this.debtStartDate = debtStartDate;
    }

    public Date getDebtEndDate() {
        return debtEndDate;
    }

    public String getSuretySource() {
        return suretySource;
    }

    public void setSuretySource(String suretySource) {
        this.suretySource = suretySource;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Long getCreditId() {
        return creditId;
    }

    public void setCreditId(Long creditId) {
        this.creditId = creditId;
    }
}
