/*
 * Carries the outcome of a credit-limit selection as a plain mutable bean: the chosen limit id,
 * the amount used in the document currency, and the limit's currency together with the amount
 * converted into it. Every field stays null until its setter is called.
 */
package kd.tmc.cdm.common.bean;

import java.math.BigDecimal;

/**
 * 授信额度选择（F7）的返回结果（JSON 文本）：所选授信额度、实际占用的业务金额、授信币种及折算后的占用金额
 */
public class CreditLimitF7ResBean {
    private Long creditLimitId;
    private BigDecimal realBizAmt;
    private Long targetCurrencyId;
    private BigDecimal exchangeAmt;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    /** 实际占用的业务金额（单据币种） */
    public BigDecimal getRealBizAmt() {
        return realBizAmt;
    }

    public void setRealBizAmt(BigDecimal realBizAmt) {
        this.realBizAmt = realBizAmt;
    }

    /** 授信额度的币种 */
    public Long getTargetCurrencyId() {
        return targetCurrencyId;
    }

    public void setTargetCurrencyId(Long targetCurrencyId) {
        this.targetCurrencyId = targetCurrencyId;
    }

    /** 折算为授信币种的占用金额 */
    public BigDecimal getExchangeAmt() {
        return exchangeAmt;
    }

    /**
     * exchangeAmt is realBizAmt restated in the currency named by targetCurrencyId; the bean keeps
     * both values as they are set and does no conversion itself.
     */
    public void setExchangeAmt(BigDecimal exchangeAmt) {
        this.exchangeAmt = exchangeAmt;
    }
}
