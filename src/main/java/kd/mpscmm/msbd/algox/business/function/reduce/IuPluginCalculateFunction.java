/*
 * Group-reduce step that feeds bill ids to an inspection plugin in batches and turns each returned
 * OperateErrorInfo into a detail row of one log entry. Ids are gathered up to factBatchMaxNum and
 * checked against termination. When an entry key is set, they are split further so each plugin
 * call stays under 10000 entry rows. They reach the plugin as loaded objects or as a query data
 * set, depending on the plugin's biz data type. errorNum and indexSeq live on the instance and
 * carry across reduce calls, so output is capped at 10,000 rows per instance.
 */
package kd.mpscmm.msbd.algox.business.function.reduce;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.algox.common.helper.InsExecuteHelper;
import kd.mpscmm.msbd.algox.common.util.ReflectUtils;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;

/**
 * 按批次调用巡检插件，并将插件返回的错误信息组装为巡检日志明细行
 */
public class IuPluginCalculateFunction extends GroupReduceFunction {

    private final AbstractDmfPlugin pluginService;

    private final String inspectEntity;

    private final String queryFieldKeys;

    /**
     * 巡检日志分录id
     */
    private final Long entryId;

    /**
     * Upper bound on distinct ids gathered before one round of plugin calls.
     */
    private final long factBatchMaxNum;

    /**
     * 单据分录标识：设置时一次调用的分录行数不超过一万
     */
    private final String billEntrySympol;

    /**
     * Used only by the termination check, once per gathered batch.
     */
    private Long inspectUnitId;

    /**
     * Rows collected so far by this instance across every group.
     */
    private int errorNum = 0;

    /**
     * Next sequence to hand out, starting at 1.
     */
    private int indexSeq = 1;

    public IuPluginCalculateFunction(AbstractDmfPlugin pluginService, String inspectEntity, String queryFieldKeys,
                                     Long entryId, long factBatchMaxNum, String billEntrySympol) {
        this.pluginService = pluginService;
        this.inspectEntity = inspectEntity;
        this.queryFieldKeys = queryFieldKeys;
        this.entryId = entryId;
        this.factBatchMaxNum = factBatchMaxNum;
        this.billEntrySympol = billEntrySympol;
    }

    public void setInspectUnitId(Long inspectUnitId) {
        this.inspectUnitId = inspectUnitId;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The set drops repeated ids within a batch.
        Set<Object> idSet = new HashSet<>(16);
        Iterator<RowX> it = iterable.iterator();
        while (it.hasNext()) {
            idSet.add(it.next().get(0));
            // Example: with factBatchMaxNum 1000 and 2500 distinct ids, batches of 1000, 1000 and
            // 500 go out. A value of 1 or less sends each id alone.
            if (idSet.size() >= factBatchMaxNum) {
                calculateExtLogic(idSet, collector);
                idSet = new HashSet<>(16);
            }
        }
        // Sends the remainder smaller than a full batch.
        if (!idSet.isEmpty()) {
            calculateExtLogic(idSet, collector);
        }
    }

    private void calculateExtLogic(Set<Object> idSet, Collector collector) {
        // Checked before any plugin call for the batch. A terminated model stops this reduce with
        // a KDBizException.
        if (InsExecuteHelper.getMulTermination(inspectUnitId)) {
            throw new KDBizException(ResManager.loadKDString("该巡检模型已经被终止，终止期间内，不允许再次被执行。",
                    "IuPluginCalculateFunction_0", "mpscmm-msbd-algox", new Object[0]));
        }
        for (Set<Object> batch : splitByEntryNum(idSet)) {
            // 错误日志达到1万条后不再巡检
            if (errorNum >= 10_000) {
                return;
            }
            List<OperateErrorInfo> operateErrorInfoList = executePlugin(batch);
            // A null result means the plugin reported nothing for this batch.
            if (operateErrorInfoList == null) {
                continue;
            }
            for (OperateErrorInfo result : operateErrorInfoList) {
                // The cap is checked per row as well, so one plugin call returning more errors
                // than remain allowed is cut off at 10,000.
                if (errorNum >= 10_000) {
                    break;
                }
                collector.collect(new RowX(toLogRow(result)));
                errorNum++;
            }
        }
    }

    private List<OperateErrorInfo> executePlugin(Set<Object> batch) {
        // Biz data type 0 gives the plugin full objects loaded by id. Any other type gives a query
        // data set over queryFieldKeys, closed after the plugin returns or throws.
        if (pluginService.getInspectOptionInfo().getBizDataType() == 0) {
            return pluginService.exeInspectUnitExtPlugin(BusinessDataServiceHelper.load(batch.toArray(),
                    EntityMetadataCache.getDataEntityType(inspectEntity)));
        }
        DataSet bizDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), inspectEntity, queryFieldKeys,
                new QFilter("id", "in", batch).toArray(), null);
        try {
            return pluginService.exeInspectUnitExtPlugin(bizDataSet);
        } finally {
            bizDataSet.close();
        }
    }

    /**
     * Without an entry key the batch is used as it is; with one, bills are packed so that one
     * plugin call sees fewer than 10000 entry rows (a larger bill goes alone).
     */
    private List<Set<Object>> splitByEntryNum(Set<Object> idSet) {
        List<Set<Object>> batches = new ArrayList<>(16);
        // A null or empty entry key sends the whole set as one batch.
        if (billEntrySympol == null || billEntrySympol.isEmpty()) {
            batches.add(idSet);
            return batches;
        }
        Set<Object> batch = new HashSet<>(16);
        int entryNum = 0;
        // One row per bill with its entry row count. Ids with no row in this query are left out of
        // every batch.
        try (DataSet entryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), inspectEntity,
                "id," + billEntrySympol + ".id entryid", new QFilter("id", "in", idSet).toArray(), null)
                .groupBy(new String[]{"id"}).count("entryid").finish()) {
            for (Row row : entryDataSet) {
                int count = row.getInteger("entryid");
                // Example: counts 6000, 3000 and 2000 give 6000+3000 = 9000, which stays under the
                // limit; adding 2000 would reach 11000, so {6000, 3000} and {2000} become two
                // batches. A 12000-row bill on an empty batch is added anyway and goes alone.
                if (!batch.isEmpty() && entryNum + count >= 10_000) {
                    batches.add(batch);
                    batch = new HashSet<>(16);
                    entryNum = 0;
                }
                batch.add(row.get("id"));
                entryNum += count;
            }
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }

    private Object[] toLogRow(OperateErrorInfo result) {
        Object[] subEntry = new Object[8];
        subEntry[0] = DBServiceHelper.genLongIds("t_msbd_inspectlogentry_e", 1)[0];
        subEntry[1] = entryId;
        // Post-increment, so the first row gets 1.
        subEntry[2] = indexSeq++;
        subEntry[3] = result.getPkValue();
        // The entry id is read by reflection from the error info's "entryId" field; anything other
        // than a Long is stored as 0L.
        Object[] reflectFieldsValue = ReflectUtils.reflectFieldsValue(result, new String[]{"entryId"});
        subEntry[4] = reflectFieldsValue[0] instanceof Long ? reflectFieldsValue[0] : 0L;
        subEntry[5] = result.getEntityKey();
        String msg = result.getMessage() == null ? "" : result.getMessage();
        // Messages longer than 512 characters keep only their first 480.
        subEntry[6] = msg.length() > 512 ? msg.substring(0, 480) : msg;
        subEntry[7] = result.getTitle() == null ? "" : result.getTitle();
        return subEntry;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Column order must match the array built in toLogRow.
        return new RowMeta(new Field[]{new Field("fdetailid", DataType.LongType), new Field("fentryid", DataType.LongType),
                new Field("fseq", DataType.IntegerType), new Field("fobjid", DataType.LongType),
                new Field("fobjentryid", DataType.LongType), new Field("fobjtypeid", DataType.StringType),
                new Field("fobjdes", DataType.StringType), new Field("fbizuniquesympol", DataType.StringType)});
    }
}
