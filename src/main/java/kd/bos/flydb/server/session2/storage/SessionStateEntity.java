/*
 * Built whole from ten values; afterwards only schema, command, start time, state and info can
 * change, as when a USE moves the schema or a new command starts.
 */
package kd.bos.flydb.server.session2.storage;

/**
 * What a session is doing: the command it runs, since startTime, in which state and on what.
 */
public class SessionStateEntity implements Entity {
	/**
	 * The id is the session's id, the same key the other session entities use.
	 */
	private String id;
	private String username;
	private String database;
	private String schema;
	/**
	 * database, clientInfo and clientType have neither getter nor setter, so they are only stored
	 * and serialized with the entity.
	 */
	private String clientInfo;
	private String clientType;
	private String command;
	private long startTime;
	private String state;
	private String info;

	public SessionStateEntity(String id, String username, String database, String schema, String clientInfo,
			String clientType, String command, long startTime, String state, String info) {
		this.id = id;
		this.username = username;
		this.database = database;
		this.schema = schema;
		this.clientInfo = clientInfo;
		this.clientType = clientType;
		this.command = command;
		this.startTime = startTime;
		this.state = state;
		this.info = info;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * state and info can be set but cannot be read back through this class.
	 */
	public void setState(String state) {
		this.state = state;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
