package kd.bos.flydb.server.session2.storage;

import java.util.Set;

/**
 * The ids of the open sessions.
 */
public interface SessionManagerStorage {
	/**
	 * Keyed only by session id; no other session data is kept here.
	 */
	void register(String id);
	Set<String> list();
	void unregister(String id);
	boolean exist(String id);
}
