/*
 * Declares the operations of a client session. These cover preparing statements, running queries
 * that yield result ids, copying and closing result sets and statements, expiring or closing the
 * whole session, and reading its configuration and state record or updating the state.
 */
package kd.bos.flydb.server.session2;

import kd.bos.flydb.common.config.Configuration;
import kd.bos.flydb.common.config.RedisConfiguration;
import kd.bos.flydb.server.ResultInfo;
import kd.bos.flydb.server.session2.storage.SessionStateEntity;

public interface Session {

    String getId();

    /**
     * Returns the statement id that executeQuery, getStatementConfiguration and closeStatement
     * later take.
     */
    String prepare(String sql);

    ResultInfo executeQuery(String stmtId, String sql, Object[] param);

    ResultInfo copy(String rsId);

    void closeResultSet(String rsId);

    void closeStatement(String stmtId);

    void close();

    void expire(long seconds);

    void checkClosed();

    boolean isClosed();

    RedisConfiguration getSessionConfiguration();

    RedisConfiguration getStatementConfiguration(String stmtId);

    Configuration getConfiguration();

    SessionStateEntity getState();

    void setSessionState(SessionStateEntity stateEntity);

    void updateSessionState(long startTime, String command, String state, String info);

    void updateSessionState(long startTime, String schema);

}
