// Stand-in for the host platform's network address helper.
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public final class NetAddressUtils {

    private NetAddressUtils() {
    }

    public static String getRemoteHost(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
