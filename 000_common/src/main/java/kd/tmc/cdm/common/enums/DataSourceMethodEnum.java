/*
 * Tags where an electronic-draft document came from: "bank" for bank direct-link queries and
 * "manual" for hand entry, each with a display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票业务单的数据来源（datasource）：银企直连查询或手工录入
 */
public enum DataSourceMethodEnum {
    BANK("bank", "银企直连"),
    MANUAL("manual", "手工录入");

    private final String value;
    private final String name;

    DataSourceMethodEnum(String value, String name) {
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
