// Stand-in for the host platform: a row filter written in code.
package kd.bos.algo;

public abstract class FilterFunction {

    public abstract boolean test(Row row);
}
