// Stand-in for the SQL engine's executor: runs one statement and gives its result.
package kd.bos.flydb.core.interpreter;

import java.util.List;

import kd.bos.algo.RowMeta;

@FunctionalInterface
public interface Executor {

    Result execute();

    abstract class Result {
        private final RowMeta meta;

        protected Result(RowMeta meta) {
            this.meta = meta;
        }

        public RowMeta getMeta() {
            return meta;
        }
    }

    /**
     * A query's rows, kept by the engine under cursorId until the cursor is closed.
     */
    class QueryResult extends Result {
        public final String cursorId;
        private final List<Object[]> rows;

        public QueryResult(String cursorId, RowMeta meta, List<Object[]> rows) {
            super(meta);
            this.cursorId = cursorId;
            this.rows = rows;
        }

        public long getRowCount() {
            return rows.size();
        }
    }

    /**
     * The result of a statement that gives no rows.
     */
    class ExecuteResult extends Result {
        public ExecuteResult(RowMeta meta) {
            super(meta);
        }
    }
}
