// Stand-in for the host platform: one row of an AlgoX data set, its values by position.
package kd.bos.algox;

public class RowX {
    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }
}
