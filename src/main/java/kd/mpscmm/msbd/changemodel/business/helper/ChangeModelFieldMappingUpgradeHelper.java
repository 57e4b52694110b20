/*
 * Performs a flag-guarded upgrade that adds missing field-mapping entries to change models. The
 * public entry reads a database parameter flag. When the flag is set, it opens a new transaction,
 * clears the flag and runs upgrade, marking the transaction for rollback on any exception. upgrade
 * queries the change models of the listed source bills that have the CHANGE change type, finds
 * each model's maximum entry seq and the requested fields it already maps, and builds one row per
 * missing field known to ChangeModelMappingFieldUpgradeEnum. These rows are numbered after the max
 * seq and batch-inserted with raw SQL on the scm route.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.ChangeModelMappingFieldUpgradeEnum;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;

/**
 * Description:增强变更字段升级
 */
public class ChangeModelFieldMappingUpgradeHelper {
    
    private static final Log logger = LogFactory.getLog(ChangeModelFieldMappingUpgradeHelper.class);
    /**
     * Written into the fclearsourcefield column of every inserted entry.
     */
    private static final String CLEAR = "clear";

    /**
     * 升级变更模型字段映射参数
     * @param srcBills 来源单据
     * @param sourceFields 字段
     */
    public static void upgradeChangeModelFieldMappingParam(List<String> srcBills, List<String> sourceFields) {
        logger.info("ChangeModelFieldMappingUpgrade start.");
        try {
            // A false flag means the upgrade is skipped and only logged.
            boolean needUpgrade = MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.MODEL_FIELD_NEED_UPGRADE);
            if (needUpgrade) {
                try (AlgoContext algoContext = Algo.newContext();) {
                    try (TXHandle txHandle = TX.requiresNew();) {
                        try {
                            //先更新数据为false
                            MsbdDbParamServiceHelper.updateParam(MsbdDbParamConst.MODEL_FIELD_NEED_UPGRADE, Boolean.FALSE.toString(), null);
                            upgrade(srcBills,sourceFields);
                            logger.info("ChangeModelFieldMappingUpgrade update success.");
                        } catch (Exception ex) {
                            // 标记事务回滚
                            txHandle.markRollback();
                            logger.error("ChangeModelFieldMappingUpgrade upgrade occur exception." + ex.getMessage(), ex);
                        }
                    }
                }
            } else {
                logger.info("ChangeModelFieldMappingUpgrade updated.");
            }
        } catch (Exception e) {
            // This outer catch covers failures in reading the flag or opening the algo context or
            // transaction; they are also only logged.
            logger.error("ChangeModelFieldMappingUpgrade upgrade occur exception." + e.getMessage(), e);
        }
        logger.info("ChangeModelFieldMappingUpgrade update end.");
    }

    /**
     * 为变更模型补充缺失的字段映射分录
     * @param srcBills 来源单据
     * @param sourceFields 字段 
     */
    private static void upgrade(List<String> srcBills, List<String> sourceFields) {
        // 变更模型的来源单据在指定范围内
        QFilter srcBillFilter = new QFilter("srcbill", "in", srcBills);
        // 变更字段，才需要增加映射
        QFilter changeTypeFilter = new QFilter("changetype", "=", BillChangeTypeEnum.CHANGE.getValue());
        // 需要升级的字段
        QFilter sourceFieldsFilter = new QFilter("mappingentity.sourcefield", "in", sourceFields);

        // The seq query omits the field filter, so the max seq covers all of a model's existing
        // entries, not just the requested fields.
        List<QFilter> allFilters = new ArrayList<>();
        allFilters.add(srcBillFilter);
        allFilters.add(changeTypeFilter);

        // Only models that already have at least one mapping entry get a maximum seq; models with
        // no entries get a null seq here and receive nothing.
        Map<Long, Integer> idAndMaxSeqMap = new HashMap<>(12);
        //获取变更模型最大序号
        final DataSet seqSet = QueryServiceHelper.queryDataSet("ChangeModelFieldMappingUpgradeHelper",
                "plat_changemodel", "id,mappingentity.seq as seq",
                allFilters.toArray(new QFilter[0]), "id desc");
        // Grouping by id keeps the highest seq per model; for example, a model with entry seqs 1,
        // 2 and 5 maps to 5.
        DataSet maxSeqSet = seqSet.groupBy(new String[]{"id"}).max("seq").finish();
        maxSeqSet = maxSeqSet.select(new String[]{"id", "seq"});
        for (Row row : maxSeqSet) {
            idAndMaxSeqMap.put(row.getLong("id"),
                    row.getInteger("seq"));
        }

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(srcBillFilter);
        qFilters.add(changeTypeFilter);
        qFilters.add(sourceFieldsFilter);

        // Collects, for each model, the requested source fields that it already maps, so they are
        // not inserted twice.
        Map<Long, Set<String>> existFieldMap = new HashMap<>(8);
        // 获取已经存在的字段
        final DataSet existSet = QueryServiceHelper.queryDataSet("ChangeModelFieldMappingUpgradeHelper",
                "plat_changemodel", "id,mappingentity.sourcefield as sourcefield",
                qFilters.toArray(new QFilter[0]), "id desc");
        for (Row row : existSet) {
            Set<String> existFieldSet = existFieldMap.get(row.getLong("id"));
            // The first row for a model creates its set, and later rows add to that same set.
            if (null == existFieldSet || existFieldSet.isEmpty()) {
                Set<String> newFieldSet = new HashSet<>(3);
                newFieldSet.add(row.getString("sourcefield"));
                existFieldMap.put(row.getLong("id"), newFieldSet);
            } else {
                existFieldSet.add(row.getString("sourcefield"));
                existFieldMap.put(row.getLong("id"), existFieldSet);
            }
        }

        List<Object[]> insertParams = new ArrayList<>(12);
        try {
            // Reserves models × fields ids as an upper bound; for example, 3 models and 4 fields
            // give 12 ids. Skipped fields simply leave ids unused, because idCursor advances only
            // for rows actually built.
            long[] entryIds =
                    DB.genLongIds("t_plat_changemodelfe", idAndMaxSeqMap.size() * sourceFields.size());
            int idCursor = 0;
            for (Map.Entry<Long, Integer> entry : idAndMaxSeqMap.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                Long id = entry.getKey();
                // maxSeq grows once per inserted field; for example, a max of 5 with two missing
                // fields yields seq 6 and 7.
                int maxSeq = entry.getValue();
                for (String sourceField : sourceFields) {
                    Set<String> existFieldSet = existFieldMap.get(id);
                    //如果当前单据已经存在当前字段，则跳过
                    if (null != existFieldSet && existFieldSet.contains(sourceField)) {
                        continue;
                    }

                    ChangeModelMappingFieldUpgradeEnum upgradeEnum =
                            ChangeModelMappingFieldUpgradeEnum.getEnumByValueDefaultNull(sourceField);
                    // Fields with no enum constant are skipped, because their names and flags come
                    // from the enum.
                    if (upgradeEnum == null) {
                        continue;
                    }

                    // The order of the array elements must match the column list in
                    // DBAppendEntrySql.
                    Object[] params = new Object[12];
                    params[0] = entryIds[idCursor++];// fentryid
                    params[1] = id;// fid
                    params[2] = ++maxSeq;// fseq
                    params[3] = sourceField;// sourcefield
                    params[4] = sourceField;// targetfield
                    params[5] = upgradeEnum.getName();// sourcefieldname
                    params[6] = upgradeEnum.getName();// targetfieldname
                    params[7] = upgradeEnum.isCanDisplay();// fcandisplay
                    params[8] = upgradeEnum.isCanEnable();// fcanenable
                    params[9] = upgradeEnum.isCanLog();// fcanlog
                    params[10] = upgradeEnum.isCanWriteBack();// fcanwriteback
                    params[11] = CLEAR;// clearsourcefield
                    insertParams.add(params);
                }
            }
            DBAppendEntrySql(insertParams);
        } catch (Exception e) {
            logger.error("ChangeModelFieldMappingUpgradeHelper insert  exception." + e.getMessage());
            // Rethrown so that the caller's handler marks the transaction for rollback.
            throw e;
        }
    }

    private static void DBAppendEntrySql(List<Object[]> paramList) {
        // A null or empty list issues no SQL.
        if (null == paramList || paramList.isEmpty()) {
            return;
        }
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_plat_changemodelfe");
        insertSql.append(
                " (fentryid, fid, fseq, fsourcefield, ftargetfield,fsourcefieldname, ftargetfieldname, fcandisplay, fcanenable, fcanlog, fcanwriteback, fclearsourcefield) ");
        insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        // All rows go to the scm route in a single batch of parameterized inserts.
        DB.executeBatch(DBRoute.of("scm"), insertSql.toString(), paramList);
    }
}
