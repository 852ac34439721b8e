/*
 * Lists the states a bill can be in, each with a stored key and a display name, and maps a
 * finished trade type to the state it leaves the bill in.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据状态
 */
public enum DraftBillStatusEnum {
    REGISTERED("registered", "已登记"),
    ENDORSED("endorsed", "已背书"),
    DISCOUNTED("discounted", "已贴现"),
    PLEDGED("pledged", "已质押"),
    COLLECTED("collected", "已托收"),
    COLLOCATED("collocated", "已托管"),
    PAYOFFED("payoffed", "已解付"),
    SPLITED("splited", "已拆分");

    private final String value;
    private final String name;

    DraftBillStatusEnum(String value, String name) {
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
     * 票据交易完成后票据所处的状态（按交易类型），解除质押、退票回到已登记，其他交易类型返回null
     */
    public static String getValue(String tradeType) {
        if (tradeType == null) {
            return null;
        }
        switch (tradeType) {
            case "endorse":
                return ENDORSED.value;
            case "discount":
                return DISCOUNTED.value;
            case "pledge":
                return PLEDGED.value;
            case "collect":
                return COLLECTED.value;
            case "trusteeship":
                return COLLOCATED.value;
            case "payoff":
                return PAYOFFED.value;
            case "billsplit":
                return SPLITED.value;
            case "rlspledge":
            case "refund":
                return REGISTERED.value;
            default:
                return null;
        }
    }
}
