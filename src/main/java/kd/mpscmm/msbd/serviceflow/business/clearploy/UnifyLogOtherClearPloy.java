/*
 * Deletes log rows that match a configured cleanup condition, with no count or age limit.
 * exeClearPloy returns early when the context holds no condition text. Otherwise it combines the
 * parsed condition filters with an app filter when the entity has an appid field. With
 * per-instance settings it restricts rows to the classnames of the supplied log infos, collects
 * their ids and credits each log info with its group's row count; without them it collects every
 * matching id. All ids are handed to deleteLogPkId at the end.
 */
package kd.mpscmm.msbd.serviceflow.business.clearploy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.serviceflow.business.service.UnifyLogClearPloyContext;
import kd.mpscmm.msbd.serviceflow.common.info.TransformLogInfo;
import kd.mpscmm.msbd.serviceflow.common.info.TransformMsInfo;

/**
 * 条件清理规则
 *
 */
public class UnifyLogOtherClearPloy extends AbstractUnifyLogClearPloy {

    public UnifyLogOtherClearPloy(UnifyLogClearPloyContext unifyLogClearContext) {
        super(unifyLogClearContext);
    }
    @Override
    public void exeClearPloy(List<TransformLogInfo> transformLogInfoList) {
        // 获取清理上下文
        UnifyLogClearPloyContext unifyInfo = this.getUnifyLogClearContext();
        // 清理条件
        String cleanFilterStr = unifyInfo.getCleanFilterStr();
        // 没有条件直接退出
        if (StringUtils.isBlank(cleanFilterStr)) {
            // A blank condition means no rows are collected and deleteLogPkId is never reached.
            return;
        }
        // 组装过滤条件
        List<QFilter> filter = new ArrayList<>(16);
        // 清理条件
        List<QFilter> cleanFilterList = this.getCleanFilter();
        if (cleanFilterList != null) {
            filter.addAll(cleanFilterList);
        }
        // 应用标识
        boolean flag = this.checkFieldIsExist("appid");
        // The app condition is added only when the entity has an appid field, so entities without
        // one are cleaned by the condition alone.
        if (flag) {
            QFilter appFilter = new QFilter("appid", "=", unifyInfo.getAppNumber());
            filter.add(appFilter);
        }
        // 日志实体
        String logEntity = unifyInfo.getLogEntity();
        // 收集删除的数据id
        List<Object> deletePkIdList = new ArrayList<>(16);
        // 获取转换的实例数据（包含日志数量与实例的最大数量）
        Collection<TransformMsInfo> transformInfoList = this.unifyLogClearContext.getTransformInfoList();
        if (transformInfoList != null && transformInfoList.size() > 0) {
            // The classname set comes from the log infos passed in, not from the instance
            // settings, so only rows of keys being reported on are matched.
            Set<String> msKeyList = transformLogInfoList.stream().map(v -> v.getMsKey()).collect(Collectors.toSet());
            // 满足事务标识
            QFilter msKeyFilterList = new QFilter("classname", "in", msKeyList);
            filter.add(msKeyFilterList);

            try (DataSet cleanList = QueryServiceHelper.queryDataSet(this.getClass().getName(), logEntity,
                    "id, classname", filter.toArray(new QFilter[0]), null)) {
                // Ids are read from a copy so that cleanList stays available for the grouping
                // below.
                try (DataSet deleteIdList = cleanList.copy()) {
                    for (Row row : deleteIdList) {
                        deletePkIdList.add(row.getLong("id"));
                    }
                }

                // Grouping by classname yields one row per key with its id count; for example
                // three matching rows of key A and two of key B add 3 and 2 to those keys' clean
                // counts.
                DataSet ids = cleanList.groupBy(new String[] { "classname" }).count("id").finish();
                for (Row row : ids) {
                    String className = row.getString("classname");
                    List<TransformLogInfo> transformLogInfo = transformLogInfoList.stream()
                            .filter(v -> className.equals(v.getMsKey())).collect(Collectors.toList());
                    // 匹配日志key
                    if (transformLogInfo != null && transformLogInfo.size() > 0) {
                        TransformLogInfo logInfo = transformLogInfo.get(0);
                        Integer cleanNum = logInfo.getCleanNum();
                        Integer idCount = row.getInteger("id");
                        if (idCount > 0) {
                            cleanNum += idCount;
                            List<String> cleanDetailList = logInfo.getCleanDetailList();
                            cleanDetailList.add(String.format(ResManager.loadKDString("条件清理规则，本次清理数据（%d 条）", "UnifyLogOtherClearPloy_0", "mpscmm-msbd-serviceflow", new Object[0]),idCount));
                            logInfo.setCleanNum(cleanNum);
                        }
                    }
                }
            }
        } else {
            // 没有实例数据时按日志实体整体清理
            try (DataSet ids = QueryServiceHelper.queryDataSet(this.getClass().getName(), logEntity, "id",
                    filter.toArray(new QFilter[0]), null)) {
                // Every matching row is collected, so no sort order is needed.
                ids.forEach(value -> deletePkIdList.add(value.getLong("id")));
            }
        }
        this.deleteLogPkId(deletePkIdList);
    }

}
