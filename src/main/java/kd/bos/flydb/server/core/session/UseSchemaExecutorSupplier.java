/*
 * Supplies an executor that switches a session's database and schema. The executor does nothing
 * until it is run. It then fetches the session named in ExecuteParams and writes the target
 * database and schema into the session configuration. It also submits a
 * SessionStateUpdateSchemaEvent stamped with the current time, and returns a result with no
 * columns.
 */
package kd.bos.flydb.server.core.session;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.flydb.common.SessionContextOption;
import kd.bos.flydb.core.ExecuteParams;
import kd.bos.flydb.core.ExecutorSupplier;
import kd.bos.flydb.core.interpreter.Executor;
import kd.bos.flydb.server.core.CoreService;
import kd.bos.flydb.server.session2.Session;
import kd.bos.flydb.server.session2.SessionManager;
import kd.bos.flydb.server.session2.SessionStateUpdateSchemaEvent;

/**
 * 切换会话的数据库与命名空间, 并提交命名空间更新事件
 */
public class UseSchemaExecutorSupplier implements ExecutorSupplier {

    /**
     * The shared instance uses the no-argument constructor, so it takes its SessionManager from
     * CoreService when this class is initialized.
     */
    public static final UseSchemaExecutorSupplier instance = new UseSchemaExecutorSupplier();
    private final SessionManager sessionManager;

    public UseSchemaExecutorSupplier() {
        this.sessionManager = CoreService.getSessionManager();
    }

    public UseSchemaExecutorSupplier(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public Executor get(ExecuteParams ctx) {
        return () -> {
            Session session = sessionManager.getSession(ctx.getSessionId());
            session.getSessionConfiguration().setString(SessionContextOption.Database, ctx.getTargetDatabase());
            session.getSessionConfiguration().setString(SessionContextOption.Schema, ctx.getTargetSchema());
            SessionStateUpdateSchemaEvent event = new SessionStateUpdateSchemaEvent(session, System.currentTimeMillis(), ctx.getTargetSchema());
            sessionManager.getEventHandleService().submit(event);
            // An empty Field array gives row metadata with zero columns, since switching schema
            // yields no rows.
            return new Executor.ExecuteResult(new RowMeta(new Field[0]));
        };
    }
}
