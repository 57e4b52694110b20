// Stand-in for the host platform: where the rows of a data job are written.
package kd.bos.algo;

import java.util.List;

public interface Output {
    RowMeta getRowMeta();

    void write(List<Object[]> rows);
}
