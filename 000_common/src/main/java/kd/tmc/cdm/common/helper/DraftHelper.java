package kd.tmc.cdm.common.helper;

import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;

/**
 * 票据通用方法
 */
public class DraftHelper {

    /**
     * 票据交易成功后票据所处的状态（draftbillstatus），不改变票据状态的交易类型（支付利息）返回空串
     *
     * @param tradeType 票据交易类型
     */
    public static String tradeTypeStatus(String tradeType) {
        if (tradeType == null) {
            return "";
        }
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
            return "endorsed";
        } else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
            return "discounted";
        } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
            return "pledged";
        } else if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
            return "collected";
        } else if (DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(tradeType)) {
            return "collocated";
        } else if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            return "payoffed";
        } else if (DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(tradeType)
                || DraftTradeTypeEnum.RETRIEVE.getValue().equals(tradeType)
                || DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)
                || DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
            return "registered";
        }
        return "";
    }
}
