// Stand-in for the platform's kd.bos.context.RequestContext: the user and org the scenario runs as.
package kd.bos.context;

public class RequestContext {
    /**
     * One shared instance with fixed defaults, unlike the platform's per-thread request context.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private long orgId = 1L;
    private String userName = "user";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUser(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
