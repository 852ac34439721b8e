/*
 * Holds the two sign-opinion codes of a pending e-draft, accept or reject, exposed through
 * getValue.
 */
package kd.tmc.cdm.common.enums;

/**
 * 签收通知单的签收意见（待签收电票的 signopinion）：同意签收或拒绝签收
 */
public enum SignOpinionEnum {
    /** 同意签收 */
    SIGN("sign"),
    /** 拒绝签收 */
    REJECT("reject");

    private final String value;
    SignOpinionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
