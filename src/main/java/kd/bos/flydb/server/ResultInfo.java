/*
 * Describes a query result for the client: its id, the row metadata, the total row count and the
 * fetch size for paging rows. WorkerAPIImpl builds it from the engine cursor and the statement
 * configuration.
 */
package kd.bos.flydb.server;

import kd.bos.algo.RowMeta;

public class ResultInfo {

    private final String resultId;
    private final RowMeta meta;
    private final long rowCount;
    private final int fetchSize;

    public ResultInfo(String resultId, RowMeta meta, long rowCount, int fetchSize) {
        this.resultId = resultId;
        this.meta = meta;
        this.rowCount = rowCount;
        this.fetchSize = fetchSize;
    }

    public String getResultId() {
        return resultId;
    }

    public RowMeta getMeta() {
        return meta;
    }

    public long getRowCount() {
        return rowCount;
    }

    public int getFetchSize() {
        return fetchSize;
    }
}
