/*
 * Lists the two business types of a guarantee registration bill. Each constant pairs the code
 * stored in biztype with a Chinese display name, and both are returned by the getters.
 */
package kd.tmc.cdm.common.enums;

/**
 * 保贴登记单（cdm_guarantee_discount）的业务类型（biztype）
 */
public enum GuaranteeTradeTypeEnum {
    GUARANTEE("guarantee", "保贴登记"),
    UN_GUARANTEE("unguarantee", "解除保贴登记");

    private final String value;
    private final String name;

    GuaranteeTradeTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
