/*
 * Settlement categories of a draft type, each a stored code paired with a display name. getName
 * maps a code to its display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据类型的结算类别
 */
public enum SettleMentTypeEnum {
    BANK("bank", "银行承兑汇票"),
    BUSINESS("business", "商业承兑汇票"),
    CHECK("check", "支票"),
    PROMISSORY("promissory", "本票");

    private final String value;
    private final String name;

    SettleMentTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 类别的名称，未知类别返回原值
     */
    public static String getName(String value) {
        // Linear scan over the four constants. For example, getName("check") yields 支票.
        for (SettleMentTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        // An unmatched code comes back unchanged, e.g. getName("wire") returns "wire". A null code
        // matches nothing and returns null.
        return value;
    }
}
