// Stand-in for the host platform's sign-in sessions: kept in this process's memory.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.util.RevProxyUtil;

public final class SessionManager {

    static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();
    private static final String CSRF_TOKEN = "csrfToken";

    private SessionManager() {
    }

    /**
     * Stores the attributes under a new session id; with global set, the id is also sent as the
     * global session cookie of the request's tenant.
     */
    public static String newSession(HttpServletRequest request, HttpServletResponse response,
                                    Map<String, String> attributes, boolean global) {
        String id = UUID.randomUUID().toString();
        Map<String, String> session = new HashMap<>(attributes);
        session.put(CSRF_TOKEN, UUID.randomUUID().toString());
        SESSIONS.put(id, session);
        if (global) {
            Cookie cookie = new Cookie(SessionKeys.getGlobalCookieSessionkey(RevProxyUtil.getTenantCode(request)), id);
            cookie.setPath("/");
            response.addCookie(cookie);
        }
        return id;
    }

    public static String getCSRFTokenValue(String sessionId) {
        Map<String, String> session = SESSIONS.get(sessionId);
        return session == null ? null : session.get(CSRF_TOKEN);
    }
}
