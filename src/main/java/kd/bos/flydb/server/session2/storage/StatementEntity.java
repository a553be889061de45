/*
 * Records which session a prepared statement belongs to, keyed by the statement id.
 */
package kd.bos.flydb.server.session2.storage;

public class StatementEntity implements Entity {
	private String id;
	private String sessionId;

	public StatementEntity(String id, String sessionId) {
		this.id = id;
		this.sessionId = sessionId;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getSessionId() {
		return sessionId;
	}
}
