// Replacement for the treasury base library's kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum: the
// status the bank (through the electronic-banking gateway) gives back for an operation; getValue() is the code
// stored on bills (ebstatus), the same codes as kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus, plus the
// unconfirmed BANK_UNKNOWN.
package kd.tmc.fbp.service.ebservice.enums;

public enum BankReturnStatusEnum {
    EB_PROCESSING("EB_PROCESSING"),
    BANK_PROCESSING("BANK_PROCESSING"),
    BANK_SUCCESS("BANK_SUCCESS"),
    BANK_FAIL("BANK_FAIL"),
    BANK_UNKNOWN("BANK_UNKNOWN");

    private final String value;

    BankReturnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
