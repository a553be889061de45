// Stand-in for the host platform's request context: who a request is for, bound to its thread.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private String tenantId;
    private String accountId;
    private String traceId;

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
