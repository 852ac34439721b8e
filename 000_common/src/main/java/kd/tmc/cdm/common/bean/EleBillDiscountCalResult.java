/*
 * Reports the outcome of a discount trial: a success flag, a failure message, and per-draft
 * details that reuse EleBillDiscountCalDetail.
 */
package kd.tmc.cdm.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 电票贴现试算结果
 */
public class EleBillDiscountCalResult {
    /** 是否试算成功 */
    private boolean successFlg;
    /** 失败原因 */
    private String responseMsg;
    /** 每张票据的试算明细 */
    private List<EleBillDiscountCalDetail> details = new ArrayList<>();

    /**
     * Defaults to false, so a result whose flag was never set reads as a failure.
     */
    public boolean isSuccessFlg() {
        return successFlg;
    }

    public void setSuccessFlg(boolean successFlg) {
        this.successFlg = successFlg;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    /**
     * Starts as an empty list, so even a failed result can be iterated without a null check,
     * unless setDetails was given null.
     */
    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }
}
