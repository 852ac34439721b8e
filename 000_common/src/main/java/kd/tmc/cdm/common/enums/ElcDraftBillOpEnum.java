/*
 * Describes each electronic-draft operation with its key, display name, bank operation code,
 * message sub-business type and clearing flag. An operation can be resolved from either a key or a
 * sub-business type. Each key is its sub-business type with the underscores removed, so
 * "note_sign_in" and "notesignin" both lead to NOTESIGNIN. Only NOTEDISCOUNT and PRESENTPAYMENT
 * carry "SM00"; the other otherInfo values are the empty string.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票业务操作（电票业务单的 tradetype）。value 为操作标识（即操作编码，也是 tradetype 的值）；
 * subBizType 为银企报文的业务子类型（value 加下划线分词，去掉下划线即 value）；
 * code 为该业务在票据系统中的业务代码（签收、撤回时报给银行的操作码）；
 * otherInfo 为报文的线上清算标识（SM00 线上清算，SM01 线下清算），不涉及资金清算的业务为空。
 */
public enum ElcDraftBillOpEnum {
    REMITREGISTER("remitregister", "出票登记", "01", "remit_register", ""),
    REMITACCEPT("remitaccept", "提示承兑", "02", "remit_accept", ""),
    REMITRECEIVE("remitreceive", "提示收票", "03", "remit_receive", ""),
    TICKETGUARANTEE("ticketguarantee", "出票保证", "04", "ticket_guarantee", ""),
    REMITCONFIRM("remitconfirm", "出票确认", "05", "remit_confirm", ""),
    REMITREVOCATION("remitrevocation", "撤回", "06", "remit_revocation", ""),
    REMITCANCLE("remitcancle", "撤票", "07", "remit_cancle", ""),
    NOTESIGNIN("notesignin", "签收", "08", "note_sign_in", ""),
    NOTESIGNINREJECT("notesigninreject", "拒收", "09", "note_sign_in_reject", ""),
    NOTEENDORSE("noteendorse", "背书转让", "10", "note_endorse", ""),
    NOTEDISCOUNT("notediscount", "贴现", "11", "note_discount", "SM00"),
    NOTECANCLE("notecancle", "撤销", "12", "note_cancle", ""),
    NONNEGOTIABLECANCLE("nonnegotiablecancle", "不得转让撤销", "13", "nonnegotiable_cancle", ""),
    GUARANTEE("guarantee", "保证", "17", "guarantee", ""),
    PLEDGENOTE("pledgenote", "质押", "18", "pledge_note", ""),
    REMOVEPLEDGE("removepledge", "质押解除", "19", "remove_pledge", ""),
    PRESENTPAYMENT("presentpayment", "提示付款", "20", "present_payment", "SM00");

    private final String value;
    private final String name;
    private final String code;
    private final String subBizType;
    private final String otherInfo;

    ElcDraftBillOpEnum(String value, String name, String code, String subBizType, String otherInfo) {
        this.value = value;
        this.name = name;
        this.code = code;
        this.subBizType = subBizType;
        this.otherInfo = otherInfo;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getSubBizType() {
        return subBizType;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    /**
     * 按操作标识取操作（标识中的下划线不计），未知的返回null
     */
    public static ElcDraftBillOpEnum getByValue(String value) {
        String key = value == null ? null : value.replace("_", "");
        for (ElcDraftBillOpEnum op : values()) {
            if (op.value.equals(key)) {
                return op;
            }
        }
        return null;
    }

    /**
     * 按报文业务子类型取操作，未知的返回null
     */
    public static ElcDraftBillOpEnum getBySub(String subBizType) {
        for (ElcDraftBillOpEnum op : values()) {
            if (op.subBizType.equals(subBizType)) {
                return op;
            }
        }
        return getByValue(subBizType);
    }
}
