/*
 * Holds the single issue-guarantor type code for a guarantor who is not in base data; getValue
 * returns that stored code.
 */
package kd.tmc.cdm.common.enums;

/**
 * 出票保证人类型（issuepromisertype）：取保证人基础资料的实体名，不在基础资料中的为其他
 */
public enum IssuePromiseTypeEnum {
    /** 其他：只填保证人名称 */
    OTHER("other");

    private final String value;

    IssuePromiseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
