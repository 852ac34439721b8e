// Replacement for the treasury base library's kd.tmc.fbp.common.enums.BillSourceEnum: where a bill came
// from (entered by hand).
package kd.tmc.fbp.common.enums;

public enum BillSourceEnum {
    HAND("hand");

    private final String value;

    BillSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
