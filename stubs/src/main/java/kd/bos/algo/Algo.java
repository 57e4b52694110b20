// Stand-in for the host platform: makes in-memory DataSets from rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;

import standin.MemDataSet;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return new MemDataSet(rowMeta, new ArrayList<>(rows));
    }
}
