package kd.bos.flydb.server.facade;

import kd.bos.flydb.server.SessionContext;

/**
 * The session to open for one query, with the query's timeout in seconds and fetch size.
 */
public class MasterQueryContext extends SessionContext {

    private final int timeout;
    private final int fetchSize;

    /**
     * Extends SessionContext, so one object both opens the session and carries the query's
     * settings.
     */
    public MasterQueryContext(String database, String schema, String tenantId, String accountId, long userId,
                              int timeout, int fetchSize) {
        super(database, schema, tenantId, accountId, userId);
        this.timeout = timeout;
        this.fetchSize = fetchSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getFetchSize() {
        return fetchSize;
    }
}
