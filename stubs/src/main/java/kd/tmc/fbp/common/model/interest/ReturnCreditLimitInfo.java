// Replacement for the treasury base library's kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo: what the
// credit limit service answered to a return of occupied credit (the occupying bill, the returning bill, the
// amount given back).
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;

import kd.tmc.fbp.common.model.CreditLimitInfo;

public class ReturnCreditLimitInfo extends CreditLimitInfo {
    private Long bizBillId;
    private Long returnBillId;
    private BigDecimal returnAmt;

    public ReturnCreditLimitInfo(boolean success, String message, Long bizBillId, Long returnBillId, BigDecimal returnAmt) {
        super(success, message);
        this.bizBillId = bizBillId;
        this.returnBillId = returnBillId;
        this.returnAmt = returnAmt;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public Long getReturnBillId() {
        return returnBillId;
    }

    public BigDecimal getReturnAmt() {
        return returnAmt;
    }
}
