// Stand-in for the host platform's cookie names of the global session.
package kd.bos.session;

public final class SessionKeys {

    private static final String GLOBAL_SESSION = "flyweb_gsid";

    private SessionKeys() {
    }

    public static String getGlobalCookieSessionkey(String tenantCode) {
        return tenantCode == null || tenantCode.isEmpty() ? GLOBAL_SESSION : GLOBAL_SESSION + "_" + tenantCode;
    }

    public static String getGlobalCookieSessionkey(String tenantCode, String accountId) {
        return getGlobalCookieSessionkey(tenantCode) + "_" + accountId;
    }

    public static String getOldGlobalCookieSessionkey() {
        return "gsid";
    }
}
