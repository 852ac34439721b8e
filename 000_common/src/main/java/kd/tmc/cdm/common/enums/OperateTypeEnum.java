/*
 * Enumerates six operation types that lock or release drafts: finish, cancel finish, delete,
 * complete, cancel complete and undo delete. Each carries the code compared against stored data
 * and a Chinese display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据锁定释放的操作类型
 */
public enum OperateTypeEnum {
    FINISH("finish", "完成"),
    CANCEL("cancel", "取消完成"),
    DELETE("delete", "删除"),
    COMPLETE("complete", "完结"),
    CANCELCOMPLETE("cancelcomplete", "取消完结"),
    ROLLBACKDELETE("rollbackdelete", "撤销删除");

    private final String value;
    private final String name;

    OperateTypeEnum(String value, String name) {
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
