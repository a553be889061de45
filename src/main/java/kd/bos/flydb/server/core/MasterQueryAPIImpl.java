/*
 * Serves the master query API by resolving each request to a Session held by the injected
 * SessionManager and handing the work to it. Statement and result-set ids are looked up in the
 * manager's entity storage to find the id of the owning session, so callers pass only those ids
 * after opening a session. The usual order is openSession for a session id, prepare for a
 * statement id, then executeQuery for a ResultInfo whose result id feeds copy, closeResult and
 * getSessionByResultId. Each method logs a failure through LogUtil before rethrowing it, and
 * executeQuery also converts failures into CoreException.
 */
package kd.bos.flydb.server.core;

import kd.bos.flydb.common.ServerOption;
import kd.bos.flydb.common.config.Configuration;
import kd.bos.flydb.common.exception.CoreException;
import kd.bos.flydb.common.exception.ErrorCode;
import kd.bos.flydb.common.exception.Exceptions;
import kd.bos.flydb.server.ClientType;
import kd.bos.flydb.server.MasterQueryAPI;
import kd.bos.flydb.server.QueryContext;
import kd.bos.flydb.server.ResultInfo;
import kd.bos.flydb.server.SessionContext;
import kd.bos.flydb.server.common.LogUtil;
import kd.bos.flydb.server.session2.Session;
import kd.bos.flydb.server.session2.SessionManager;
import kd.bos.flydb.server.session2.storage.ResultSetEntity;
import kd.bos.flydb.server.session2.storage.StatementEntity;

public class MasterQueryAPIImpl implements MasterQueryAPI {

    private final SessionManager sessionManager;

    public MasterQueryAPIImpl(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public String openSession(SessionContext context, String clientInfo, ClientType clientType) {
        try {
            // Only the id of the new Session leaves this layer; every later call reaches the
            // session again through the manager by that id.
            return this.sessionManager.openSession(context, clientInfo, clientType).getId();
        } catch (Exception e) {
            LogUtil.logError(e);
            throw e;
        }
    }

    @Override
    public String prepare(String sessionId, String sql) {
        try {
            Session session = this.sessionManager.getSession(sessionId);
            // The session is checked before the SQL is prepared, and the same check comes before
            // every other delegated Session call in this class.
            session.checkClosed();

            return session.prepare(sql);
        } catch (Exception e) {
            // The SQL is logged with null parameters because preparing takes no parameter values.
            LogUtil.logError(e, sql, null);
            throw e;
        }
    }

    @Override
    public ResultInfo executeQuery(QueryContext context, String stmtId, String sql, Object[] param) {
        try {
            // A missing StatementEntity means the statement id is closed or unknown, and it is
            // reported as ServerError_StatementClosed.
            StatementEntity entity = this.sessionManager.getEntityStorage().get(stmtId, StatementEntity.class);
            if (entity == null) {
                throw Exceptions.of(ErrorCode.ServerError_StatementClosed);
            }
            // The caller never passes a session id here; the session is found through the id
            // stored on the statement entity.
            Session session = this.sessionManager.getSession(entity.getSessionId());
            session.checkClosed();

            Configuration statementConfiguration = session.getStatementConfiguration(stmtId);
            // Only positive values override the per-statement configuration, and zero or negative
            // keeps its current value. For example, timeout 30 writes QueryTimeout = 30, while
            // timeout 0 leaves it unchanged. Both overrides are written before the query runs.
            if (context.getTimeout() > 0) {
                statementConfiguration.setInt(ServerOption.QueryTimeout, context.getTimeout());
            }
            if (context.getFetchSize() > 0) {
                statementConfiguration.setInt(ServerOption.FetchSize, context.getFetchSize());
            }

            return session.executeQuery(stmtId, sql, param);
        } catch (Exception e) {
            LogUtil.logError(e, sql, param);
            // The checks run in this order: NullPointerException gives a generic message, a
            // CoreException is rethrown unchanged, and a CoreException cause is unwrapped. A
            // ClassCastException cause gives a generic message, and anything else falls through to
            // the message-based error below.
            if (e instanceof NullPointerException) {
                throw Exceptions.of(ErrorCode.ServerError_UnexpectedException, "Null pointer exception occurred, please obtain detailed information from the log");
            } else if (e instanceof CoreException) {
                throw (CoreException) e;
            } else if (e.getCause() instanceof CoreException) {
                throw (CoreException) e.getCause();
            } else if (e.getCause() instanceof ClassCastException) {
                throw Exceptions.of(ErrorCode.ServerError_UnexpectedException, "ClassCastException occurred, please obtain detailed information from the log");
            }

            // The message comes from the cause when there is one, else from the exception itself.
            // For example, a wrapper whose cause says "bad value" produces "bad value, please
            // obtain detailed information from the log".
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw Exceptions.of(ErrorCode.ServerError_UnexpectedException, cause.getMessage() + ", please obtain detailed information from the log");
        }
    }

    @Override
    public ResultInfo copy(String resultId) {
        try {
            // A missing ResultSetEntity means the result id is closed or unknown, and it is
            // reported as ServerError_ResultSetClosed.
            ResultSetEntity entity = this.sessionManager.getEntityStorage().get(resultId, ResultSetEntity.class);
            if (entity == null) {
                throw Exceptions.of(ErrorCode.ServerError_ResultSetClosed);
            }
            Session session = this.sessionManager.getSession(entity.getSessionId());
            session.checkClosed();
            return session.copy(resultId);
        } catch (Exception e) {
            LogUtil.logError(e);
            throw e;
        }
    }

    @Override
    public void closeStmt(String stmtId) {
        try {
            StatementEntity entity = this.sessionManager.getEntityStorage().get(stmtId, StatementEntity.class);
            if (entity == null) {
                throw Exceptions.of(ErrorCode.ServerError_StatementClosed);
            }
            Session session = this.sessionManager.getSession(entity.getSessionId());
            session.checkClosed();
            session.closeStatement(stmtId);
        } catch (Exception e) {
            LogUtil.logError(e);
            throw e;
        }
    }

    @Override
    public void closeResult(String resultId) {
        try {
            ResultSetEntity entity = this.sessionManager.getEntityStorage().get(resultId, ResultSetEntity.class);
            if (entity == null) {
                throw Exceptions.of(ErrorCode.ServerError_ResultSetClosed);
            }
            Session session = this.sessionManager.getSession(entity.getSessionId());
            session.checkClosed();
            session.closeResultSet(resultId);
        } catch (Exception e) {
            LogUtil.logError(e);
            throw e;
        }
    }

    @Override
    public void closeSession(String sessionId) {
        try {
            // There is no entity lookup or closed check here; the id goes straight to the
            // manager's asynchronous close.
            this.sessionManager.asyncCloseSession(sessionId);
        } catch (Exception e) {
            LogUtil.logError(e);
            throw e;
        }
    }

    @Override
    public String getSessionByResultId(String resultId) {
        try {
            // The result entity alone supplies the answer, so no Session is fetched or checked.
            ResultSetEntity entity = this.sessionManager.getEntityStorage().get(resultId, ResultSetEntity.class);
            if (entity == null) {
                throw Exceptions.of(ErrorCode.ServerError_ResultSetClosed);
            }
            return entity.getSessionId();
        } catch (Exception e) {
            LogUtil.logError(e);
            throw e;
        }
    }
}
