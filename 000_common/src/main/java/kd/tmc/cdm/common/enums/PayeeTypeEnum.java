/*
 * Lists the party types a payee, guarantor or pledgee can have. Four are base-data entity names
 * (organization, supplier, customer, user), and other stands for a manually typed name. Each type
 * has a code and a display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 收款人（保证人、质权人）类型：往来单位所属的基础资料，或其他（手工填写名称）
 */
public enum PayeeTypeEnum {
    BOS_ORG("bos_org", "组织"),
    BD_SUPPLIER("bd_supplier", "供应商"),
    BD_CUSTOMER("bd_customer", "客户"),
    BOS_USER("bos_user", "人员"),
    OTHER("other", "其他");

    private final String value;
    private final String name;

    PayeeTypeEnum(String value, String name) {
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
