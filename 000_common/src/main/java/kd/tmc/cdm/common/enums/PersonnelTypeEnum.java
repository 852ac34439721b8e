/*
 * Gives two counterparty types: the organization entity name, or other for a party entered by name
 * only. Each constant pairs its stored code with a display name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 往来方类型：担保方等可以是组织，也可以是只录入名称的其他方
 */
public enum PersonnelTypeEnum {
    BOS_ORG("bos_org", "组织"),
    OTHER("other", "其他");

    private final String value;
    private final String name;

    PersonnelTypeEnum(String value, String name) {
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
