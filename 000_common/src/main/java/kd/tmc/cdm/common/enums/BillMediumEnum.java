/*
 * Maps the paper and electronic media to the codes "1" and "2"; only getValue is exposed, and the
 * display name held by each constant has no getter.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据介质（票据类型上的 billmedium）：1 纸质，2 电子
 */
public enum BillMediumEnum {
    PAPER("1", "纸质"),
    ELECTRIC("2", "电子");

    private final String value;
    private final String name;

    BillMediumEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
