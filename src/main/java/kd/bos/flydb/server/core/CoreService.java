/*
 * Wires the session manager with its Redis entity storage, session storage, worker API, login
 * check and event handler. It then builds the query API over that manager and registers the USE
 * executor with Core. Each getter calls start first, so the first caller does the setup under the
 * class lock and later callers return at once. Every caller therefore shares one manager and one
 * query API.
 */
package kd.bos.flydb.server.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.flydb.common.ServerConfig;
import kd.bos.flydb.common.ServerOption;
import kd.bos.flydb.core.Core;
import kd.bos.flydb.server.MasterQueryAPI;
import kd.bos.flydb.server.common.LogUtil;
import kd.bos.flydb.server.core.session.UseSchemaExecutorSupplier;
import kd.bos.flydb.server.facade.WorkerAPIImpl;
import kd.bos.flydb.server.session2.LoginPermissionVerificationImpl;
import kd.bos.flydb.server.session2.SessionEventHandleService;
import kd.bos.flydb.server.session2.SessionManager;
import kd.bos.flydb.server.session2.SessionManagerImpl;
import kd.bos.flydb.server.session2.storage.redis.RedisEntityStorage;
import kd.bos.flydb.server.session2.storage.redis.SessionManagerStorageImpl;

/**
 * Starts the server's parts once, on first use: the session manager and its storage, the query
 * API, the USE statement, and the cleaning of timed-out sessions ten times per SessionTimeout.
 */
public final class CoreService {

    private static SessionManagerImpl sessionManager;
    private static MasterQueryAPI masterQueryAPI;

    private CoreService() {
    }

    public static synchronized void start() {
        // A non-null manager means setup has already run, so a repeated call starts no second
        // cleaner thread.
        if (sessionManager != null) {
            return;
        }
        RedisEntityStorage entityStorage = new RedisEntityStorage();
        SessionManagerImpl manager = new SessionManagerImpl();
        manager.setEntityStorage(entityStorage);
        manager.setStorage(new SessionManagerStorageImpl());
        // The worker API gets the same RedisEntityStorage instance as the manager, so both read
        // the same result entities.
        manager.setWorkerAPI(new WorkerAPIImpl(entityStorage));
        manager.setLoginPermissionVerification(new LoginPermissionVerificationImpl());
        manager.setSessionEventHandleService(new SessionEventHandleService());
        // Assigned before UseSchemaExecutorSupplier is loaded: its instance asks for the manager.
        sessionManager = manager;
        masterQueryAPI = new MasterQueryAPIImpl(manager);
        Core.registerUseSchema(UseSchemaExecutorSupplier.instance);

        // The period is SessionTimeout divided by 10, floored at 1 second: 1800 gives 180, and any
        // value below 20 gives 1.
        long period = Math.max(1, ServerConfig.getSysConfiguration().getInt(ServerOption.SessionTimeout) / 10);
        // A daemon thread, so the cleaner never keeps the JVM running on its own.
        ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "flydb-session-cleaner");
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, each run starts one period after the previous run ends, so runs
        // never overlap.
        cleaner.scheduleWithFixedDelay(() -> {
            // Catching the exception keeps the schedule alive, because a task that throws under
            // scheduleWithFixedDelay gets no further runs.
            try {
                manager.cleanTimeoutSession();
            } catch (Exception e) {
                LogUtil.logError(e);
            }
        }, period, period, TimeUnit.SECONDS);
    }

    public static SessionManager getSessionManager() {
        start();
        return sessionManager;
    }

    public static MasterQueryAPI getMasterQueryAPI() {
        start();
        return masterQueryAPI;
    }
}
