// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.param;

/** Which app parameters to read: the app's, for an org view type and an org. */
public class AppParam {
    private String appId;
    private String viewType;
    private Long orgId;
    private Long accountBookId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, Long orgId, Long accountBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.accountBookId = accountBookId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public String toString() {
        return "AppParam{app=" + appId + ", viewType=" + viewType + ", org=" + orgId + ", accountBook=" + accountBookId + "}";
    }
}
