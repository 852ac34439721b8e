/*
 * Lists the participant kinds for a claim notice. Two constant names differ from their stored
 * keys: USERORG stores "org" and ROLER stores "role". Stored data must therefore be matched
 * through getValue, not name().
 */
package kd.tmc.cdm.common.enums;

/**
 * 认领通知参与人类型（认领通知单 entryentity1.claimtype）：用户、用户组、组织、角色
 */
public enum ClaimAuthorityEnum {
    /** 用户 */
    USER("user"),
    /** 用户组 */
    USERGROUP("usergroup"),
    /** 组织 */
    USERORG("org"),
    /** 角色 */
    ROLER("role");

    private final String value;

    ClaimAuthorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
