// Replacement for the treasury base library's kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo: a repayment of
// a deposit (surety bill) whose interest the surety service computes up to the end date.
package kd.tmc.fbp.common.model.surety;

import java.math.BigDecimal;
import java.util.Date;

public class SuretyEntryIntInfo {
    private Long suretyBillId;
    private BigDecimal repayAmt;
    private Date endDate;

    public Long getSuretyBillId() {
        return suretyBillId;
    }

    public void setSuretyBillId(Long suretyBillId) {
        this.suretyBillId = suretyBillId;
    }

    public BigDecimal getRepayAmt() {
        return repayAmt;
    }

    public void setRepayAmt(BigDecimal repayAmt) {
        this.repayAmt = repayAmt;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
