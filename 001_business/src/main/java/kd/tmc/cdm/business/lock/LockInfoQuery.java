/*
 * Query criteria for finding locks, made of a source bill type, a source bill id and a standard
 * draft id, each nullable and set through plain setters without validation.
 */
package kd.tmc.cdm.business.lock;

/**
 * 锁定查询条件
 */

public class LockInfoQuery {
    // 源票据类型
    private String souceBillType;
    // 源票据id
    private Long souceBillId;
    // 标准票据id
    private Long draftBillId;

    /**
     * Returns null when no draft id was set, because the field is a boxed Long.
     */
    public Long getDraftBillId() {
        return draftBillId;
    }

    public void setDraftBillId(Long draftBillId) {
        this.draftBillId = draftBillId;
    }

    public Long getSouceBillId() {
        return souceBillId;
    }

    public void setSouceBillId(Long souceBillId) {
        this.souceBillId = souceBillId;
    }

    public String getSouceBillType() {
        return souceBillType;
    }

    public void setSouceBillType(String souceBillType) {
        this.souceBillType = souceBillType;
    }
}
