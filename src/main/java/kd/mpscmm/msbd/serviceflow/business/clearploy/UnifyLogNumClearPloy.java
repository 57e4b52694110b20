/*
 * Trims a log entity to a record-count ceiling by deleting its oldest rows, ordered ascending on
 * the context's date field. exeClearPloy reads all settings from the shared clear context and
 * counts the matching rows. It acts only when that count exceeds the app-level maximum. With
 * per-instance settings it removes each instance key's surplus over that instance's maximum and
 * credits the matching TransformLogInfo; without them it removes the app-level surplus across the
 * whole entity. The collected ids reach deleteLogPkId in one call at the end.
 */
package kd.mpscmm.msbd.serviceflow.business.clearploy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.serviceflow.business.service.UnifyLogClearPloyContext;
import kd.mpscmm.msbd.serviceflow.common.info.TransformLogInfo;
import kd.mpscmm.msbd.serviceflow.common.info.TransformMsInfo;

/**
 * 数量清理规则
 *
 */
public class UnifyLogNumClearPloy extends AbstractUnifyLogClearPloy {

    public UnifyLogNumClearPloy(UnifyLogClearPloyContext unifyLogClearContext) {
        super(unifyLogClearContext);
    }

    @Override
    public void exeClearPloy(List<TransformLogInfo> transformLogInfoList) {
        // 获取清理上下文
        UnifyLogClearPloyContext unifyLogClearContext = this.getUnifyLogClearContext();
        // 日志实体
        String logEntity = unifyLogClearContext.getLogEntity();
        // 应用标识
        String appNumber = unifyLogClearContext.getAppNumber();
        // 清理条件的日志等级
        List<String> logLevelList = unifyLogClearContext.getLogCleanLevel();
        // 应用级设置数量
        Long appMaxRecordNum = unifyLogClearContext.getAppMaxRecordNum();
        // 数据的日期字段
        String datePartField = unifyLogClearContext.getDatePartField();
        // 转换的实例数据（包含日志数量与实例的最大数量）
        Collection<TransformMsInfo> transformInfoList = unifyLogClearContext.getTransformInfoList();
        // 过滤条件
        QFilter filter = QFilter.of("1=1");
        // Only the tracking-log entity is narrowed by app and log level, chained onto filter,
        // which the count and every later query reuse; for any other entity the 1=1 filter covers
        // every row.
        if ("msbd_tracklog".equals(logEntity)) {
            // 跟踪日志过滤条件
            QFilter appFilter = new QFilter("appid", "=", appNumber);
            QFilter levelFilter = new QFilter("level", "in", logLevelList);
            filter.and(appFilter).and(levelFilter);
        }
        // 获取日志的总数量
        int size = ORM.create().count(this.getClass().getName(), logEntity, filter.toArray());
        // 收集删除的数据id
        List<Object> deletePkIDList = new ArrayList<>(16);
        // 判断日志的总数量与应用标识下的数量
        if (size > appMaxRecordNum) {
            // 删除的数量
            int deleteSize = size - appMaxRecordNum.intValue();
            // 判断日志有没有实例数据
            if (transformInfoList != null && transformInfoList.size() > 0) {
                for (TransformMsInfo transformInfo : transformInfoList) {
                    String msKey = transformInfo.getMsKey();
                    List<TransformLogInfo> transformLogInfo = transformLogInfoList.stream()
                            .filter(v -> msKey.equals(v.getMsKey())).collect(Collectors.toList());
                    // 匹配日志key
                    if (transformLogInfo != null && transformLogInfo.size() > 0) {
                        // Only the first log info with this key is used, and instance keys with no
                        // matching log info are skipped and delete nothing.
                        TransformLogInfo logInfo = transformLogInfo.get(0);
                        Long msRecordNum = logInfo.getMsRecordNum();
                        Long msMaxRecordNum = transformInfo.getMsMaxRecordNum();
                        // 超出实例最大数量的条数
                        int dValue = msRecordNum.intValue() - msMaxRecordNum.intValue();
                        // Example: 350 logged records against an instance maximum of 300 gives
                        // dValue 50, so the 50 oldest rows whose classname equals the key are
                        // fetched. At or under the maximum nothing is queried. In this branch the
                        // per-instance surplus, not deleteSize, decides how many rows go.
                        if (msRecordNum > msMaxRecordNum) {
                            QFilter msKeyFilter = new QFilter("classname", "=", msKey);
                            try (DataSet ids = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                    logEntity, "id", new QFilter[] { filter, msKeyFilter }, datePartField.concat(" asc"), dValue)) {
                                ids.forEach(value -> deletePkIDList.add(value.getLong("id")));
                            }
                        }
                        // 数量清理数据
                        Integer cleanNum = logInfo.getCleanNum();
                        // The clean count grows by the computed surplus, with one localized detail
                        // line; setCleanNum below writes the value back even when it is unchanged.
                        if (dValue > 0) {
                            cleanNum += dValue;
                            List<String> cleanDetailList = logInfo.getCleanDetailList();
                            cleanDetailList.add(String.format(ResManager.loadKDString("数量清理规则，本次清理数据（%d 条）", "UnifyLogNumClearPloy_2", "mpscmm-msbd-serviceflow", new Object[0]), dValue));
                        }
                        logInfo.setCleanNum(cleanNum);
                    }
                }
            } else {
                // Example: 1200 matching rows against a limit of 1000 gives deleteSize 200, so the
                // 200 earliest-dated rows are fetched and the row limit keeps the newest ones.
                try (DataSet ids = QueryServiceHelper.queryDataSet(this.getClass().getName(), logEntity, "id",
                        filter.toArray(), datePartField.concat(" asc"), deleteSize)) {
                    ids.forEach(value -> deletePkIDList.add(value.getLong("id")));
                }
            }
        }
        // Runs on every call, including when the count stayed within the limit and the list is
        // empty.
        this.deleteLogPkId(deletePkIDList);
    }
}
