/*
 * Lists the counterparty kinds, each with the type key stored for it (bd_supplier, bd_customer,
 * bos_org or other) and a display name; stored keys are matched through getValue, not through the
 * constant names.
 */
package kd.tmc.cdm.common.enums;

/**
 * 往来单位类型（质权人、收款人等的类型标识）：供应商、客户、组织、其他
 */
public enum AsstActTypeEnum {
    SUPPLIER("bd_supplier", "供应商"),
    CUSTOMER("bd_customer", "客户"),
    COMPANY("bos_org", "组织"),
    OTHER("other", "其他");

    private final String value;
    private final String name;

    AsstActTypeEnum(String value, String name) {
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
