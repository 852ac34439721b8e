/*
 * Holds the request body for an electronic-draft discount trial calculation: a batch sequence id,
 * a count, the interface type, and one EleBillDiscountCalDetail per draft.
 */
package kd.tmc.cdm.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 电票贴现试算的银企请求报文体
 */
public class DraftBillDiscountCalRequestBody {
    private String batchSeqId;
    /**
     * totalCount is stored as set and is not derived from details, so it matches details.size()
     * only if the caller sets it that way.
     */
    private int totalCount;
    /** 接口类型（EleDraftIsNewECDS 的值） */
    private String isNewECDS;
    /**
     * Starts as an empty list, so getDetails returns null only after setDetails(null); setDetails
     * keeps the list it is given, not a copy.
     */
    private List<EleBillDiscountCalDetail> details = new ArrayList<>();

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }
}
