// Stand-in for the host platform's data set row; column names are matched ignoring case.
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    /**
     * The values by lower-case column name.
     */
    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String name) {
        Object value = values.get(name.toLowerCase());
        return value == null ? null : value.toString();
    }
}
