/*
 * Maps three cashier bill statuses used in draft write-back to their one-letter stored codes.
 * Callers read these codes through getValue.
 */
package kd.tmc.cdm.common.enums;

/**
 * 出纳收付款单（cas_paybill / cas_recbill）的单据状态，票据回写付款单时用到的几种
 */
public enum PayBillStatusEnum {
    AUDIT("C", "已审核"),
    PAY("D", "已付款"),
    DRAFTING("J", "票据开具中");

    private final String value;
    private final String name;

    PayBillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
