/*
 * Runs one-shot queries over MasterQueryAPI and ties each session's lifetime to its open results.
 * executeQuery opens a fresh session per call, prepares and executes the SQL, and records the
 * result id in a Redis-backed set for that session. copy adds its new result id to the same set,
 * and close removes an id. Once the set is empty, close also closes the session and releases the
 * set.
 */
package kd.bos.flydb.server.facade;

import kd.bos.flydb.common.ServerConfig;
import kd.bos.flydb.common.ServerOption;
import kd.bos.flydb.common.exception.CoreException;
import kd.bos.flydb.common.util.RedisSet;
import kd.bos.flydb.server.ClientType;
import kd.bos.flydb.server.MasterQueryAPI;
import kd.bos.flydb.server.QueryContext;
import kd.bos.flydb.server.ResultInfo;
import kd.bos.flydb.server.SessionContext;
import kd.bos.flydb.server.core.CoreService;

public class MasterAPIImpl implements MasterAPI {

    private final MasterQueryAPI masterQueryAPI;

    public MasterAPIImpl() {
        this.masterQueryAPI = CoreService.getMasterQueryAPI();
    }

    public MasterAPIImpl(MasterQueryAPI masterQueryAPI) {
        this.masterQueryAPI = masterQueryAPI;
    }

    @Override
    public boolean checkServerState() {
        // This method always reports the server as available without checking anything.
        return true;
    }

    @Override
    public ResultInfo executeQuery(MasterQueryContext context, String sql, Object[] param) throws CoreException {
        SessionContext sessionContext = new SessionContext(context.getDatabase(), context.getSchema(), context.getTenantId(), context.getAccountId(), context.getUserId());
        QueryContext queryContext = new QueryContext(context.getTimeout(), context.getFetchSize());

        // Each call opens its own SUPER_QUERY session, so nothing is shared between separate
        // executeQuery calls.
        String sessionId = masterQueryAPI.openSession(sessionContext, "cosmic-rpc", ClientType.SUPER_QUERY);
        ResultInfo resultInfo;
        try {
            String stmtId = masterQueryAPI.prepare(sessionId, sql);
            resultInfo = masterQueryAPI.executeQuery(queryContext, stmtId, sql, param);
        } catch (RuntimeException e) {
            // No result will ever close this session, so it is closed here.
            closeSession(sessionId);
            throw e;
        }

        // 管理session
        RedisSet resultCounter = getResultCounter(sessionId);
        resultCounter.add(resultInfo.getResultId());
        // The set's expiry is refreshed to SessionTimeout on every add, so it restarts with each
        // new result.
        resultCounter.expire(ServerConfig.getSysConfiguration().getInt(ServerOption.SessionTimeout));
        return resultInfo;
    }

    @Override
    public ResultInfo copy(String resultId) throws CoreException {
        ResultInfo resultInfo = masterQueryAPI.copy(resultId);
        // The copy's id is recorded under the session that owns the source result.
        String sessionId = masterQueryAPI.getSessionByResultId(resultId);
        RedisSet resultCounter = getResultCounter(sessionId);
        resultCounter.add(resultInfo.getResultId());
        resultCounter.expire(ServerConfig.getSysConfiguration().getInt(ServerOption.SessionTimeout));
        return resultInfo;
    }

    @Override
    public void close(String resultId) throws CoreException {
        // The session id is read while the result is still open, before closeResult runs.
        String sessionId = masterQueryAPI.getSessionByResultId(resultId);
        masterQueryAPI.closeResult(resultId);
        RedisSet counter = getResultCounter(sessionId);
        counter.remove(resultId);
        // For example, with results A and B open, closing A leaves {B} and the session stays open.
        // Closing B empties the set, which closes the session and releases the set.
        if (counter.list().isEmpty()) {
            closeSession(sessionId);
            getResultCounter(sessionId).release();
        }
    }

    @Override
    public void closeSession(String sessionId) throws CoreException {
        this.masterQueryAPI.closeSession(sessionId);
    }

    private RedisSet getResultCounter(String sessionId) {
        // The set is named from the class name, a fixed label and the session id, so the same
        // session id gives the same arguments on every call.
        return new RedisSet(getClass().getName(), "resultCounter", sessionId);
    }
}
