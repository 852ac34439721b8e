/*
 * Lists the statuses a bill trade moves through, from pending and in progress to success, partial
 * success or failure, each with a stored key and a display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据交易状态
 */
public enum DraftTranStatusEnum {
    PENDING("pending", "待处理"),
    HANDLEING("handleing", "交易中"),
    SUCCESS("success", "交易成功"),
    PORSUCCESS("porsuccess", "部分成功"),
    FAILING("failing", "交易失败");

    private final String value;
    private final String name;

    DraftTranStatusEnum(String value, String name) {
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
