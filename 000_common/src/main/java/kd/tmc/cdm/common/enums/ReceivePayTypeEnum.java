/*
 * Holds the codes for a draft's rptype: receivebill for drafts received and paybill for drafts
 * issued. getValue returns the code compared against stored data.
 */
package kd.tmc.cdm.common.enums;

/**
 * 收付类型：票据是收到的（应收票据）还是开出的（应付票据），即票据上的 rptype
 */
public enum ReceivePayTypeEnum {
    RECEIVEBILL("receivebill", "收票"),
    PAYBILL("paybill", "付票");

    private final String value;
    private final String name;

    ReceivePayTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
