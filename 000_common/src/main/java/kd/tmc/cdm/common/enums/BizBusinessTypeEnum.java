/*
 * Names the two pool business types, joining and leaving the pool, by their stored keys "join" and
 * "out", each with a display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据池业务处理单的业务类型
 */
public enum BizBusinessTypeEnum {
    JOIN("join", "入池"),
    OUT("out", "出池");

    private final String value;
    private final String name;

    BizBusinessTypeEnum(String value, String name) {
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
