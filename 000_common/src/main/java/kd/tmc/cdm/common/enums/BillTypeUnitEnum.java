/*
 * Gives the term units month and day as the keys stored in a bill type's unit and defaultunit
 * fields, with their display names.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据类型期限单位（票据类型上的 unit、defaultunit）：月、日
 */
public enum BillTypeUnitEnum {
    MONTH("month", "月"),
    DAY("day", "日");

    private final String value;
    private final String name;

    BillTypeUnitEnum(String value, String name) {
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
