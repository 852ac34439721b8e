// Replacement for the treasury base library's kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum: how a report
// picks its organizations (the filter_queryway values): by organization or by an organization view.
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {
    ORG("org"),
    ORGVIEW("orgview");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
