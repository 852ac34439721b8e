/*
 * Gives the two outcomes of a dispatch operation on a draft transfer bill detail line, success or
 * fail. Each has a stored code and a display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据调度单明细的调度操作状态
 */
public enum TransBillOpStatusEnum {
    SUCCESS("success", "成功"),
    FAIL("fail", "失败");

    private final String value;
    private final String name;

    TransBillOpStatusEnum(String value, String name) {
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
