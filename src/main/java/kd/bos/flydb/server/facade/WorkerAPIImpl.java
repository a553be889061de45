/*
 * Serves the results held by this server's engine. It reads the result entity from entity storage,
 * finds the engine cursor that entity names, and passes cursor closes on to Core.
 */
package kd.bos.flydb.server.facade;

import kd.bos.flydb.common.ServerConfig;
import kd.bos.flydb.common.ServerOption;
import kd.bos.flydb.core.Core;
import kd.bos.flydb.core.interpreter.Executor;
import kd.bos.flydb.server.ResultInfo;
import kd.bos.flydb.server.session2.storage.EntityStorage;
import kd.bos.flydb.server.session2.storage.ResultSetEntity;

public class WorkerAPIImpl implements WorkerAPI {

    private final EntityStorage entityStorage;

    public WorkerAPIImpl(EntityStorage entityStorage) {
        this.entityStorage = entityStorage;
    }

    /**
     * Meta and row count come from the result's cursor, the fetch size from its statement's
     * configuration.
     */
    @Override
    public ResultInfo getResultInfo(String resultId) {
        // The entity links a result id to its cursor id, session id and statement id.
        ResultSetEntity entity = entityStorage.get(resultId, ResultSetEntity.class);
        Executor.QueryResult cursor = Core.getCursor(entity.getCursorId());
        // The fetch size is read from the statement layer first, then the session layer, then the
        // system property, and finally the default of 1000.
        int fetchSize = ServerConfig.getStatementABCConfiguration(entity.getSessionId(), entity.getStmtId())
                .getInt(ServerOption.FetchSize);
        return new ResultInfo(resultId, cursor.getMeta(), cursor.getRowCount(), fetchSize);
    }

    @Override
    public void closeCursor(String cursorId) {
        Core.closeCursor(cursorId);
    }
}
