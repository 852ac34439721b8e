/*
 * Holds the source trade bill fields read for an exchange; the private constructor prevents
 * instances.
 */
package kd.tmc.cdm.common.property;

/**
 * 票据变更（换票，cdm_draftbillchange）的字段
 */
public class TradeBillChangeProp {

    /**
     * 换票时从来源业务处理单（cdm_drafttradebill）带到换票单的字段：交易类型、单据编号、资金组织、票据类型、币种
     */
    public static final String[] TRADE_BILL_SELECT_PROPERTIES = {"id", "tradetype", "billno", "company", "drafttype", "currency"};

    private TradeBillChangeProp() {
    }
}
