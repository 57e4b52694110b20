/*
 * Wraps a list of bill ids as an in-memory AlgoX input with one Long column "id", one row per id
 * in list order.
 */
package kd.mpscmm.msbd.algox.business.function.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;

/**
 * 以待巡检单据主键作为 AlgoX 输入：单列 id（Long）
 */
public class InsValidInput {

    private final List<Object> ids;

    public InsValidInput(List<Object> ids) {
        this.ids = ids;
    }

    public Input createBizDataInput() {
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType)});
        List<Object[]> rows = new ArrayList<>(ids.size());
        for (Object id : ids) {
            // Each id becomes its own row, with no filtering, so repeated ids give repeated rows.
            rows.add(new Object[]{id});
        }
        return new CollectionInput(rowMeta, rows);
    }
}
