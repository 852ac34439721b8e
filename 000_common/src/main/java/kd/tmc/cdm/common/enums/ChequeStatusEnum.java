/*
 * Maps cheque states to the codes stored in chequestatus: "0", "2" and "3". No constant carries
 * "1", so that code matches nothing here.
 */
package kd.tmc.cdm.common.enums;

/**
 * 支票状态（cdm_cheque_purch 的 chequestatus）：0 空白，2 已填写（被票据使用），3 已作废
 */
public enum ChequeStatusEnum {
    EMPTY("0", "空白"),
    FILL("2", "已填写"),
    INVALID("3", "已作废");

    private final String value;
    private final String name;

    ChequeStatusEnum(String value, String name) {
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
