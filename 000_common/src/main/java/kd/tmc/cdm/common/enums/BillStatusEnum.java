/*
 * Maps each document status to its one-letter code, A to D in the order saved, submitted, audited,
 * paid, with a display name; the letters are what is stored, so comparisons go through getValue.
 */
package kd.tmc.cdm.common.enums;

/**
 * 单据状态：暂存、已提交、已审核，以及付款单的已付款
 */
public enum BillStatusEnum {
    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "已审核"),
    PAY("D", "已付款");

    private final String value;
    private final String name;

    BillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
