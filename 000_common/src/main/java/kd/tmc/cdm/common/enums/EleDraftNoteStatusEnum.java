/*
 * Names the new-generation draft states, whose stored values equal their constant names, and
 * derives the business codes of the sign-type trades allowed in each state. getByValue is the
 * shared lookup: getTranTypeByValue and getName both resolve the state through it first.
 */
package kd.tmc.cdm.common.enums;

/**
 * 新一代电子票据的票据状态（票据上的 eledraftstatusnew，电票交易单上的 notestatus）
 */
public enum EleDraftNoteStatusEnum {
    CS01("CS01", "已出票"),
    CS02("CS02", "已承兑"),
    CS03("CS03", "已收票"),
    CS05("CS05", "已终止"),
    CS06("CS06", "已结清");

    private final String value;
    private final String name;

    EleDraftNoteStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按状态值取状态，未知的值返回null
     */
    public static EleDraftNoteStatusEnum getByValue(String value) {
        for (EleDraftNoteStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

    /**
     * 新一代票据在该票据状态下可待签收业务的交易类型（业务代码）：已出票待提示承兑（02），已承兑待提示收票（03），
     * 已收票后的背书、保证、质押、质押解除、提示付款、逾期提示付款（10、17、18、19、20、21）；已终止、已结清及未知的值没有
     */
    public static java.util.List<String> getTranTypeByValue(String value) {
        EleDraftNoteStatusEnum status = getByValue(value);
        if (status == null) {
            return new java.util.ArrayList<>();
        }
        switch (status) {
            case CS01: return new java.util.ArrayList<>(java.util.Arrays.asList("02"));
            case CS02: return new java.util.ArrayList<>(java.util.Arrays.asList("03"));
            case CS03: return new java.util.ArrayList<>(java.util.Arrays.asList("10", "17", "18", "19", "20", "21"));
            default: return new java.util.ArrayList<>();
        }
    }

    /**
     * 状态值的名称，未知的值返回原值
     */
    public static String getName(String value) {
        EleDraftNoteStatusEnum status = getByValue(value);
        return status == null ? value : status.name;
    }
}
