/*
 * Names where a bill came from: manual entry, cashier, business application, draft trade
 * processing or draft allocation. Each source is a code plus a display name, and getName looks a
 * code up.
 */
package kd.tmc.cdm.common.enums;

/**
 * 单据来源
 */
public enum SourceEnum {
    HANDREGISTER("hand", "手工登记"),
    CAS("cas", "出纳"),
    APPLY("apply", "业务申请"),
    CDM_DRAFTTRADEBILL("drafttradebill", "票据业务处理"),
    CDM_DRAFT_ALLOCATE("cdm-draftallocate", "票据分配");

    private final String value;
    private final String name;

    SourceEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 来源的名称，未知来源返回原值
     */
    public static String getName(String value) {
        // Compares each constant's code with the input by equals, so a null input matches nothing.
        for (SourceEnum source : values()) {
            if (source.value.equals(value)) {
                return source.name;
            }
        }
        // Unmatched input is returned as given, e.g. getName("import") gives "import" and
        // getName(null) gives null.
        return value;
    }
}
