// Stand-in for the host platform's sign-in session lookup.
package kd.bos.session;

import java.util.Map;

public final class SessionDAOFactory {

    private SessionDAOFactory() {
    }

    /**
     * The session, or null when no session has that id.
     */
    public static SessionDAO getSessionDAO(String sessionId) {
        Map<String, String> attributes = SessionManager.SESSIONS.get(sessionId);
        return attributes == null ? null : new SessionDAO(attributes);
    }
}
