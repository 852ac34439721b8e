/*
 * Maps the interface type to the value sent as isNewECDS: "0" for the new generation and "1" for
 * the original interface, so the lower code is the newer one; comparisons go through getValue.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票接口类型（电票业务单的 interfacetype，银企报文的 isNewECDS）：0 新一代票据（票据包、子票区间），1 原电票（ECDS）
 */
public enum EleDraftIsNewECDS {
    NEW("0", "新一代票据"),
    OLD("1", "原电票");

    private final String value;
    private final String name;

    EleDraftIsNewECDS(String value, String name) {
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
