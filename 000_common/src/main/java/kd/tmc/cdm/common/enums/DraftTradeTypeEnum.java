package kd.tmc.cdm.common.enums;

/**
 * 票据交易类型
 */
public enum DraftTradeTypeEnum {
    ENDORSE("endorse", "背书"),
    DISCOUNT("discount", "贴现"),
    PLEDGE("pledge", "质押"),
    RLSPLEDGE("rlspledge", "解除质押"),
    COLLECT("collect", "托收"),
    TRUSTEESHIP("trusteeship", "托管"),
    RETRIEVE("retrieve", "追索"),
    PAYOFF("payoff", "解付"),
    REFUND("refund", "退票"),
    PAYINTEREST("payinterest", "支付利息"),
    BILLSPLIT("billsplit", "拆票");

    private final String value;
    private final String name;

    DraftTradeTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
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
}
