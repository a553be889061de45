// Stand-in for the host platform's field: a column's name.
package kd.bos.algo;

public class Field {

    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
