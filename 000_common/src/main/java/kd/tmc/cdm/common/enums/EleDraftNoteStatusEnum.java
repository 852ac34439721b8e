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
     * 状态值的名称，未知的值返回原值
     */
    public static String getName(String value) {
        EleDraftNoteStatusEnum status = getByValue(value);
        return status == null ? value : status.name;
    }
}
