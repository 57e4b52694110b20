/*
 * Deletes log rows older than a retention period given in days, counted back from today's date.
 * exeClearPloy builds the same app and level filter as the count rule for the tracking-log entity
 * and derives an app-level cutoff from the context's maximum days. With per-instance settings each
 * instance key gets its own query, and the query's row count is added to the matching
 * TransformLogInfo. Without them one query covers the whole entity. All collected ids are passed
 * to deleteLogPkId in a single call.
 */
package kd.mpscmm.msbd.serviceflow.business.clearploy;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.serviceflow.business.service.UnifyLogClearPloyContext;
import kd.mpscmm.msbd.serviceflow.common.info.TransformLogInfo;
import kd.mpscmm.msbd.serviceflow.common.info.TransformMsInfo;

/**
 * 时间清理规则
 *
 */
public class UnifyLogTimeClearPloy extends AbstractUnifyLogClearPloy {

    public UnifyLogTimeClearPloy(UnifyLogClearPloyContext unifyLogClearContext) {
        super(unifyLogClearContext);
    }

    @Override
    public void exeClearPloy(List<TransformLogInfo> transformLogInfoList) {
        UnifyLogClearPloyContext unifyLogClearContext = this.getUnifyLogClearContext();
        // 日志实体
        String logEntity = unifyLogClearContext.getLogEntity();
        // 应用标识
        String appNumber = unifyLogClearContext.getAppNumber();
        // 清理条件的日志等级
        List<String> logLevelList = unifyLogClearContext.getLogCleanLevel();
        // 数据的日期字段
        String datePartField = unifyLogClearContext.getDatePartField();
        // 转换的实例数据（包含日志数量与实例的最大数量）
        Collection<TransformMsInfo> transformInfoList = unifyLogClearContext.getTransformInfoList();
        // 应用级最大的时间
        String maxTime = unifyLogClearContext.getMaxTime();
        // 清理的过滤条件
        QFilter filter = QFilter.of("1=1");
        if ("msbd_tracklog".equals(logEntity)) {
            // 跟踪日志过滤条件
            QFilter appFilter = new QFilter("appid", "=", appNumber);
            QFilter levelFilter = new QFilter("level", "in", logLevelList);
            filter.and(appFilter).and(levelFilter);
        }
        // LocalDate.now() uses the system default time zone, and maxTime must parse as a whole
        // number of days, since Long.parseLong throws NumberFormatException on anything else,
        // including null. Example: maxTime 30 makes the cutoff today minus 30 days, and only rows
        // dated strictly before it match.
        LocalDate localDate = LocalDate.now();
        // 计算应用级保留的数据时间
        LocalDate limitDate = localDate.minusDays(Long.parseLong(maxTime));
        QFilter timeLimitFilter = new QFilter(datePartField, "<", limitDate);
        // 收集删除的数据
        List<Object> deletePkIDList = new ArrayList<>(16);

        // 判断是否有最大的实例时间
        if (transformInfoList != null && transformInfoList.size() > 0) {
            // 按事务实例做时间的清理
            for (TransformMsInfo transformInfo : transformInfoList) {
                String msKey = transformInfo.getMsKey();
                String msMaxTime = transformInfo.getMsMaxTime();
                QFilter msTimeLimitFilter = new QFilter(datePartField, "<", limitDate);
                // Both cutoffs must hold, so the earlier one wins: app 30 days with instance 90
                // keeps 90 days, while instance 7 still keeps 30. An instance setting can lengthen
                // retention but never shorten it below the app level.
                msTimeLimitFilter.and(datePartField, "<", localDate.minusDays(Long.parseLong(msMaxTime)));
                QFilter msKeyFilter = new QFilter("classname", "=", msKey);
                // Instance keys with no matching log info are skipped without a query, and only
                // the first match is updated.
                List<TransformLogInfo> transformLogInfo = transformLogInfoList.stream()
                        .filter(v -> msKey.equals(v.getMsKey())).collect(Collectors.toList());
                // 匹配日志key
                if (transformLogInfo != null && transformLogInfo.size() > 0) {
                    TransformLogInfo logInfo = transformLogInfo.get(0);
                    int dValue = 0;
                    try (DataSet ids = QueryServiceHelper.queryDataSet(this.getClass().getName(), logEntity, "id",
                            new QFilter[] { filter, msTimeLimitFilter, msKeyFilter }, datePartField.concat(" asc"))) {
                        // dValue counts the rows actually returned, which is the number credited
                        // to the log info below.
                        for (Row value : ids) {
                            deletePkIDList.add(value.getLong("id"));
                            dValue++;
                        }
                    }
                    // 数量清理数据
                    Integer cleanNum = logInfo.getCleanNum();
                    if (dValue > 0) {
                        cleanNum += dValue;
                        List<String> cleanDetailList = logInfo.getCleanDetailList();
                        cleanDetailList.add(String.format(ResManager.loadKDString("时间清理规则，本次清理数据（%d 条）", "UnifyLogTimeClearPloy_2", "mpscmm-msbd-serviceflow", new Object[0]),dValue));
                    }
                    logInfo.setCleanNum(cleanNum);
                }
            }
        } else {
            // 没有实例数据时按日志实体整体清理
            try (DataSet ids = QueryServiceHelper.queryDataSet(this.getClass().getName(), logEntity, "id",
                    new QFilter[] { filter, timeLimitFilter }, datePartField.concat(" asc"))) {
                // Without instance settings only the app-level cutoff applies.
                ids.forEach(value -> deletePkIDList.add(value.getLong("id")));
            }
        }
        this.deleteLogPkId(deletePkIDList);
    }
}
