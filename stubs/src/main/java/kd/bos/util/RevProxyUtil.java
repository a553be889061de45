// Stand-in for the host platform's reverse proxy helper: the tenant code is the request
// parameter tenantCode.
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public final class RevProxyUtil {

    private RevProxyUtil() {
    }

    public static String getTenantCode(HttpServletRequest request) {
        return request.getParameter("tenantCode");
    }
}
