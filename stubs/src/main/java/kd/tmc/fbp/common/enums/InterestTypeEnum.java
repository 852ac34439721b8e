// Replacement for the treasury base library's kd.tmc.fbp.common.enums.InterestTypeEnum: the kind of
// interest rate (fixed).
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {
    FIXED("fixed");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
