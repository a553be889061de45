package kd.bos.flydb.server.facade;

import kd.bos.flydb.common.exception.CoreException;
import kd.bos.flydb.server.ResultInfo;

/**
 * One query per session: executeQuery opens a session, and the session is closed with the last
 * result that was handed out on it.
 */
public interface MasterAPI {

    boolean checkServerState();

    /**
     * Opens a new session for this query; the context carries both session and query settings.
     */
    ResultInfo executeQuery(MasterQueryContext context, String sql, Object[] param) throws CoreException;

    ResultInfo copy(String resultId) throws CoreException;

    void close(String resultId) throws CoreException;

    void closeSession(String sessionId) throws CoreException;
}
