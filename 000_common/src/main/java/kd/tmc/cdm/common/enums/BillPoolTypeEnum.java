/*
 * Names the two bill pool kinds, internal and bank, by their stored keys "inner" and "bank", each
 * with a display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据池类型
 */
public enum BillPoolTypeEnum {
    INNER("inner", "内部票据池"),
    BANK("bank", "银行票据池");

    private final String value;
    private final String name;

    BillPoolTypeEnum(String value, String name) {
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
