// Stand-in for the host platform's login helpers.
package kd.bos.login.utils;

import javax.servlet.http.HttpServletRequest;

public final class LoginUtils {

    private LoginUtils() {
    }

    public static String getParamerter(HttpServletRequest request, String name) {
        return request.getParameter(name);
    }
}
