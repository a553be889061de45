/*
 * Runs opening, preparing, querying, copying and closing through the shared API and
 * SessionManager, with each test opening its own session. Session state is written by queued
 * events, so tests call awaitEvents before reading it. They read Redis keys directly to check
 * expiry and cleanup.
 */
package kd.bos.flydb.server.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.Field;
import kd.bos.db.DB;
import kd.bos.flydb.common.SessionContextOption;
import kd.bos.flydb.common.exception.CoreException;
import kd.bos.flydb.common.exception.ErrorCode;
import kd.bos.flydb.common.util.JedisClientResource;
import kd.bos.flydb.common.util.RedisKeyFormat;
import kd.bos.flydb.core.Core;
import kd.bos.flydb.server.ClientType;
import kd.bos.flydb.server.MasterQueryAPI;
import kd.bos.flydb.server.QueryContext;
import kd.bos.flydb.server.ResultInfo;
import kd.bos.flydb.server.SessionContext;
import kd.bos.flydb.server.facade.MasterAPI;
import kd.bos.flydb.server.facade.MasterAPIImpl;
import kd.bos.flydb.server.facade.MasterQueryContext;
import kd.bos.flydb.server.session2.SessionManager;
import kd.bos.flydb.server.session2.storage.ResultSetEntity;
import kd.bos.flydb.server.session2.storage.SessionEntity;
import kd.bos.flydb.server.session2.storage.SessionStateEntity;
import kd.bos.flydb.server.session2.storage.SessionTimeoutEntity;

/**
 * The session and query jobs through CoreService's objects, on Redis and the H2 rows of
 * example/rows.sql. The build sets SessionTimeout to 5 seconds.
 */
public class MasterQueryAPITest {

    /**
     * With the example rows in demo, parameter 0 yields 3 rows, 1 yields 2 and 2 yields 1; archive
     * has 1 row with an id above 0.
     */
    private static final String CITIES = "SELECT id, name FROM city WHERE id > ?";
    private static MasterQueryAPI api;
    private static SessionManager manager;

    /**
     * Runs once for the class, loading the rows before any test opens a session.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        loadExampleRows();
        api = CoreService.getMasterQueryAPI();
        manager = CoreService.getSessionManager();
    }

    public static void loadExampleRows() throws Exception {
        try (Connection connection = DB.getConnection(); Statement statement = connection.createStatement()) {
            // H2's RUNSCRIPT resolves the path from the working directory, so the tests need
            // example/rows.sql reachable from where they run.
            statement.execute("RUNSCRIPT FROM 'example/rows.sql'");
        }
    }

    /**
     * Waits for the session events submitted so far.
     */
    static void awaitEvents() throws InterruptedException {
        // The event service runs events one at a time in submit order, so once this latch event
        // runs, every event submitted before it has finished.
        CountDownLatch latch = new CountDownLatch(1);
        CoreService.getSessionManager().getEventHandleService().submit(latch::countDown);
        // The test fails if the queue does not drain within ten seconds.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    static void assertError(ErrorCode expected, Runnable call) {
        // Passes only when the call throws a CoreException with the expected code; the
        // AssertionError from fail and any other exception propagate, and the message shows the
        // actual error.
        try {
            call.run();
            fail("expected " + expected);
        } catch (CoreException e) {
            assertEquals(e.getMessage(), expected, e.getErrorCode());
        }
    }

    private static String open(long userId, String schema, ClientType clientType) {
        return api.openSession(new SessionContext("flydb", schema, "tenant1", "1001", userId), "test", clientType);
    }

    private static String open() {
        // User 7 on demo as a JDBC client is the case that passes the grant check.
        return open(7L, "demo", ClientType.JDBC_CLIENT);
    }

    private static boolean listed(String sessionId) {
        // Checks the manager's listing rather than getSession, because getSession still returns a
        // closed session.
        return manager.listSession().stream().anyMatch(session -> session.getId().equals(sessionId));
    }

    @Test
    public void openSessionChecksGrantAndWritesConfigurationAndState() throws Exception {
        String id = open();
        // The state is written by queued events, so it is read only after they finish.
        awaitEvents();
        assertTrue(listed(id));
        assertEquals("alice", manager.getSession(id).getConfiguration().getString(SessionContextOption.Username));
        SessionStateEntity state = manager.getSession(id).getState();
        assertEquals("alice", state.getUsername());
        assertEquals("demo", state.getSchema());

        // An unknown schema and a missing grant both give the same SchemaNotExist code.
        assertError(ErrorCode.SchemaNotExist, () -> open(7L, "nowhere", ClientType.JDBC_CLIENT));
        // bob is granted demo without JDBC_CONNECT: enough for SUPER_QUERY, not for a JDBC client
        assertError(ErrorCode.SchemaNotExist, () -> open(8L, "demo", ClientType.JDBC_CLIENT));
        // The same user passes as SUPER_QUERY, so the privileges required depend on the client
        // type.
        assertNotNull(open(8L, "demo", ClientType.SUPER_QUERY));
    }

    @Test
    public void prepareSavesStatementAndSessionSleeps() throws Exception {
        String id = open();
        String stmtId = api.prepare(id, CITIES);
        awaitEvents();
        assertEquals("Sleep", manager.getSession(id).getState().getCommand());
        // The statement id alone is enough to run the query later; parameter 1 leaves 2 of the 3
        // city rows.
        assertEquals(2, api.executeQuery(new QueryContext(0, 0), stmtId, CITIES, new Object[]{1}).getRowCount());
    }

    @Test
    public void executeQueryRunsInSessionSchemaWithContextAndExpiresSession() throws Exception {
        String id = open();
        // The second QueryContext value comes back as the fetch size, here 50.
        ResultInfo info = api.executeQuery(new QueryContext(0, 50), api.prepare(id, CITIES), CITIES, new Object[]{1});
        assertEquals(2, info.getRowCount());
        assertEquals(50, info.getFetchSize());
        assertEquals(Arrays.asList("id", "name"),
                Arrays.stream(info.getMeta().getFields()).map(Field::getName).collect(java.util.stream.Collectors.toList()));
        // A result id maps back to the session that produced it.
        assertEquals(id, api.getSessionByResultId(info.getResultId()));
        // without a fetch size the server's default holds
        assertEquals(1000, api.executeQuery(new QueryContext(0, 0), api.prepare(id, CITIES), CITIES, new Object[]{0}).getFetchSize());

        awaitEvents();
        try (JedisClientResource resource = JedisClientResource.create()) {
            long ttl = resource.getClient().ttl(RedisKeyFormat.getKey(SessionEntity.class.getName(), id));
            // Redis reports -1 for a key without expiry and -2 for a missing key, so both fail
            // this range check, as does any TTL of 3600 or less.
            assertTrue("ttl " + ttl, ttl > 3600 && ttl <= 3605);
        }
    }

    @Test
    public void executeQueryErrors() {
        String id = open();
        // A cross join of two ranges of 100,000,000 rows cannot finish in time, so the query
        // reaches its limit.
        String slow = "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000000) a, SYSTEM_RANGE(1, 100000000) b";
        // A first QueryContext value of 1 makes the slow query end with QueryTimeout; null
        // parameters are passed for SQL that has no placeholders.
        assertError(ErrorCode.QueryTimeout,
                () -> api.executeQuery(new QueryContext(1, 0), api.prepare(id, slow), slow, null));
        // A statement id that was never prepared is reported as closed.
        assertError(ErrorCode.ServerError_StatementClosed,
                () -> api.executeQuery(new QueryContext(0, 0), "no-such-statement", CITIES, new Object[]{1}));
    }

    @Test
    public void useSwitchesDatabaseAndSchema() throws Exception {
        String id = open();
        // USE is prepared and executed like any query, and it moves the session to flydb.archive.
        api.executeQuery(new QueryContext(0, 0), api.prepare(id, "USE flydb.archive"), "USE flydb.archive", null);
        // The same city query now reads archive, where only 1 row has an id above 0.
        assertEquals(1, api.executeQuery(new QueryContext(0, 0), api.prepare(id, CITIES), CITIES, new Object[]{0}).getRowCount());
        awaitEvents();
        // The state's schema follows the USE once the queued events have run.
        assertEquals("archive", manager.getSession(id).getState().getSchema());
    }

    @Test
    public void copySharesCursorUntilLastResultCloses() {
        String id = open();
        ResultInfo info = api.executeQuery(new QueryContext(0, 0), api.prepare(id, CITIES), CITIES, new Object[]{0});
        // The copy gets its own result id over the same 3 rows.
        ResultInfo copy = api.copy(info.getResultId());
        assertNotEquals(info.getResultId(), copy.getResultId());
        assertEquals(3, copy.getRowCount());
        // The cursor id is read from the stored ResultSetEntity so the test can check the cursor's
        // lifetime directly in Core.
        String cursorId = manager.getEntityStorage().get(info.getResultId(), ResultSetEntity.class).getCursorId();

        // Closing the original leaves the cursor open because the copy still uses it; closing the
        // copy, its last user, removes it.
        api.closeResult(info.getResultId());
        assertNotNull(Core.getCursor(cursorId));
        api.closeResult(copy.getResultId());
        assertNull(Core.getCursor(cursorId));
        // Once closed, the result id is unknown both to closeResult and to copy.
        assertError(ErrorCode.ServerError_ResultSetClosed, () -> api.closeResult(info.getResultId()));
        assertError(ErrorCode.ServerError_ResultSetClosed, () -> api.copy(info.getResultId()));
    }

    @Test
    public void closeStatementAndSessionRemoveTheirKeys() throws Exception {
        String id = open();
        String closedStmtId = api.prepare(id, CITIES);
        ResultInfo closed = api.executeQuery(new QueryContext(0, 0), closedStmtId, CITIES, new Object[]{0});
        String cursorId = manager.getEntityStorage().get(closed.getResultId(), ResultSetEntity.class).getCursorId();
        // Closing a statement also closes its result's cursor, and a second close of it reports
        // StatementClosed.
        api.closeStmt(closedStmtId);
        assertNull(Core.getCursor(cursorId));
        assertError(ErrorCode.ServerError_StatementClosed, () -> api.closeStmt(closedStmtId));

        String stmtId = api.prepare(id, CITIES);
        ResultInfo info = api.executeQuery(new QueryContext(0, 0), stmtId, CITIES, new Object[]{0});
        // closeSession must leave no Redis key containing the session, statement or result id.
        api.closeSession(id);
        awaitEvents();

        assertFalse(listed(id));
        try (JedisClientResource resource = JedisClientResource.create()) {
            for (String part : new String[]{id, stmtId, info.getResultId()}) {
                // KEYS with a *part* pattern finds every key whose name contains the id.
                Set<String> keys = resource.getClient().keys("*" + part + "*");
                assertTrue(keys.toString(), keys.isEmpty());
            }
        }
        // A closed session refuses new statements with SessionClosed.
        assertError(ErrorCode.ServerError_SessionClosed, () -> api.prepare(id, CITIES));
    }

    @Test
    public void idleSessionIsClosedByTheStart() throws Exception {
        String id = open();
        // a listed session whose keys have expired is closed as well
        String expired = open();
        awaitEvents();
        try (JedisClientResource resource = JedisClientResource.create()) {
            // Deleting the session, state and timeout keys leaves the second session listed but
            // with no stored data, a case the idle check must also close.
            for (Class<?> type : new Class<?>[]{SessionEntity.class, SessionStateEntity.class, SessionTimeoutEntity.class}) {
                resource.getClient().del(RedisKeyFormat.getKey(type.getName(), expired));
            }
        }
        // With the 5-second SessionTimeout, both sessions should close well within the 15-second
        // limit, polled every 200 ms.
        long deadline = System.currentTimeMillis() + 15000;
        while ((listed(id) || listed(expired)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertFalse(listed(id));
        assertFalse(listed(expired));
        // getSession still finds the first session after it leaves the listing, now marked closed.
        assertTrue(manager.getSession(id).isClosed());
    }

    @Test
    public void masterAPIClosesSessionWithItsLastResult() throws Exception {
        MasterAPI masterAPI = new MasterAPIImpl();
        assertTrue(masterAPI.checkServerState());
        ResultInfo info = masterAPI.executeQuery(
                new MasterQueryContext("flydb", "demo", "tenant1", "1001", 7L, 0, 0), CITIES, new Object[]{2});
        assertEquals(1, info.getRowCount());
        // MasterAPI opened the session itself, so its id is found through the result id.
        String id = api.getSessionByResultId(info.getResultId());
        ResultInfo copy = masterAPI.copy(info.getResultId());

        masterAPI.close(info.getResultId());
        awaitEvents();
        // With the copy still open, closing the first result leaves the session open.
        assertFalse(manager.getSession(id).isClosed());
        masterAPI.close(copy.getResultId());
        awaitEvents();
        // Closing the last result closes the session, once the queued events have run.
        assertTrue(manager.getSession(id).isClosed());
    }
}
