/*
 * Holds the waiting-to-be-claimed status key "wait", the only claim status defined here.
 */
package kd.tmc.cdm.common.enums;

/**
 * 收款认领通知单的认领状态（cas_claimcenterbill.claimstatus）
 */
public enum ClaimStatusEnum {
    /** 待认领 */
    WAIT("wait");

    private final String value;

    ClaimStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
