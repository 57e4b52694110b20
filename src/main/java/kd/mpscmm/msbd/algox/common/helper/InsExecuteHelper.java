/*
 * Static helpers for inspection runs. They read a unit's termination flag from the distributed
 * cache, find the last saved detail sequence of a log entry, parse a unit's validation-rule JSON
 * into a ConditionValidation, split lists into batches, map progress steps to letter codes and
 * format the completion message.
 */
package kd.mpscmm.msbd.algox.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.entity.validation.ConditionValidation;

/**
 * 巡检执行公共方法
 */
public class InsExecuteHelper {

    /**
     * 巡检缓存区域，终止标记的键为 termination_巡检单元id
     */
    public static final String INSPECT_CACHE_REGION = "msbd_inspect";

    /**
     * 巡检单元是否已被终止
     */
    public static boolean getMulTermination(Long inspectUnitId) {
        // The cache is distributed and sessionless, so a flag written on one node is seen by a
        // unit running on any other node.
        Object flag = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(INSPECT_CACHE_REGION)
                .get("termination_" + inspectUnitId);
        // A missing key gives false. Any value whose text parses as "true", ignoring case, gives
        // true.
        return flag != null && Boolean.parseBoolean(flag.toString());
    }

    /**
     * 日志分录下已保存明细的最大序号，没有明细时为 0
     */
    public static Integer getLogSubEntrySeq(String algoKey, Long logEntryId) {
        int seq = 0;
        // The "scm" route and the algoKey passed in are used only for this query.
        // try-with-resources closes the DataSet even when reading throws.
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("scm"),
                "select max(fseq) fseq from t_msbd_inspectlogentry_e where fentryid=?", new Object[]{logEntryId})) {
            for (Row row : dataSet) {
                // max() over no matching rows still returns one row with a null fseq, so seq stays
                // 0.
                Integer maxSeq = row.getInteger("fseq");
                if (maxSeq != null) {
                    seq = maxSeq;
                }
            }
        }
        return seq;
    }

    /**
     * 解析巡检单元验证规则（validjson_tag）：expression、entityKey、trueThrow、message（文本或多语言对象）
     */
    public static ConditionValidation getConditionValidation(String json) {
        JSONObject jsonObject = JSON.parseObject(json);
        ConditionValidation conditionValidation = new ConditionValidation();
        conditionValidation.setExpression(jsonObject.getString("expression"));
        conditionValidation.setEntityKey(jsonObject.getString("entityKey"));
        // A missing trueThrow key reads as false.
        conditionValidation.setTrueThrow(jsonObject.getBooleanValue("trueThrow"));
        Object message = jsonObject.get("message");
        LocaleString localeMessage;
        // A JSON object message sets one item per language key, with each value turned into text.
        // Any other message is used as a single text.
        if (message instanceof JSONObject) {
            localeMessage = new LocaleString();
            for (Map.Entry<String, Object> entry : ((JSONObject) message).entrySet()) {
                localeMessage.setItem(entry.getKey(), String.valueOf(entry.getValue()));
            }
        } else {
            // A missing message still gets a LocaleString, so setMessage never receives null here.
            localeMessage = new LocaleString(message == null ? "" : message.toString());
        }
        conditionValidation.setMessage(localeMessage);
        return conditionValidation;
    }

    /**
     * 按指定大小拆分列表，最后一批可不足；外层列表可删除元素
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> partitionList = new ArrayList<>(16);
        // size must be at least 1. For example, 5 items with size 2 give [0,1], [2,3], [4].
        for (int i = 0; i < list.size(); i += size) {
            // Each batch is copied out of the subList view, so later changes to the source list do
            // not show through.
            partitionList.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return partitionList;
    }

    /**
     * 插件巡检第 step 段（共 10 段）进度值
     */
    public static String getPluginProcessValue(int step) {
        return getProcessValue(step);
    }

    /**
     * 验证规则巡检第 step 段（共 10 段）进度值
     */
    public static String getValidProcessValue(int step) {
        return getProcessValue(step);
    }

    /**
     * Progress codes: X started, A to J the ten tenths (A = 10% … J = 100%), W finished.
     */
    private static String getProcessValue(int step) {
        // The step is clamped to 1..10 before it becomes a letter: step 0 gives 'A', step 3 gives
        // 'C', step 12 gives 'J'.
        int index = Math.min(Math.max(step, 1), 10) - 1;
        return String.valueOf((char) ('A' + index));
    }

    /**
     * 巡检完成描述
     */
    public static String getSuccessTips(int totalBillNum, int totalBillEntryNum, int expBillNum, int expBillEntryNum) {
        // The four counts fill %1$s to %4$s in argument order: total bills, total rows, failed
        // bills, failed rows.
        return String.format(ResManager.loadKDString("巡检完成，共巡检单据%1$s张（%2$s行），异常单据%3$s张（%4$s行）。",
                "InsExecuteHelper_0", "mpscmm-msbd-algox", new Object[0]),
                totalBillNum, totalBillEntryNum, expBillNum, expBillEntryNum);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private InsExecuteHelper() {
    }
}
