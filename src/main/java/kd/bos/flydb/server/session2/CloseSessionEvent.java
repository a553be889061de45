/*
 * Closes one session through its SessionManager when run, so the close can wait its turn in the
 * ordered event queue.
 */
package kd.bos.flydb.server.session2;

public class CloseSessionEvent implements Runnable {
    private final SessionManager sessionManager;
    private final String sessionId;

    public CloseSessionEvent(SessionManager sessionManager, String sessionId) {
        this.sessionManager = sessionManager;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        sessionManager.closeSession(sessionId);
    }
}
