// Replacement for the treasury base library's kd.tmc.fbp.common.enums.BankAcctStatusEnum: the states of a bank
// account (bd_accountbanks.acctstatus).
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    NORMAL("normal"),
    FREEZE("freeze"),
    CLOSING("closing"),
    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
