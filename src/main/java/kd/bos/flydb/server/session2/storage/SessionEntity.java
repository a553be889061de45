/*
 * A session id with its closed flag, which is the only field that can change after construction.
 */
package kd.bos.flydb.server.session2.storage;

public class SessionEntity implements Entity {
	private String id;
	private boolean closed;

	public SessionEntity(String id, boolean closed) {
		this.id = id;
		this.closed = closed;
	}

	@Override
	public String getId() {
		return id;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}
}
