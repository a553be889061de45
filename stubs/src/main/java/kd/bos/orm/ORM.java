// Stand-in for the host platform's ORM: reads an entity's table through kd.bos.db.DB.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * The rows of the entity's table that match all filters; fields is a comma-separated column
     * list.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters) {
        StringBuilder sql = new StringBuilder("SELECT ").append(fields).append(" FROM ").append(entityName);
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < filters.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append('(').append(filters[i].getExpression()).append(')');
            for (Object param : filters[i].getParams()) {
                params.add(param);
            }
        }
        try (Connection connection = DB.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            List<Row> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int column = 1; column <= meta.getColumnCount(); column++) {
                        values.put(meta.getColumnLabel(column).toLowerCase(), resultSet.getObject(column));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + " can't query " + entityName + ": " + e.getMessage(), e);
        }
    }
}
