/*
 * Opens, lists, expires and closes sessions, keeping each session's records in an EntityStorage
 * and its id in the shared set of a SessionManagerStorage. openSession checks login privileges,
 * registers a new id, saves the session and timeout entities, writes the per-session configuration
 * under that id, and then submits an init event and an expire-refresh event. getSession builds a
 * new SessionImpl handle on every call and wires this manager's collaborators into it.
 * closeSession and cleanTimeoutSession delete the entities before dropping the id from the set.
 * The setters supply those collaborators, and the other instance methods read the fields without
 * null checks.
 */
package kd.bos.flydb.server.session2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.flydb.common.ServerConfig;
import kd.bos.flydb.common.ServerOption;
import kd.bos.flydb.common.SessionContextOption;
import kd.bos.flydb.common.config.Configuration;
import kd.bos.flydb.common.config.RedisConfiguration;
import kd.bos.flydb.common.exception.ErrorCode;
import kd.bos.flydb.common.exception.Exceptions;
import kd.bos.flydb.manager.metadata.PrivilegeType;
import kd.bos.flydb.server.ClientType;
import kd.bos.flydb.server.SessionContext;
import kd.bos.flydb.server.core.Ids;
import kd.bos.flydb.server.facade.WorkerAPI;
import kd.bos.flydb.server.session2.storage.EntityStorage;
import kd.bos.flydb.server.session2.storage.SessionEntity;
import kd.bos.flydb.server.session2.storage.SessionManagerStorage;
import kd.bos.flydb.server.session2.storage.SessionStateEntity;
import kd.bos.flydb.server.session2.storage.SessionTimeoutEntity;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class SessionManagerImpl implements SessionManager
{

	private WorkerAPI workerAPI;
	private EntityStorage entityStorage;
	private SessionManagerStorage storage;
	private LoginPermissionVerification loginPermissionVerification;
	private SessionEventHandleService sessionEventHandleService;

	public void setWorkerAPI(WorkerAPI workerAPI) {
		this.workerAPI = workerAPI;
	}

	public void setEntityStorage(EntityStorage entityStorage) {
		this.entityStorage = entityStorage;
	}

	public void setStorage(SessionManagerStorage storage) {
		this.storage = storage;
	}

	public void setLoginPermissionVerification(LoginPermissionVerification loginPermissionVerification) {
		this.loginPermissionVerification = loginPermissionVerification;
	}

	public void setSessionEventHandleService(SessionEventHandleService sessionEventHandleService) {
		this.sessionEventHandleService = sessionEventHandleService;
	}

	/**
	 * Reads the name column of bos_user for the id. A missing row, or any exception from the
	 * query, yields "unknown user", so a failed lookup never stops a session from opening.
	 */
	public static String getUsername(long userId) {
		try (DataSet dataSet = ORM.create().queryDataSet(SessionManagerImpl.class.getSimpleName(), "bos_user", "name",
				new QFilter[]{QFilter.of("id=?", userId)})) {
			return dataSet.hasNext() ? dataSet.next().getString("name") : "unknown user";
		} catch (Exception ignored) {
		}
		return "unknown user";
	}

	/**
	 * Writes the session's options into a RedisConfiguration keyed by the session id: identity and
	 * location from the context, a fixed language, and server-wide options copied from the system
	 * configuration.
	 */
	public void initSessionConfiguration(SessionContext sessionContext, String sessionId) {
		Configuration globalConfiguration = ServerConfig.getSysConfiguration();

		RedisConfiguration configuration = new RedisConfiguration(sessionId);
		configuration.setString(SessionContextOption.AccountId, sessionContext.getAccountId());
		configuration.setString(SessionContextOption.TenantId, sessionContext.getTenantId());
		configuration.setLong(SessionContextOption.UserId, sessionContext.getUserId());
		configuration.setString(SessionContextOption.Username, getUsername(sessionContext.getUserId()));
		configuration.setString(SessionContextOption.Database, sessionContext.getDatabase());
		configuration.setString(SessionContextOption.Schema, sessionContext.getSchema());
		configuration.setString(SessionContextOption.LanguageEnv, "zh_CN");

		configuration.copyOption(ServerOption.AlgoXRegion, globalConfiguration);
		configuration.copyOption(ServerOption.AuthPlugin, globalConfiguration);
		configuration.copyOption(ServerOption.FetchSize, globalConfiguration);
		configuration.copyOption(ServerOption.QueryTimeout, globalConfiguration);
		configuration.copyOption(ServerOption.EnableReadonlyFirst, globalConfiguration);
		// This per-session SessionTimeout is the value that cleanTimeoutSession later reads
		// through session.getConfiguration().
		configuration.copyOption(ServerOption.SessionTimeout, globalConfiguration);
		configuration.copyOption(ServerOption.AlgoXOutputMaxLifeTime, globalConfiguration);
	}

	@Override
	public Session openSession(SessionContext context, String clientInfo, ClientType clientType) {
		// JDBC clients must hold JDBC_CONNECT. Every other client type is checked with an empty
		// privilege list.
		PrivilegeType[] privileges =
				ClientType.JDBC_CLIENT == clientType
						? PrivilegeType.of(PrivilegeType.JDBC_CONNECT) : PrivilegeType.of();
		boolean checkResult = loginPermissionVerification.check(
				context.getUserId(),
				privileges,
				context.getDatabase(),
				context.getSchema()
		);
		// Any failed check is reported as SchemaNotExist, naming the requested database and
		// schema.
		if (!checkResult) {
			throw Exceptions.of(ErrorCode.SchemaNotExist, context.getDatabase(), context.getSchema());
		}

		// The id is added to the shared set before its entities are saved, so that listSession and
		// cleanTimeoutSession can find it.
		String id = Ids.createId();
		storage.register(id);

		SessionEntity sessionEntity = new SessionEntity(id, false);
		// The timeout entity starts with the open time. cleanTimeoutSession measures idleness from
		// its last-update timestamp.
		SessionTimeoutEntity timeoutEntity = new SessionTimeoutEntity(id, System.currentTimeMillis());
		entityStorage.save(sessionEntity);
		entityStorage.save(timeoutEntity);

		// This must run before the runtime context below, because that context reads the username,
		// database and schema back out of this configuration.
		initSessionConfiguration(context, id);

		// The runtime context is closed when this block ends, after both events have been
		// submitted. The returned handle does not hold the context.
		try (ServerRuntimeContext runtimeContext = new ServerRuntimeContext(id);) {
			SessionImpl sessionImpl = getSession(id);
			Configuration configuration = runtimeContext.getConfiguration();
			SessionStateEntity sessionStateEntity = new SessionStateEntity(
					id,
					configuration.getString(SessionContextOption.Username),
					configuration.getString(SessionContextOption.Database),
					configuration.getString(SessionContextOption.Schema),
					clientInfo,
					clientType.name(),
					"Open",
					System.currentTimeMillis(),
					"executing",
					""
			);
			// The init event carries the state entity with the "Open" status. The refresh event
			// later calls expireSession on this manager.
			getEventHandleService().submit(new InitSessionEvent(sessionImpl, sessionStateEntity));
			getEventHandleService().submit(new SessionRefreshExpireTimeEvent(id, this));
			return sessionImpl;
		}
	}

	/**
	 * Submits a state change to "Close" for the session before any of its records are removed.
	 */
	private void beforeCloseSession(String sessionId) {
		Session session = getSession(sessionId);
		SessionStateChangeEvent event = new SessionStateChangeEvent(
				session,
				System.currentTimeMillis(),
				"Close",
				"executing",
				""
		);
		getEventHandleService().submit(event);
	}

	@Override
	public void closeSession(String sessionId) {
		beforeCloseSession(sessionId);
		// The closed flag is saved before the session is closed and its entities deleted; a session
		// whose keys have expired has no entity left to flag.
		SessionEntity sessionEntity = entityStorage.get(sessionId, SessionEntity.class);
		if (sessionEntity != null) {
			sessionEntity.setClosed(true);
			entityStorage.save(sessionEntity);
		}

		// This is a new handle, separate from the one built in beforeCloseSession.
		Session session = getSession(sessionId);
		session.close();

		SessionStateEntity sessionStateEntity = entityStorage.get(sessionId, SessionStateEntity.class);
		SessionTimeoutEntity timeoutEntity = entityStorage.get(sessionId, SessionTimeoutEntity.class);

		// delete ignores null, so an entity that is already gone, including a null sessionEntity,
		// is skipped.
		entityStorage.delete(sessionStateEntity);
		entityStorage.delete(timeoutEntity);
		entityStorage.delete(sessionEntity);

		// The id is removed last. If any step above throws, the id stays listed and
		// cleanTimeoutSession will try to close the session again.
		storage.unregister(sessionId);
	}

	@Override
	public void expireSession(String sessionId, long seconds) {
		SessionEntity sessionEntity = entityStorage.get(sessionId, SessionEntity.class);
		entityStorage.expire(sessionEntity, seconds);

		Session session = getSession(sessionId);
		session.expire(seconds);

		SessionStateEntity sessionStateEntity = entityStorage.get(sessionId, SessionStateEntity.class);
		SessionTimeoutEntity timeoutEntity = entityStorage.get(sessionId, SessionTimeoutEntity.class);

		entityStorage.expire(sessionStateEntity, seconds);
		entityStorage.expire(timeoutEntity, seconds);

		entityStorage.expire(sessionEntity, seconds);
	}

	@Override
	public void asyncCloseSession(String sessionId) {
		// Closes the session through a CloseSessionEvent on the event service instead of on the
		// caller's thread.
		getEventHandleService().submit(new CloseSessionEvent(this, sessionId));
	}

	@Override
	public List<Session> listSession() {
		// Listing also refreshes the set's time-to-live as a side effect.
		Set<String> sessionIds = storage.list();
		List<Session> sessions = new ArrayList<>(sessionIds.size());

		for (String sessionId : sessionIds) {
			sessions.add(getSession(sessionId));
		}

		return sessions;
	}

	@Override
	public SessionImpl getSession(String sessionId) {
		// No check is made that the id is registered, so an unknown id still yields a handle.
		SessionImpl session = new SessionImpl(sessionId);
		session.setWorkerAPI(workerAPI);
		session.setEntityStorage(entityStorage);
		session.setEventHandleService(sessionEventHandleService);
		session.setSessionManager(this);
		return session;
	}

	@Override
	public EntityStorage getEntityStorage() {
		return entityStorage;
	}

	@Override
	public void cleanTimeoutSession() {
		// A listed session with no timeout entity, for example because its key has expired, is
		// closed at once.
		for (Session session : listSession()) {
			SessionTimeoutEntity timeoutEntity = entityStorage.get(session.getId(), SessionTimeoutEntity.class);
			if (timeoutEntity == null) {
				closeSession(session.getId());
				continue;
			}

			Configuration configuration = session.getConfiguration();
			// Seconds are converted to milliseconds. With a timeout of 1800 and a last update at
			// T, the session is closed once the current time exceeds T + 1,800,000. At exactly
			// that instant it is kept, because the comparison is strict.
			int timeout = configuration.getInt(ServerOption.SessionTimeout) * 1000;
			if (timeoutEntity.getLastUpdateTimestamp() + timeout < System.currentTimeMillis()) {
				closeSession(session.getId());
			}
		}
	}

	@Override
	public SessionEventHandleService getEventHandleService() {
		return sessionEventHandleService;
	}
}
