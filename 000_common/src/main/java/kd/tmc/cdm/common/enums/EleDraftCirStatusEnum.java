/*
 * Names the circulation states of an electronic draft, whose stored values equal their constant
 * names (TF0101 to TF0501), and looks up their display names.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电子票据流通状态
 */
public enum EleDraftCirStatusEnum {
    TF0101("TF0101", "出票已登记"),
    TF0301("TF0301", "可流通"),
    TF0302("TF0302", "已锁定"),
    TF0303("TF0303", "不可转让"),
    TF0304("TF0304", "已质押"),
    TF0501("TF0501", "已结清");

    private final String value;
    private final String name;

    EleDraftCirStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 流通状态的名称，未知状态返回原值
     */
    public static String getName(String value) {
        for (EleDraftCirStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.name;
            }
        }
        return value;
    }
}
