// Stand-in for the host platform's row meta: the columns of a result.
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }
}
