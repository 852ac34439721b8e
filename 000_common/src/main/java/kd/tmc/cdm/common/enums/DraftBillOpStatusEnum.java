/*
 * Tracks an electronic-draft document's operation status from init, through waiting for sync, to
 * sync success or failure. The stored keys drop the underscores in the constant names, so
 * WAIT_SYNC stores "waitsync".
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票业务单的操作状态（opstatus）：查询入库、已提交银行待同步、同步成功或失败
 */
public enum DraftBillOpStatusEnum {
    INIT("init", "初始"),
    WAIT_SYNC("waitsync", "待同步"),
    SYNC_SUCCESS("syncsuccess", "同步成功"),
    SYNC_FAIL("syncfail", "同步失败");

    private final String value;
    private final String name;

    DraftBillOpStatusEnum(String value, String name) {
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
