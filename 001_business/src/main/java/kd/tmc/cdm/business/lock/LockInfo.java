/*
 * Mutable record describing one lock on a draft: the owning bill type and id, the draft id,
 * whether it is locked, the locked amount, a status string and an on-way flag, each exposed
 * through a plain getter and setter.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;

public class LockInfo {

    private String billType;

    /**
     * The ids are boxed Long values, so they stay null until set, while the boolean fields default
     * to false.
     */
    private Long billId;

    private Long draftBillId;

    private boolean lock;

    /**
     * The locked amount is null until set, so callers doing arithmetic on it must handle that
     * case.
     */
    private BigDecimal lockAmt;

    private String status;

    private boolean onWay;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getDraftBillId() {
        return draftBillId;
    }

    public void setDraftBillId(Long draftBillId) {
        this.draftBillId = draftBillId;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOnWay() {
        return onWay;
    }

    public void setOnWay(boolean onWay) {
        this.onWay = onWay;
    }
}
