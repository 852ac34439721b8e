/*
 * Defines the three business states of a draft occupation log: processing, success and failure.
 * Each state is a stored code plus a display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据占用日志的业务状态
 */
public enum LogBizStatusEnum {
    PROCESS("process", "处理中"),
    SUCCESS("success", "成功"),
    FAIL("fail", "失败");

    private final String value;
    private final String name;

    LogBizStatusEnum(String value, String name) {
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
