/*
 * When run, records the session's new schema with a start time through the two-argument
 * updateSessionState; the USE test reads this schema afterwards.
 */
package kd.bos.flydb.server.session2;

public class SessionStateUpdateSchemaEvent implements Runnable {
    private final Session session;
    private final long startTime;
    private final String schema;

    public SessionStateUpdateSchemaEvent(Session session, long startTime, String schema) {
        this.session = session;
        this.startTime = startTime;
        this.schema = schema;
    }

    @Override
    public void run() {
        session.updateSessionState(startTime, schema);
    }
}
