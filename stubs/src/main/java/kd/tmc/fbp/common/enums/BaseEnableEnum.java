// Replacement for the treasury base library's kd.tmc.fbp.common.enums.BaseEnableEnum: the enable flag of
// base data ("1" enabled).
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
