// Replacement for the treasury base library's kd.tmc.fbp.common.enums.AcctClassifyEnum: the class of a bank
// account (bd_accountbanks.acctclassify); an inner account is one kept by the settlement centre.
package kd.tmc.fbp.common.enums;

public enum AcctClassifyEnum {
    INNER_ACCOUNT("B");

    private final String value;

    AcctClassifyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
