/*
 * Defines the bill trade types, each with a stored key, a display name and the preset
 * document-type id of its business document. Four linear lookups convert between key, name, enum
 * and type id. getType and the static getValue are inverses: getType("discount") is "1002" and
 * getValue("1002") is "discount".
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据交易类型
 */
public enum DraftTradeTypeEnum {
    ENDORSE("endorse", "背书", "1001"),
    DISCOUNT("discount", "贴现", "1002"),
    PLEDGE("pledge", "质押", "1003"),
    RLSPLEDGE("rlspledge", "解除质押", "1004"),
    COLLECT("collect", "托收", "1005"),
    TRUSTEESHIP("trusteeship", "托管", "1006"),
    RETRIEVE("retrieve", "追索", "1007"),
    PAYOFF("payoff", "解付", "1008"),
    REFUND("refund", "退票", "1009"),
    PAYINTEREST("payinterest", "支付利息", "1010"),
    BILLSPLIT("billsplit", "拆票", "1011");

    private final String value;
    private final String name;
    /** 业务处理单预置的单据类型（bos_billtype）的id：每种交易类型一个 */
    private final String type;

    DraftTradeTypeEnum(String value, String name, String type) {
        this.value = value;
        this.name = name;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    /**
     * 交易类型的名称，未知类型返回原值
     */
    public static String getName(String value) {
        for (DraftTradeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return value;
    }

    /**
     * 交易类型值对应的枚举，未知类型返回null
     */
    public static DraftTradeTypeEnum getByValue(String value) {
        for (DraftTradeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 交易类型预置的单据类型id，未知类型返回null
     */
    public static String getType(String value) {
        for (DraftTradeTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.type;
            }
        }
        return null;
    }

    /**
     * 预置单据类型id对应的交易类型，不是预置的单据类型时返回null（取单据类型上交易类型字段的默认值）
     */
    public static String getValue(String type) {
        for (DraftTradeTypeEnum tradeType : values()) {
            if (tradeType.type.equals(type)) {
                return tradeType.value;
            }
        }
        return null;
    }
}
