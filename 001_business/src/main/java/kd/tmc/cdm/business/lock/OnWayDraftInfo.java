/*
 * Identifies a draft locked as in transit together with the source bill that holds the lock, with
 * an optional amount carried alongside.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * 在途票据信息：被旧锁锁定的票据及锁定它的来源单据
 */
public class OnWayDraftInfo {
    /** 票据id */
    private final Long draftId;
    /** 锁定来源单据类型 */
    private final String sourceBillType;
    /** 锁定来源单据id */
    private final Long sourceBillId;
    /** 票据金额 */
    private BigDecimal amount;

    /**
     * The constructor takes primitive ids, so the stored Long fields are never null.
     */
    public OnWayDraftInfo(long draftId, String sourceBillType, long sourceBillId) {
        this.draftId = draftId;
        this.sourceBillType = sourceBillType;
        this.sourceBillId = sourceBillId;
    }

    public Long getDraftId() {
        return draftId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Equality uses only the draft id, source bill type and source bill id; amount is ignored, so
     * two entries that differ only in amount count as one in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OnWayDraftInfo)) {
            return false;
        }
        OnWayDraftInfo other = (OnWayDraftInfo) o;
        return Objects.equals(draftId, other.draftId) && Objects.equals(sourceBillType, other.sourceBillType)
                && Objects.equals(sourceBillId, other.sourceBillId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(draftId, sourceBillType, sourceBillId);
    }
}
