// Stand-in for the platform's kd.bos.entity.param.AppParam: which application parameter set to read (the
// application, the organization view type and the organization).
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private String viewType;
    private Long orgId;

    /**
     * This stub drops appNumber, actBookId and accountingOrgId, unlike the platform's AppParam,
     * which keeps them with getters.
     */
    public AppParam(String appNumber, String appId, String viewType, Long orgId, Long actBookId, Long accountingOrgId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }
}
