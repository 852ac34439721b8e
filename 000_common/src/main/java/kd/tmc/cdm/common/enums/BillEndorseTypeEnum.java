/*
 * Defines the endorsement types stored in endorsetype, each with a display name, and resolves a
 * stored key back to that name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 背书类型（收票登记背书分录的 endorsetype）
 */
public enum BillEndorseTypeEnum {
    TRANSFER("transfer", "转让背书"),
    NOTEDISCOUNT("notediscount", "贴现背书"),
    PLEDGE("pledge", "质押背书"),
    PROMISE("promise", "保证"),
    ACCEPTANCE("acceptance", "承兑"),
    INVOICE("invoice", "出票");

    private final String value;
    private final String name;

    BillEndorseTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 背书类型的名称，未知类型返回原值
     */
    public static String getName(String value) {
        for (BillEndorseTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return value;
    }
}
