/*
 * Ties a result id to the statement, cursor and session it came from; a copied result gets its own
 * id but can share the cursor.
 */
package kd.bos.flydb.server.session2.storage;

public class ResultSetEntity implements Entity {
	private String id;
	private String stmtId;
	private String cursorId;
	private String sessionId;

	public ResultSetEntity(String id, String stmtId, String cursorId, String sessionId) {
		this.id = id;
		this.stmtId = stmtId;
		this.cursorId = cursorId;
		this.sessionId = sessionId;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getStmtId() {
		return stmtId;
	}

	public String getCursorId() {
		return cursorId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
