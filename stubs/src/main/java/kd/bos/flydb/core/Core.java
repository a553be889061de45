// Stand-in for the SQL engine: USE goes to the registered supplier, any other statement runs on
// the H2 database of kd.bos.db.DB in the session's schema, and a query's rows are kept as a
// cursor in this process.
package kd.bos.flydb.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.db.DB;
import kd.bos.flydb.common.ServerOption;
import kd.bos.flydb.common.SessionContextOption;
import kd.bos.flydb.core.interpreter.Executor;

public final class Core {

    private static final Pattern USE = Pattern.compile("\\s*use\\s+(?:(\\w+)\\.)?(\\w+)\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Map<String, Executor.QueryResult> CURSORS = new ConcurrentHashMap<>();
    private static volatile ExecutorSupplier useSchema;

    private Core() {
    }

    public static void registerUseSchema(ExecutorSupplier supplier) {
        useSchema = supplier;
    }

    /**
     * USE db.schema, or USE schema in the session's database; else the SQL with its parameters,
     * cancelled after the QueryTimeout property's seconds.
     */
    public static Executor.Result execute(String sessionId, String schema, long userId, Properties properties,
                                          String sql, Object[] params) {
        Matcher use = USE.matcher(sql);
        if (use.matches()) {
            String database = use.group(1) != null ? use.group(1)
                    : properties.getProperty(SessionContextOption.Database.key());
            return useSchema.get(new ExecuteParams(sessionId, database, use.group(2))).execute();
        }
        try (Connection connection = DB.getConnection()) {
            if (schema != null && !schema.isEmpty()) {
                connection.setSchema(schema);
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                statement.setQueryTimeout(Integer.parseInt(properties.getProperty(ServerOption.QueryTimeout.key())));
                if (!statement.execute()) {
                    return new Executor.ExecuteResult(new RowMeta(new Field[0]));
                }
                return keepCursor(statement.getResultSet());
            }
        } catch (SQLTimeoutException e) {
            throw new RunningTimeoutException("Query ran past its timeout: " + sql, e);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Executor.QueryResult keepCursor(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Field[] fields = new Field[meta.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(meta.getColumnLabel(i + 1));
        }
        List<Object[]> rows = new ArrayList<>();
        while (resultSet.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = resultSet.getObject(i + 1);
            }
            rows.add(row);
        }
        Executor.QueryResult result = new Executor.QueryResult(UUID.randomUUID().toString(), new RowMeta(fields), rows);
        CURSORS.put(result.cursorId, result);
        return result;
    }

    /**
     * The open cursor, or null.
     */
    public static Executor.QueryResult getCursor(String cursorId) {
        return CURSORS.get(cursorId);
    }

    public static void closeCursor(String cursorId) {
        CURSORS.remove(cursorId);
    }
}
