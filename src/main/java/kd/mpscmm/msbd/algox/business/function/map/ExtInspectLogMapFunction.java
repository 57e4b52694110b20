/*
 * Maps each plugin result row to an 8-column detail row in the order of getResultRowMeta. The
 * columns are a new id, the owning log entry id, a running sequence, object id, object entry id,
 * entity key, description and unique symbol.
 */
package kd.mpscmm.msbd.algox.business.function.map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 将插件 AlgoX 巡检结果行（巡检实体主键、分录主键、实体标识、描述、业务唯一标识）转为巡检日志明细行
 */
public class ExtInspectLogMapFunction extends MapFunction {

    /**
     * 已用的明细序号，下一行从它加一开始
     */
    private int indexSeq;

    private final Long entryId;

    /**
     * indexSeq is the last sequence already used. Example: passing 5 numbers the mapped rows 6, 7,
     * 8 and so on.
     */
    public ExtInspectLogMapFunction(int indexSeq, Long entryId) {
        this.indexSeq = indexSeq;
        this.entryId = entryId;
    }

    @Override
    public RowX map(RowX row) {
        Object[] subEntry = new Object[8];
        // Calls genLongIds once per row for a single new id.
        subEntry[0] = DBServiceHelper.genLongIds("t_msbd_inspectlogentry_e", 1)[0];
        subEntry[1] = entryId;
        // The counter lives on this function instance and grows with every mapped row.
        subEntry[2] = ++indexSeq;
        subEntry[3] = row.get(0);
        // An entry id that is not a Long, including null, is stored as 0L.
        subEntry[4] = row.get(1) instanceof Long ? row.get(1) : 0L;
        subEntry[5] = row.get(2);
        String msg = row.get(3) == null ? "" : row.get(3).toString();
        // Messages longer than 512 characters are cut to their first 480. For example, a
        // 600-character message keeps 480, and one of exactly 512 is kept whole.
        subEntry[6] = msg.length() > 512 ? msg.substring(0, 480) : msg;
        // A missing unique symbol becomes an empty string.
        subEntry[7] = row.get(4) == null ? "" : row.get(4);
        return new RowX(subEntry);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(new Field[]{new Field("fdetailid", DataType.LongType), new Field("fentryid", DataType.LongType),
                new Field("fseq", DataType.IntegerType), new Field("fobjid", DataType.LongType),
                new Field("fobjentryid", DataType.LongType), new Field("fobjtypeid", DataType.StringType),
                new Field("fobjdes", DataType.StringType), new Field("fbizuniquesympol", DataType.StringType)});
    }
}
