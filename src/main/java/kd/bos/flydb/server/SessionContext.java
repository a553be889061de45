/*
 * Holds immutable values given when a session opens: the starting database and schema, and the
 * tenant, account and user. MasterQueryContext extends it with one query's timeout and fetch size.
 */
package kd.bos.flydb.server;

/**
 * Who opens a session and where it starts: database and schema.
 */
public class SessionContext {

    private final String database;
    private final String schema;
    private final String tenantId;
    private final String accountId;
    /**
     * A primitive long, so a user id can never be absent here.
     */
    private final long userId;

    public SessionContext(String database, String schema, String tenantId, String accountId, long userId) {
        this.database = database;
        this.schema = schema;
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.userId = userId;
    }

    public String getDatabase() {
        return database;
    }

    public String getSchema() {
        return schema;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getUserId() {
        return userId;
    }
}
