// Stand-in for the platform's kd.bos.entity.param.AppParam: which application parameter set to read (the
// application, the organization view type and the organization, the accounting book and account).
package kd.bos.entity.param;

public class AppParam {
    private String appNumber;
    private String appId;
    private String viewType;
    private Long orgId;
    private Long actBookId;
    private Long accountingOrgId;

    public AppParam(String appNumber, String appId, String viewType, Long orgId, Long actBookId, Long accountingOrgId) {
        this.appNumber = appNumber;
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
        this.accountingOrgId = accountingOrgId;
    }

    public String getAppNumber() {
        return appNumber;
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

    public Long getActBookId() {
        return actBookId;
    }

    public Long getAccountingOrgId() {
        return accountingOrgId;
    }
}
