package kd.bos.flydb.server;

/**
 * A query's timeout in seconds and fetch size; 0 keeps the session's values.
 */
public class QueryContext {

    private final int timeout;
    private final int fetchSize;

    public QueryContext(int timeout, int fetchSize) {
        // Nothing is checked: negative values are stored as given.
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
