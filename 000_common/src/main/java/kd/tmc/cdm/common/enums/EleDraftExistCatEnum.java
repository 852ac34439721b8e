/*
 * Lists the electronic-draft query categories stored in querydrafttype: held, previously held,
 * waiting to sign, pre-registered, accepted and general draft information, each with a display
 * name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电子票据查询类别（电票业务单的 querydrafttype）
 */
public enum EleDraftExistCatEnum {
    HOLD("hold", "持有票据"),
    HISTORYHOLD("historyhold", "历史持有票据"),
    REPLY("reply", "待签收票据"),
    PREREGISTER("preregister", "预登记票据"),
    ACCEPTNOTE("acceptnote", "承兑票据"),
    INFO("info", "票据信息");

    private final String value;
    private final String name;

    EleDraftExistCatEnum(String value, String name) {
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
