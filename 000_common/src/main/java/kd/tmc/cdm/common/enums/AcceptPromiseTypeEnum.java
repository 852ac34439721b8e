/*
 * Holds the single marker "other" for an acceptance guarantor given by name only; getValue returns
 * the text to compare with acceptpromisertype.
 */
package kd.tmc.cdm.common.enums;

/**
 * 承兑保证人类型（acceptpromisertype）：取保证人基础资料的实体名，不在基础资料中的为其他
 */
public enum AcceptPromiseTypeEnum {
    /** 其他：只填保证人名称 */
    OTHER("other");

    private final String value;

    AcceptPromiseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
