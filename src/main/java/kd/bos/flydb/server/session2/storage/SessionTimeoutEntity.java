/*
 * A session id with the timestamp of its last update; the timestamp is the only field a setter can
 * change.
 */
package kd.bos.flydb.server.session2.storage;

public class SessionTimeoutEntity implements Entity {
	private String id;
	private long lastUpdateTimestamp;

	public SessionTimeoutEntity(String id, long lastUpdateTimestamp) {
		this.id = id;
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}

	@Override
	public String getId() {
		return id;
	}

	public long getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}
}
