/*
 * Defines the two business types a draft occupation log can record, endorsement and pledge. Each
 * type is a stored code paired with a display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据占用日志的业务类型（日志的 biztype）
 */
public enum LogBizTypeEnum {
    ENDORSE("endorse", "背书"),
    PLEDGE("pledge", "质押");

    private final String value;
    private final String name;

    LogBizTypeEnum(String value, String name) {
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
