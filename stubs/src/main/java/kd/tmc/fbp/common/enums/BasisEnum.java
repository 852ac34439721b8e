// Replacement for the treasury base library's kd.tmc.fbp.common.enums.BasisEnum: the day-count basis of
// interest (actual days over a 360-day year).
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    Actual_360("actual_360");

    private final String value;

    BasisEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
