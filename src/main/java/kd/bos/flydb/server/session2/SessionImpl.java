/*
 * Implements a session whose state lives outside the object. Statement, result-set, timeout and
 * state entities go through EntityStorage. Statement-id sets, result-id sets and cursor reference
 * counters are Redis-backed and looked up by key on each call. Most operations need the four
 * setters called first. prepare, executeQuery and copy submit a state event before their work,
 * then a Sleep state and an expiry-refresh event after it. closeResultSet closes a cursor only
 * when its reference count reaches zero, while closeStatement closes every cursor of the statement
 * directly.
 */
package kd.bos.flydb.server.session2;

import java.util.Properties;

import kd.bos.algox.RunningTimeoutException;
import kd.bos.flydb.common.AlgoXOption;
import kd.bos.flydb.common.ServerConfig;
import kd.bos.flydb.common.ServerOption;
import kd.bos.flydb.common.SessionContextOption;
import kd.bos.flydb.common.config.Configuration;
import kd.bos.flydb.common.config.RedisConfiguration;
import kd.bos.flydb.common.exception.ErrorCode;
import kd.bos.flydb.common.exception.Exceptions;
import kd.bos.flydb.common.util.RedisCounter;
import kd.bos.flydb.common.util.RedisSet;
import kd.bos.flydb.core.Core;
import kd.bos.flydb.core.interpreter.Executor;
import kd.bos.flydb.server.ResultInfo;
import kd.bos.flydb.server.core.Ids;
import kd.bos.flydb.server.facade.WorkerAPI;
import kd.bos.flydb.server.session2.storage.EntityStorage;
import kd.bos.flydb.server.session2.storage.ResultSetEntity;
import kd.bos.flydb.server.session2.storage.SessionEntity;
import kd.bos.flydb.server.session2.storage.SessionStateEntity;
import kd.bos.flydb.server.session2.storage.SessionTimeoutEntity;
import kd.bos.flydb.server.session2.storage.StatementEntity;

public class SessionImpl implements Session {

    private WorkerAPI                 workerAPI;
    private EntityStorage             entityStorage;
    private SessionEventHandleService eventHandleService;
    private SessionManager            sessionManager;
    /**
     * Key for this session's entities, its statement-id set and its configurations.
     */
    private final String              id;

    public SessionImpl(String id) {
        this.id = id;
    }

    public void setWorkerAPI(WorkerAPI workerAPI) {
        this.workerAPI = workerAPI;
    }

    public void setEntityStorage(EntityStorage entityStorage) {
        this.entityStorage = entityStorage;
    }

    public void setEventHandleService(SessionEventHandleService eventHandleService) {
        this.eventHandleService = eventHandleService;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public String getId() {
        return id;
    }

    private void beforePrepare(String sql) {
        SessionStateChangeEvent event = new SessionStateChangeEvent(this, System.currentTimeMillis(), "Prepare", "executing", sql);
        eventHandleService.submit(event);
    }

    @Override
    public String prepare(String sql) {
        // prepare neither checks whether the session is closed nor refreshes the timeout entity,
        // unlike executeQuery and copy.
        beforePrepare(sql);
        String stmtId = Ids.createId();
        // The statement id is recorded in the session's set so that close and expire can find it
        // later through getStmtIdSet.
        getStmtIdSet().add(stmtId);
        StatementEntity statementEntity = new StatementEntity(stmtId, id);
        entityStorage.save(statementEntity);
        afterPrepare();
        return stmtId;
    }

    private void afterPrepare() {
        SessionStateChangeEvent sleepEvent = new SessionStateChangeEvent(this, System.currentTimeMillis(), "Sleep", "", "");
        eventHandleService.submit(sleepEvent);
        eventHandleService.submit(new SessionRefreshExpireTimeEvent(id, sessionManager));
    }

    private void beforeExecuteQuery(String sql) {
        SessionStateChangeEvent event = new SessionStateChangeEvent(this, System.currentTimeMillis(), "Query", "executing", sql);
        eventHandleService.submit(event);
    }

    @Override
    public ResultInfo executeQuery(String stmtId, String sql, Object[] param) {
        // The closed check runs first, so a closed session fails before its timeout entity or
        // state is touched.
        checkClosed();
        refreshSessionTimeout();
        beforeExecuteQuery(sql);
        // The runtime context lives only for the execution and is closed by try-with-resources
        // before the finally block runs.
        try (ServerRuntimeContext ignored = new ServerRuntimeContext(id)) {
            // Schema and user id for Core.execute are read from this statement-level
            // configuration, keyed by both session and statement id.
            Configuration configuration = ServerConfig.getStatementABCConfiguration(id, stmtId);
            Properties properties = buildExecuteProperties(configuration);
            Executor.Result result = Core.execute(id, configuration.getString(SessionContextOption.Schema), configuration.getLong(SessionContextOption.UserId), properties, sql, param);
            String resultId = Ids.createId();
            // A result id is recorded under the statement even for non-query results.
            // closeStatement iterates these ids and skips any without a stored ResultSetEntity.
            getResultIdSet(stmtId).add(resultId);
            if (result instanceof Executor.QueryResult) {
                Executor.QueryResult queryResult = (Executor.QueryResult) result;
                ResultSetEntity resultSetEntity = new ResultSetEntity(resultId, stmtId, queryResult.cursorId, id);
                entityStorage.save(resultSetEntity);
                RedisCounter cursorReferenceCounter = getCursorReferenceCounter(queryResult.cursorId);
                // Each result set pointing at a cursor adds one reference, and copy adds more. For
                // example, a query plus two copies gives a count of 3, and the cursor closes only
                // when the third of them is closed.
                cursorReferenceCounter.incrementAndGet();
                return workerAPI.getResultInfo(resultId);
            } else if (result instanceof Executor.ExecuteResult) {
                // No ResultSetEntity is stored for this case. Only the new result id and meta are
                // returned, with both numeric fields set to zero.
                return new ResultInfo(resultId, result.getMeta(), 0L, 0);
            } else {
                throw Exceptions.of(ErrorCode.UnsupportedQuery, result);
            }
        } catch (Exception e) {
            // Only RunningTimeoutException is translated to QueryTimeout; any other exception
            // propagates unchanged. The finally block submits the Sleep and refresh events in both
            // cases.
            if (e instanceof RunningTimeoutException)
                throw Exceptions.of(ErrorCode.QueryTimeout);
            throw e;
        } finally {
            afterExecuteQuery();
        }

    }

    private void afterExecuteQuery() {
        SessionStateChangeEvent sleepEvent = new SessionStateChangeEvent(this, System.currentTimeMillis(), "Sleep", "", "");
        eventHandleService.submit(sleepEvent);
        eventHandleService.submit(new SessionRefreshExpireTimeEvent(id, sessionManager));
    }

    /**
     * These handle names depend only on the class name, a suffix and the id passed in. Handles
     * built for the same id therefore name the same counter or set.
     */
    private RedisCounter getCursorReferenceCounter(String cursorId) {
        return new RedisCounter(getClass().getName() + "#cursorReferenceCounter", cursorId);
    }

    private RedisSet getResultIdSet(String stmtId) {
        return new RedisSet(getClass().getName() + "#resultIdSet", stmtId);
    }

    private RedisSet getStmtIdSet() {
        return new RedisSet(getClass().getName() + "#stmtIdSet", id);
    }

    /**
     * Copies every server, session-context and AlgoX option into Properties as strings, skipping
     * ServiceKey and DiskCachePath. If two options share a key, a later loop overwrites the
     * earlier value.
     */
    private Properties buildExecuteProperties(Configuration configuration) {
        Properties properties = new Properties();
        for (ServerOption value : ServerOption.values()) {
            if (value == ServerOption.ServiceKey || value == ServerOption.DiskCachePath)
                continue;
            properties.put(value.key(), configuration.getAsString(value));
        }
        for (SessionContextOption value : SessionContextOption.values()) {
            properties.put(value.key(), configuration.getAsString(value));
        }
        for (AlgoXOption value : AlgoXOption.values()) {
            properties.put(value.key(), configuration.getAsString(value));
        }

        return properties;
    }

    private void beforeCopy() {
        SessionStateChangeEvent event = new SessionStateChangeEvent(this, System.currentTimeMillis(), "Copy", "executing", "");
        eventHandleService.submit(event);
    }

    /**
     * Requires a timeout entity to already exist for this session id, since its timestamp is read
     * without a null check.
     */
    private void refreshSessionTimeout() {
        SessionTimeoutEntity timeoutEntity = entityStorage.get(id, SessionTimeoutEntity.class);
        // Saves only when the clock has passed the stored value, so a stored timestamp in the
        // future is left unchanged.
        if (System.currentTimeMillis() > timeoutEntity.getLastUpdateTimestamp()) {
            timeoutEntity.setLastUpdateTimestamp(System.currentTimeMillis());
            entityStorage.save(timeoutEntity);
        }
    }

    @Override
    public ResultInfo copy(String rsId) {
        checkClosed();
        refreshSessionTimeout();
        beforeCopy();
        try {
            ResultSetEntity resultSetEntity = entityStorage.get(rsId, ResultSetEntity.class);
            // A missing source result set fails before any id is created or any counter is
            // touched.
            if (resultSetEntity == null) {
                throw new RuntimeException("ResultSet not exists.");
            }
            String newRsId = Ids.createId();
            getResultIdSet(resultSetEntity.getStmtId()).add(newRsId);
            // The copy gets a new id under the original statement but shares its cursor. Closing
            // either result set therefore leaves the cursor open for the other.
            ResultSetEntity newResultSetEntity = new ResultSetEntity(newRsId, resultSetEntity.getStmtId(), resultSetEntity.getCursorId(), id);
            entityStorage.save(newResultSetEntity);
            RedisCounter cursorReferenceCounter = getCursorReferenceCounter(resultSetEntity.getCursorId());
            cursorReferenceCounter.incrementAndGet();
            return workerAPI.getResultInfo(newRsId);
        } finally {
            afterCopy();
        }
    }

    private void afterCopy() {
        SessionStateChangeEvent sleepEvent = new SessionStateChangeEvent(this, System.currentTimeMillis(), "Sleep", "", "");
        eventHandleService.submit(sleepEvent);
        eventHandleService.submit(new SessionRefreshExpireTimeEvent(id, sessionManager));
    }

    @Override
    public void closeResultSet(String rsId) {
        ResultSetEntity resultSetEntity = entityStorage.get(rsId, ResultSetEntity.class);
        // An unknown or already closed result set is a no-op, and no expiry-refresh event is sent.
        if (resultSetEntity == null) {
            return;
        }
        RedisCounter cursorReferenceCounter = getCursorReferenceCounter(resultSetEntity.getCursorId());
        // The decrement comes first, and only the last reference closes the cursor on the worker
        // and releases the counter. For example, a count of 2 drops to 1 and the cursor stays
        // open.
        if (cursorReferenceCounter.decrementAndGet() == 0) {
            workerAPI.closeCursor(resultSetEntity.getCursorId());
            cursorReferenceCounter.release();
        }
        // The entity and its id in the statement's set are removed whatever the count was.
        entityStorage.delete(resultSetEntity);
        getResultIdSet(resultSetEntity.getStmtId()).remove(rsId);

        eventHandleService.submit(new SessionRefreshExpireTimeEvent(id, sessionManager));
    }

    @Override
    public void close() {
        // closeStatement also removes each id from the set. The set is then released as a whole,
        // followed by the session configuration.
        for (String stmtId : getStmtIdSet().list()) {
            closeStatement(stmtId);
        }
        getStmtIdSet().release();
        ServerConfig.getSessionConfiguration(id).release();
    }

    @Override
    public void expire(long seconds) {
        // Applies the same TTL in seconds to each statement's result sets, cursor counters,
        // configuration and entity. It then applies it to the statement set and the session
        // configuration.
        for (String stmtId : getStmtIdSet().list()) {
            expireStatement(stmtId, seconds);
        }
        getStmtIdSet().expire(seconds);
        ServerConfig.getSessionConfiguration(id).expire(seconds);
    }

    @Override
    public void closeStatement(String stmtId) {
        // Unlike closeResultSet, this loop releases each cursor's counter and closes the cursor
        // outright, without consulting the reference count.
        for (String resultId : getResultIdSet(stmtId).list()) {
            ResultSetEntity resultSetEntity = entityStorage.get(resultId, ResultSetEntity.class);
            if (resultSetEntity != null) {
                RedisCounter cursorReferenceCounter = getCursorReferenceCounter(resultSetEntity.getCursorId());
                cursorReferenceCounter.release();
                workerAPI.closeCursor(resultSetEntity.getCursorId());
                entityStorage.delete(resultSetEntity);
            }
        }
        // The statement's result-id set and configuration are released before the statement entity
        // is deleted and its id dropped from the session set.
        getResultIdSet(stmtId).release();
        ServerConfig.getStatementConfiguration(id, stmtId).release();
        StatementEntity statementEntity = entityStorage.get(stmtId, StatementEntity.class);
        entityStorage.delete(statementEntity);
        getStmtIdSet().remove(stmtId);

        eventHandleService.submit(new SessionRefreshExpireTimeEvent(id, sessionManager));
    }

    private void expireStatement(String stmtId, long seconds) {
        for (String resultId : getResultIdSet(stmtId).list()) {
            ResultSetEntity resultSetEntity = entityStorage.get(resultId, ResultSetEntity.class);
            if (resultSetEntity != null) {
                RedisCounter cursorReferenceCounter = getCursorReferenceCounter(resultSetEntity.getCursorId());
                cursorReferenceCounter.expire(seconds);
                entityStorage.expire(resultSetEntity, seconds);
            }
        }
        getResultIdSet(stmtId).expire(seconds);
        ServerConfig.getStatementConfiguration(id, stmtId).expire(seconds);
        StatementEntity statementEntity = entityStorage.get(stmtId, StatementEntity.class);
        entityStorage.expire(statementEntity, seconds);
    }

    @Override
    public void checkClosed() {
        // A missing SessionEntity counts as closed, the same as one marked closed. isClosed
        // applies the same rule but returns true instead of throwing.
        SessionEntity sessionEntity = entityStorage.get(id, SessionEntity.class);
        if (sessionEntity == null) {
            throw Exceptions.of(ErrorCode.ServerError_SessionClosed);
        }
        if (sessionEntity.isClosed()) {
            throw Exceptions.of(ErrorCode.ServerError_SessionClosed);
        }
    }

    @Override
    public boolean isClosed() {
        SessionEntity sessionEntity = entityStorage.get(id, SessionEntity.class);
        if (sessionEntity == null) {
            return true;
        }
        return sessionEntity.isClosed();
    }

    @Override
    public RedisConfiguration getSessionConfiguration() {
        return ServerConfig.getSessionConfiguration(id);
    }

    @Override
    public RedisConfiguration getStatementConfiguration(String stmtId) {
        return ServerConfig.getStatementConfiguration(id, stmtId);
    }

    @Override
    public Configuration getConfiguration() {
        // Returns a different ServerConfig view from getSessionConfiguration. executeQuery reads
        // the statement-level counterpart of this view.
        return ServerConfig.getSessionABCConfiguration(id);
    }

    @Override
    public SessionStateEntity getState() {
        return entityStorage.get(id, SessionStateEntity.class);
    }

    @Override
    public void setSessionState(SessionStateEntity stateEntity) {
        // A null entity, or one without an id, is ignored without error.
        if (stateEntity != null && stateEntity.getId() != null) {
            entityStorage.save(stateEntity);
        }
    }

    @Override
    public void updateSessionState(long startTime, String command, String state, String info) {
        SessionStateEntity entity = entityStorage.get(id, SessionStateEntity.class);
        if (entity != null) {
            // An update stamped earlier than the stored start time is dropped; equal or later
            // stamps apply. With a stored 1000, an incoming 900 is ignored, while 1000 or 1200 is
            // saved. Nothing is created when no state entity exists.
            if (entity.getStartTime() > startTime) {
                return;
            }
            entity.setStartTime(startTime);
            entity.setCommand(command);
            entity.setState(state);
            entity.setInfo(info);
            entityStorage.save(entity);
        }
    }

    @Override
    public void updateSessionState(long startTime, String schema) {
        SessionStateEntity entity = entityStorage.get(id, SessionStateEntity.class);
        if (entity != null) {
            // Uses the same ordering rule, but changes only the schema and start time. Because
            // startTime advances, a later command update carrying an older stamp is then dropped.
            if (entity.getStartTime() > startTime) {
                return;
            }
            entity.setStartTime(startTime);
            entity.setSchema(schema);
            entityStorage.save(entity);
        }
    }
}
