// Replacement for the treasury base library's kd.tmc.fbp.common.enums.BillStatusEnum: the platform's
// bill statuses (A saved, B submitted, C audited) and the cashier's paid and discarded ones.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), PAYED("D"), DISCARD("E");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
