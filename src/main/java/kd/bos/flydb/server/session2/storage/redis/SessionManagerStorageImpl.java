/*
 * Keeps the ids of open sessions in one region-prefixed Redis set, shared through static fields by
 * all instances. Every operation resets the set's time-to-live to twice the configured
 * QueryTimeout, so the set expires only after no call touches it for that long.
 */
package kd.bos.flydb.server.session2.storage.redis;

import java.util.Set;

import kd.bos.flydb.common.FlyDBConstants;
import kd.bos.flydb.common.ServerConfig;
import kd.bos.flydb.common.ServerOption;
import kd.bos.flydb.common.util.RedisSet;
import kd.bos.flydb.server.session2.storage.SessionManagerStorage;

public class SessionManagerStorageImpl implements SessionManagerStorage {
	private static final String key = FlyDBConstants.getKeyWithRegion("FLYDB_SESSIONS");
	private static final RedisSet storage = new RedisSet(SessionManagerStorageImpl.class.getName(), key);

	@Override
	public void register(String id) {
		storage.add(id);
		refreshExpireTime();
	}

	@Override
	public Set<String> list() {
		refreshExpireTime();
		return storage.list();
	}

	@Override
	public void unregister(String id) {
		refreshExpireTime();
		storage.remove(id);
	}

	@Override
	public boolean exist(String id) {
		refreshExpireTime();
		return storage.exist(id);
	}

	private void refreshExpireTime() {
		// For example, a QueryTimeout of 600 gives 1200.
		storage.expire(ServerConfig.getSysConfiguration().getInt(ServerOption.QueryTimeout) * 2);
	}
}
