/*
 * Sets a session's initial state entity when run; submitted through SessionEventHandleService, it
 * runs before any state event submitted after it.
 */
package kd.bos.flydb.server.session2;

import kd.bos.flydb.server.session2.storage.SessionStateEntity;

public class InitSessionEvent implements Runnable {
    private final SessionImpl session;
    private final SessionStateEntity stateEntity;

    public InitSessionEvent(SessionImpl session, SessionStateEntity stateEntity) {
        this.session = session;
        this.stateEntity = stateEntity;
    }

    @Override
    public void run() {
        session.setSessionState(stateEntity);
    }
}
