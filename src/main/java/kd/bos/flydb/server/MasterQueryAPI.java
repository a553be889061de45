package kd.bos.flydb.server;

/**
 * Sessions, statements and results by id; a session may be served by any server that shares the
 * same Redis.
 */
public interface MasterQueryAPI {

    /**
     * Returns the new session's id, which the later calls take.
     */
    String openSession(SessionContext context, String clientInfo, ClientType clientType);

    String prepare(String sessionId, String sql);

    /**
     * A timeout or fetch size of 0 in the context keeps the session's values.
     */
    ResultInfo executeQuery(QueryContext context, String stmtId, String sql, Object[] param);

    ResultInfo copy(String resultId);

    void closeStmt(String stmtId);

    void closeResult(String resultId);

    void closeSession(String sessionId);

    String getSessionByResultId(String resultId);
}
