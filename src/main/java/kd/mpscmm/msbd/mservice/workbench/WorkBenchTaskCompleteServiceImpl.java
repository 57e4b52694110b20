/*
 * Completes pending workbench task records that were raised for a set of source bills.
 * completeWbTask loads the enabled task service configs for the bill type and task category, and
 * loads pending tasks grouped by bill id, or by bill id plus entry id. For each config it runs the
 * config's stored filter (filterBySql) to find which bills or entries still meet the condition.
 * Tasks of that config's category whose keys do not match are passed to the "complete" operation.
 * Success counts are summed across configs, and error messages are gathered into the returned map.
 */
package kd.mpscmm.msbd.mservice.workbench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.mservice.api.workbench.WorkBenchTaskCompleteService;

public class WorkBenchTaskCompleteServiceImpl implements WorkBenchTaskCompleteService {

    private static final Log logger = LogFactory.getLog(WorkBenchTaskCompleteServiceImpl.class);

    /**
     * 根据单据类型、任务分类、单据数据id，筛选出工作台任务处理记录，批量完成任务。
     *
     * @param taskData   每个Map包含id,rowid,调用方数据一组最小标识的信息
     * @param billType   单据实体标识
     * @param taskId     任务分类id
     * @return success、num、msg 组成的处理结果
     */
    @Override
    public Map<String, Object> completeWbTask(List<Map<String, String>> taskData, String billType, long taskId) {
        // The defaults are success "true", num 0 and an empty msg, and the early returns below
        // hand them back unchanged when there is nothing to do.
        Map<String, Object> resMap = new HashMap<>(2);
        resMap.put("success", "true");
        resMap.put("num", 0);
        resMap.put("msg", "");

        // 任务配置
        DynamicObject[] workBenchConfig = loadTaskServiceConfigs(billType, taskId);
        if (workBenchConfig == null || workBenchConfig.length == 0) {
            logger.info("查询任务服务配置为空，请求参数，单据类型:" + billType + "，任务分类：" + taskId);
            return resMap;
        }
        // 单据实体类型
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billType);
        // 单据主键
        ISimpleProperty pk = billEntityType.getPrimaryKey();
        Set<Object> idSet;
        // The id values must match the primary key type for the "in" filters: text keys stay
        // strings, other keys are parsed to long, and a non-numeric id throws
        // NumberFormatException here.
        if (pk instanceof TextProp) {
            idSet = taskData.stream().map(p -> p.get("id")).collect(Collectors.toSet());
        } else {
            idSet = taskData.stream().map(p -> Long.parseLong(p.get("id"))).collect(Collectors.toSet());
        }
        // 当前业务所有待处理的任务
        Map<String, List<DynamicObject>> allTaskData = getAllTaskData(taskId, billType, idSet);
        if (allTaskData.isEmpty()) {
            logger.info("查询任务数据为空，请求参数，单据类型:" + billType + "，id：" + SerializationUtils.toJsonString(idSet));
            return resMap;
        }
        // One buffer is shared by every config iteration, so messages from each completion call
        // accumulate, and any text at all marks the whole result as failed.
        StringBuilder errInfo = new StringBuilder();
        int total = 0;
        for (DynamicObject workBenchCf : workBenchConfig) {
            QFilter qFilter = getTaskServiceConfigFilter(workBenchCf);
            // A config whose filter JSON is blank yields null and is skipped, so tasks of its
            // category are left pending.
            if (qFilter == null) {
                continue;
            }
            // 是否按分录生成任务
            boolean genTaskByEntry = workBenchCf.getBoolean("gentaskbyentry");
            String entryKey = workBenchCf.getString("entrykey");
            // 任务配置对应的任务分类id
            long cfTaskTypeId = workBenchCf.getLong("taskservicegroup.id");
            // 通过任务服务配置规则筛选出的满足条件的单据主键
            Set<String> matchCondtionSet = filterBySql(billType, idSet, genTaskByEntry, entryKey, qFilter);
            // 待完成的工作台任务id
            Set<Long> completeIdSet = new HashSet<>(16);
            // When no requested bill matches the condition, every loaded pending task of the
            // config's category is queued, without looking at the caller's rows.
            if (matchCondtionSet.isEmpty()) {
                // 没有单据满足任务配置过滤条件，所有数据都要处理
                for (List<DynamicObject> taskList : allTaskData.values()) {
                    for (DynamicObject dynamicObject : taskList) {
                        long taskType = dynamicObject.getLong("tasktype");
                        if (cfTaskTypeId == taskType) {
                            // tasktype是任务分类id，taskId是调用方上报的任务id
                            long taskManageId = dynamicObject.getLong("id");
                            completeIdSet.add(taskManageId);
                        }
                    }
                }
            } else {
                // 部分单据满足任务配置过滤条件，需要根据调用方的业务数据筛选出是否有对应的任务需要处理
                // 遍历调用方的任务数据
                for (Map<String, String> taskDataMap : taskData) {
                    String id = taskDataMap.get("id");
                    String key = id;
                    // The key must use the same format as getAllTaskData and filterBySql: id "100"
                    // with rowid "5" becomes "1005", and a missing rowid falls back to "0".
                    if (genTaskByEntry && StringUtils.isNotEmpty(entryKey)) {
                        String entryId = taskDataMap.getOrDefault("rowid", "0");
                        key = id + entryId;
                    }
                    List<DynamicObject> taskList = allTaskData.get(key);
                    // 满足任务配置筛选条件，当前处理的数据，不必进行任务完成处理
                    boolean matchCondition = matchCondtionSet.contains(key);
                    // A task is queued only when its key no longer meets the condition and pending
                    // tasks actually exist for that key.
                    if (!matchCondition && taskList != null) {
                        for (DynamicObject dynamicObject : taskList) {
                            // 不满足任务配置筛选条件，完成对应分类的任务
                            long taskType = dynamicObject.getLong("tasktype");
                            if (cfTaskTypeId == taskType) {
                                long taskManageId = dynamicObject.getLong("id");
                                completeIdSet.add(taskManageId);
                            }
                        }
                    }
                }
            }
            // The complete operation runs once per config, using only that config's collected ids.
            int successCount = setTaskDataComplete(completeIdSet, errInfo);
            total += successCount;
        }
        // num carries the total of successfully completed task ids across all configs, even when
        // some configs reported errors.
        resMap.put("num", total);
        if (errInfo.length() > 0) {
            logger.info("工作台任务完成服务发生异常：{}", errInfo.toString());
            resMap.put("success", "false");
            resMap.put("msg", errInfo.toString());
        }
        return resMap;
    }

    /**
     * 加载当前业务所有待处理的任务
     *
     * @return key:单据id + 分录id
     */
    private Map<String, List<DynamicObject>> getAllTaskData(long taskId, String billType, Set<Object> idSet) {
        // The query selects tasks whose source object is this bill type, whose status is "A",
        // whose category is taskId, and whose source id is among the requested ids.
        QFilter filter = new QFilter("srcobj.number", "=", billType);
        filter.and("taskstatus", "=", "A");
        filter.and("tasktype.id", "=", taskId);
        filter.and("srcid", "in", idSet);
        DynamicObjectCollection query = QueryServiceHelper.query("msbd_wb_task_manage",
                "id,srcid,srcentryid,tasktype,srcentrykey,srcbillno", filter.toArray(), null);
        Map<String, List<DynamicObject>> map = new HashMap<>(query.size());
        for (DynamicObject dynamicObject : query) {
            String id = dynamicObject.getString("srcid");
            String entryKey = dynamicObject.getString("srcentrykey");
            String key = id;
            // Tasks with a non-empty srcentrykey are keyed by srcid concatenated with srcentryid,
            // for example 100 and 5 give "1005". Other tasks are keyed by srcid alone.
            if (StringUtils.isNotEmpty(entryKey)) {
                String entryId = dynamicObject.getString("srcentryid");
                key = id + entryId;
            }
            // Several tasks can share a key, for instance tasks of different categories on the
            // same bill, so each key maps to a list.
            List<DynamicObject> taskList = map.computeIfAbsent(key, k -> new ArrayList<>(8));
            taskList.add(dynamicObject);
        }
        return map;
    }

    /**
     * 查询过滤条件所依赖的任务服务配置，过滤条件是基于任务配置用于判断是否需要处理当前任务
     *
     * @param billNumber 单据实体标识
     * @param taskId     任务分类id
     */
    private DynamicObject[] loadTaskServiceConfigs(String billNumber, long taskId) {
        // Only enabled configs for this bill and task category that belong to the fixed group id
        // below are loaded.
        QFilter filter = new QFilter("billobj.number", "=", billNumber);
        filter.and("enable", "=", "1");
        filter.and("taskservicegroup.id", "=", taskId);
        // 固定的配置分组
        filter.and("group", "=", 1931298209213604864L);
        return BusinessDataServiceHelper.load("msbd_task_service_conf",
                "gentaskbyentry,entrykey,bizorg,billobj,billoperation,filterjson_tag,filterformula_tag,taskservicegroup,tasksubjectcfg",
                filter.toArray());
    }

    /**
     * 组装任务服务配置 动态filter
     */
    private QFilter getTaskServiceConfigFilter(DynamicObject configObject) {
        String billEntityNumber = configObject.getDynamicObject("billobj").getString("number");
        String filterJson = configObject.getString("filterjson_tag");
        QFilter qFilter = null;
        // The stored JSON is deserialized into a FilterCondition and built against the bill's
        // entity metadata into a QFilter. A blank value returns null.
        if (StringUtils.isNotBlank(filterJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(billEntityNumber),
                    filterCondition);
            filterBuilder.buildFilter(false);
            qFilter = filterBuilder.getQFilter();
        }
        return qFilter;
    }

    private int setTaskDataComplete(Set<Long> completeIdSet, StringBuilder errorInfo) {
        // With nothing to complete, the count is 0 and no operation is invoked.
        if (completeIdSet == null || completeIdSet.isEmpty()) {
            return 0;
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("complete",
                "msbd_wb_task_manage", completeIdSet.toArray(), OperateOption.create());
        // On failure, each error or validation message is appended on its own line. The success
        // count is still read from the successful pk ids, so partial successes are counted.
        if (!operationResult.isSuccess()) {
            operationResult.getAllErrorOrValidateInfo()
                    .forEach(p -> errorInfo.append(p.getMessage()).append('\n'));
        }
        return operationResult.getSuccessPkIds().size();
    }

    /**
     * 筛选单据主键
     *
     * @param entityNumber 单据实体标识
     * @param billIds      待筛选的单据主键
     * @param genTaskByEntry  是否根据节点生成任务
     * @param entryKey     根据节点生成任务时，节点编码（当生成任务根据节点为true时）
     * @param filter       任务服务配置中的过滤条件
     * @return key为id和entryid的组合值，id为单据主键，entryid为节点主键
     */
    public static Set<String> filterBySql(String entityNumber, Set<Object> billIds, boolean genTaskByEntry, String entryKey, QFilter filter) {
        // The config condition is ANDed with the id restriction, so only the caller's bills are
        // tested.
        QFilter qFilter = new QFilter("id", "in", billIds);
        qFilter.and(filter);
        String selectedField = "id";
        // For entry-level tasks the entry id field, for example "billentry.id", is selected too,
        // so each row carries an entry id for the key.
        if (genTaskByEntry && StringUtils.isNotEmpty(entryKey)) {
            // 使用如“billentry.id”作为分录id来源
            selectedField = selectedField + "," + entryKey + ".id";
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(entityNumber, selectedField, qFilter.toArray(), null);
        // 要进行数组排除的单号分录集合
        Set<String> matchCondtionSet = new HashSet<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            String id = dynamicObject.getString("id");
            String entryId = "";
            if (genTaskByEntry && StringUtils.isNotEmpty(entryKey)) {
                entryId = dynamicObject.getString(entryKey + ".id");
            }
            // At header level entryId stays empty, so "100" plus "" gives the key "100". This
            // matches the keys used for header-level tasks.
            String key = id + entryId;
            matchCondtionSet.add(key);
        }
        return matchCondtionSet;
    }
}
