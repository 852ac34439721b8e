/*
 * Lists the three draft dispatch business types by the keys stored in biztype; the two directional
 * keys keep their underscore, as in "allocate_up".
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据调度业务类型（票据调度单 cdm_draftallocation 的 biztype）
 */
public enum DraftAllocateBizTypeEnum {
    /** 票据调拨：池成员之间 */
    ALLOCATE("allocate"),
    /** 票据归集：池成员调入建池组织 */
    ALLOCATE_UP("allocate_up"),
    /** 票据下拨：建池组织调出到池成员 */
    ALLOCATE_DOWN("allocate_down");

    private final String value;

    DraftAllocateBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
