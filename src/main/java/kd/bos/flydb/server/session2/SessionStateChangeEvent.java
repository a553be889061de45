/*
 * When run, records on the session the command it runs, its start time, its state and its info;
 * submitted through SessionEventHandleService, it runs after earlier state events and before later
 * ones.
 */
package kd.bos.flydb.server.session2;

public class SessionStateChangeEvent implements Runnable {
    private final Session session;
    private final long startTime;
    private final String command;
    private final String state;
    private final String info;

    public SessionStateChangeEvent(Session session, long startTime, String command, String state, String info) {
        this.session = session;
        this.startTime = startTime;
        this.command = command;
        this.state = state;
        this.info = info;
    }

    @Override
    public void run() {
        session.updateSessionState(startTime, command, state, info);
    }
}
