/*
 * Turns bill operations into workbench task records. doExecute unpacks a bill type, an operation
 * key and a JSON list of bill ids, then hands them to addWbTask. addWbTask loads the enabled task
 * service configurations for that bill and operation, and loads the bills once with the union of
 * fields those configurations and their domain plugins need. For each configuration it keeps the
 * bills or entry rows that pass the configuration's stored filter. Each match becomes a
 * msbd_wb_task_manage object whose subject is built from configured constants and field values,
 * and whose business group and user come from a per-domain IWorkBenchPlugin proxy. All tasks from
 * one call are saved together at the end.
 */
package kd.mpscmm.msbd.mservice.workbench;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.mservice.api.workbench.WorkBenchTaskCreateService;
import kd.mpscmm.msbd.workbench.ext.InvWorkBenchDefaultExpand;
import kd.sdk.mpscmm.msbd.expoint.workbench.BizOperatorAndGroup;
import kd.sdk.mpscmm.msbd.expoint.workbench.IWorkBenchPlugin;

/**
 * 工作台任务流程服务
 */
public class WorkBenchTaskCreateServiceImpl extends BaseECService implements WorkBenchTaskCreateService, IdempotentService {

    private static final Log logger = LogFactory.getLog(WorkBenchTaskCreateServiceImpl.class);

    /**
     * Cache of plugin proxies keyed by domain number. getWorkBenchPluginProxy creates it lazily
     * and it lives as long as this service instance, so getNeedQueryFields and addWbTask reuse the
     * same proxy for a domain.
     */
    private Map<String, PluginProxy<IWorkBenchPlugin>> domainBizPluginMap;

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object extra) {
        // The idempotent properties are built from the class name, the request parameter and the
        // time of this call.
        long startTime = System.currentTimeMillis();
        return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param, startTime);
    }

    @Override
    protected DtxResponse doExecute(Object param, Object extra) throws Exception {
        logger.info("WorkBenchTaskListServiceImpl.doExecute()开始工作台任务流程服务:");
        // The parameter must be a CommonParam; any other type fails here with a
        // ClassCastException.
        CommonParam commonParam = (CommonParam) param;
        String entityType = (String)commonParam.get("entitytype");
        String operationKey = (String)commonParam.get("operationKey");
        // ids holds a JSON array of bill primary keys; for example "[101,102]" becomes a list of
        // two values used in the in-filter of addWbTask.
        String ids = (String)commonParam.get("ids");
        List<Object> idList = JSON.parseArray(ids, Object.class);
        RequestContext requestContext = RequestContext.get();
        // When the request context carries no user id, the fixed id "1" is placed on it before any
        // task is built.
        if (requestContext.getUserId() == null) {
            requestContext.setUserId("1");
        }
        this.addWbTask(idList, entityType, operationKey);
        // No response object is returned; the work is done entirely through the tasks saved by
        // addWbTask.
        return null;
    }

    @Override
    public void addWbTask(List<Object> billIds, String billType, String operationKey) {
        // If no enabled configuration matches, there is nothing to do, so the method logs and
        // returns before any bill is loaded.
        DynamicObject[] workBenchConfig = this.loadTaskServiceConfigs(billType, operationKey);
        if (workBenchConfig == null || workBenchConfig.length == 0) {
            logger.info("查询任务服务配置为空，请求参数，单据类型:"+ billType +"，操作："+ operationKey);
            return;
        }
        // 构建查询字段
        Set<String> needQueryFieldsSet = getNeedQueryFields(workBenchConfig, billType);
        // The bill number field and the primary key are always added to the query fields, because
        // every task copies srcbillno and srcid and the primary key drives the in-filter. The cast
        // assumes billType is a bill entity.
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billType);
        String numberField = ((BillEntityType) billEntityType).getBillNo();
        needQueryFieldsSet.add(numberField);
        ISimpleProperty primaryKey = billEntityType.getPrimaryKey();
        needQueryFieldsSet.add(primaryKey.getName());
        // The set lists each field once, so a field named by several configurations is queried
        // only once.
        String queryFields = String.join(",", needQueryFieldsSet);
        QFilter bizDataFilter = new QFilter(primaryKey.getName(), "in", billIds);
        // Only bills whose primary key is in billIds are loaded, with just the collected fields.
        // An empty result ends the call without saving anything.
        DynamicObject[] bizDataArr = BusinessDataServiceHelper.load(billType, queryFields, bizDataFilter.toArray());
        if (bizDataArr == null || bizDataArr.length == 0) {
            logger.info("查询单据为空，请求参数，单据类型:"+ billType +"，id："+ JSON.toJSONString(billIds));
            return;
        }
        // Tasks from every configuration collect in this one list, so one bill can yield several
        // tasks when several configurations match it.
        List<DynamicObject> taskList = new ArrayList<>(bizDataArr.length);
        // 构建任务
        for (DynamicObject workBenchCf : workBenchConfig) {
            DynamicObject wbTaskServiceGroup = workBenchCf.getDynamicObject("taskservicegroup");
            String domainNumber = wbTaskServiceGroup.getString("domain.number");
            // The proxy is chosen per configuration by the domain of its task service group, so
            // configurations from different domains can use different plugins.
            PluginProxy<IWorkBenchPlugin> pluginProxy = getWorkBenchPluginProxy(domainNumber);
            // 任务主题配置
            String taskSubjectCfg = workBenchCf.getString("tasksubjectcfg");
            List<Map<String, String>> taskSubjectConfList = Collections.emptyList();
            String splitSign = "";
            if (StringUtils.isNotEmpty(taskSubjectCfg)) {
                // tasksubjectcfg is JSON holding a config list of maps (with const and/or
                // billfield keys) and a split separator. A missing key falls back to an empty list
                // or an empty separator.
                Map<String, Object> taskSubjectConfMap = SerializationUtils.fromJsonString(taskSubjectCfg, Map.class);
                taskSubjectConfList = (List<Map<String, String>>) taskSubjectConfMap.getOrDefault("config", Collections.emptyList());
                splitSign = (String) taskSubjectConfMap.getOrDefault("split", "");
            }
            // gentaskbyentry chooses between one task per matching entry row and one task per
            // matching bill.
            boolean genTaskByEntry = workBenchCf.getBoolean("gentaskbyentry");
            // 过滤条件
            QFilter qFilter = getTaskServiceConfigFilter(workBenchCf);
            // 按照每个分录
            if (genTaskByEntry) {
                String entryKey = workBenchCf.getString("entrykey");
                // A null list from getMatchedEntryIds means the configuration has no filter, and
                // genTaskByEntry then takes every entry row of every loaded bill.
                List<Object> matchedEntryIds = this.getMatchedEntryIds(billType, entryKey, billIds, qFilter);
                for (DynamicObject bizData : bizDataArr) {
                    genTaskByEntry(bizData, taskList, workBenchCf, matchedEntryIds, splitSign, taskSubjectConfList, pluginProxy);
                }
            } else {
                // Without a filter, matchedIds is billIds itself, so every loaded bill passes;
                // with a filter, only the ids returned by the query pass.
                List<Object> matchedIds = this.getMatchedBillIds(billType, billIds, qFilter);
                // 匹配到的单据即需生待办
                if (matchedIds != null && !matchedIds.isEmpty()) {
                    for (DynamicObject bizData : bizDataArr) {
                        // contains compares the loaded primary key with the queried ids using
                        // equals, so both must be the same boxed type for a bill to match.
                        if (matchedIds.contains(bizData.getPkValue())) {
                            genTask(bizData, taskList, workBenchCf, splitSign, taskSubjectConfList, pluginProxy);
                        }
                    }
                }
            }
        }
        // All tasks are saved in one call; when nothing matched, no save happens.
        if (!taskList.isEmpty()) {
            SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 整单生成任务
     * @param bizData 业务数据
     * @param taskList 任务对象集合
     * @param workBenchCf 任务服务配置
     * @param splitSign 任务主题分隔符
     * @param taskSubjectConfList 任务主题配置列表
     * @param pluginProxy 插件代理
     */
    private void genTask(DynamicObject bizData, List<DynamicObject> taskList, DynamicObject workBenchCf,
                         String splitSign, List<Map<String, String>> taskSubjectConfList,
                         PluginProxy<IWorkBenchPlugin> pluginProxy) {
        // One task covers the whole bill. Its subject is built without entry context, so
        // entry-prefixed subject fields fall back to the first row of that entry.
        DynamicObject wbTaskServiceGroup = workBenchCf.getDynamicObject("taskservicegroup");
        String bizOrgKey = workBenchCf.getString("bizorg");
        IDataEntityType dataEntityType = bizData.getDataEntityType();
        String numberField = ((BillEntityType) dataEntityType).getBillNo();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        DynamicObject taskManage = BusinessDataServiceHelper.newDynamicObject("msbd_wb_task_manage");
        // 任务主题
        String subject = this.genSubject(splitSign, taskSubjectConfList, false, null, bizData, null, properties);
        taskManage.set("subject", subject);
        // srcbillno is empty when the bill type defines no bill number field.
        taskManage.set("srcbillno", (StringUtils.isEmpty(numberField)) ? "" :  bizData.getString(numberField));
        taskManage.set("srcid", bizData.getPkValue());
        // When no organisation field is configured, org is set to 0L.
        taskManage.set("org", (StringUtils.isNotEmpty(bizOrgKey)) ? bizData.get(bizOrgKey) : 0L);
        taskManage.set("tasktype", wbTaskServiceGroup);
        // Every new task starts with status "A" and has the current user as its creator.
        taskManage.set("taskstatus", "A");
        taskManage.set("srcobj", dataEntityType.getName());
        taskManage.set("creator", UserServiceHelper.getCurrentUserId());
        // 设置待办处理人、业务组：扩展点
        this.getBizGroupAndUser(bizData, false, pluginProxy, null, taskManage);

        taskList.add(taskManage);
    }

    /**
     * 按分录生成任务
     * @param bizData 业务数据
     * @param taskList 任务对象集合
     * @param workBenchCf 任务服务配置
     * @param matchedEntryIds 匹配到的分录id集合
     * @param splitSign 任务主题分隔符
     * @param taskSubjectConfList 任务主题配置列表
     * @param pluginProxy 插件代理
     */
    private void genTaskByEntry(DynamicObject bizData, List<DynamicObject> taskList, DynamicObject workBenchCf,
                                List<Object> matchedEntryIds,
                                String splitSign, List<Map<String, String>> taskSubjectConfList,
                                PluginProxy<IWorkBenchPlugin> pluginProxy) {
        // This mirrors genTask, but makes one task per entry row that survives the filter instead
        // of one per bill.
        DynamicObject wbTaskServiceGroup = workBenchCf.getDynamicObject("taskservicegroup");
        String bizOrgKey = workBenchCf.getString("bizorg");
        IDataEntityType dataEntityType = bizData.getDataEntityType();
        String numberField = ((BillEntityType) dataEntityType).getBillNo();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // 组织字段或分录组织字段（分录key.字段）
        String[] orgKeySplit = StringUtils.isEmpty(bizOrgKey) ? new String[0] : bizOrgKey.split("\\.");
        String entryKey = workBenchCf.getString("entrykey");
        // The entry collection is available on the loaded bill because getNeedQueryFields added
        // entrykey to the query fields for per-entry configurations.
        DynamicObjectCollection entryCollection = bizData.getDynamicObjectCollection(entryKey);
        for (DynamicObject entryData : entryCollection) {
            // A null matchedEntryIds means there is no filter, so every row is kept. Otherwise,
            // rows whose id the filtered query did not return are skipped.
            if (matchedEntryIds != null && !matchedEntryIds.contains(entryData.get("id"))) {
                // 当前分录不符合过滤条件
                continue;
            }
            // Each task carries both the bill id and the entry id and key, so it can point back to
            // its row.
            DynamicObject taskManage = BusinessDataServiceHelper.newDynamicObject("msbd_wb_task_manage");
            // 任务主题
            String subject = this.genSubject(splitSign, taskSubjectConfList, true, entryKey, bizData, entryData, properties);
            taskManage.set("subject", subject);
            taskManage.set("srcbillno", (StringUtils.isEmpty(numberField)) ? "" :  bizData.getString(numberField));
            taskManage.set("srcid", bizData.getPkValue());
            taskManage.set("srcentryid", entryData.getPkValue());
            taskManage.set("srcentrykey", entryKey);
            // 设置组织， 需要判断bizorgKey
            Object bizOrg = null;
            // With a two-part key like "entry.org", the second part "org" is read from the current
            // row. A one-part key is read from the bill header, and an empty key gives 0L.
            if (orgKeySplit.length == 2) {
                bizOrg = entryData.get(orgKeySplit[1]);
            } else {
                bizOrg = StringUtils.isNotEmpty(bizOrgKey) ? bizData.get(bizOrgKey) : 0L;
            }
            taskManage.set("org", bizOrg);
            taskManage.set("tasktype", wbTaskServiceGroup);
            taskManage.set("taskstatus", "A");
            taskManage.set("srcobj", dataEntityType.getName());
            taskManage.set("creator", UserServiceHelper.getCurrentUserId());
            // 设置待办处理人、业务组，【需要把分录传递下去】
            this.getBizGroupAndUser(bizData, true, pluginProxy, entryData, taskManage);
            taskList.add(taskManage);
        }
    }

    /**
     * Returns the cached proxy for a domain, or creates and caches one. The "IM" domain gets an
     * InvWorkBenchDefaultExpand as its default implementation and other domains get none; all
     * proxies use the MPSCMM_MSBD_WORKBENCH extension point.
     */
    private PluginProxy<IWorkBenchPlugin> getWorkBenchPluginProxy(String domainNumber) {
        if (domainBizPluginMap == null) {
            domainBizPluginMap = new HashMap<>(8);
        }
        PluginProxy<IWorkBenchPlugin> pluginProxy = domainBizPluginMap.get(domainNumber);
        if (pluginProxy != null) {
            return pluginProxy;
        }
        if ("IM".equals(domainNumber)) {
            InvWorkBenchDefaultExpand invWorkBenchDefaultExpand = new InvWorkBenchDefaultExpand();
            pluginProxy= PluginProxy.create(invWorkBenchDefaultExpand, IWorkBenchPlugin.class,
                    "MPSCMM_MSBD_WORKBENCH", null);
        } else {
            pluginProxy= PluginProxy.create(null, IWorkBenchPlugin.class,
                    "MPSCMM_MSBD_WORKBENCH", null);
        }
        domainBizPluginMap.put(domainNumber, pluginProxy);
        return pluginProxy;
    }

    /**
     * 业务组和处理人
     */
    private void getBizGroupAndUser(DynamicObject bizData, boolean genTaskByEntry,
                                    PluginProxy<IWorkBenchPlugin> pluginProxy, DynamicObject entryData,
                                    DynamicObject taskManage) {

        // A failing plugin call is logged and swallowed, which leaves returnList null, so the task
        // gets no business group or user.
        List<BizOperatorAndGroup> returnList = null;
        try {
            returnList = pluginProxy.callReplaceIfPresent(plugin -> plugin.getBizOperatorAndGroup(bizData, entryData, genTaskByEntry));
        } catch (Exception e) {
            logger.error("WorkBenchTaskCreateServiceImpl.getBizGroupAndUser调用扩展点查询业务员和业务组失败：", e);
        }
        // Only the first non-null result is used: its group and operator are copied to the task
        // and the method returns, ignoring later results. An empty or all-null list leaves both
        // fields unset.
        if (returnList != null && !returnList.isEmpty()) {
            for (BizOperatorAndGroup result : returnList) {
                if (result == null) {
                    continue;
                }
                taskManage.set("bizgroup", result.getGroup());
                taskManage.set("bizuser", result.getOperator());
                return;
            }
        }
    }

    /**
     * Loads the configurations for this bill number and operation key that are enabled and belong
     * to the fixed group id below. Only the fields the rest of this class reads are fetched.
     */
    private DynamicObject[] loadTaskServiceConfigs(String billNumber, String operationKey) {
        QFilter filter = new QFilter("billobj.number", "=", billNumber);
        filter.and("enable", "=", "1");
        filter.and("billoperation", "=", operationKey);
        filter.and("group", "=", 1931298209213604864L);
        return BusinessDataServiceHelper.load("msbd_task_service_conf",
                "gentaskbyentry,entrykey,bizorg,billobj,billoperation,filterjson_tag,filterformula_tag,taskservicegroup,tasksubjectcfg",
                filter.toArray());
    }

    /**
     * 获取单据过滤条件
     * @param configObject 任务服务配置对象
     * @return QFilter 过滤条件
     */
    private QFilter getTaskServiceConfigFilter(DynamicObject configObject) {
        // The stored filter JSON is turned into a QFilter against the metadata of the
        // configuration's bill object. A blank filter returns null, which the callers read as no
        // restriction.
        String billEntityNumber = configObject.getDynamicObject("billobj").getString("number");
        String filterJson = configObject.getString("filterjson_tag");
        QFilter qFilter = null;
        if (StringUtils.isNotBlank(filterJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(billEntityNumber), filterCondition);
            filterBuilder.buildFilter(false);
            qFilter = filterBuilder.getQFilter();
        }
        return qFilter;
    }

    /**
     * 获取符合过滤条件的单据
     * @param entityNumber 单据实体编号
     * @param billIds 单据id集合
     * @param filter 过滤条件
     * @return 符合过滤条件的单据id集合
     */
    public List<Object> getMatchedBillIds(String entityNumber, List<Object> billIds, QFilter filter) {
        // A null filter returns the caller's list itself, so every requested bill counts as
        // matched.
        if (filter == null) {
            return billIds;
        }
        // The configured filter is ANDed with an id in-filter, so only the requested bills are
        // checked and only their ids are selected.
        QFilter qFilter = new QFilter("id", "in", billIds);
        qFilter.and(filter);
        DynamicObjectCollection collection = QueryServiceHelper.query(entityNumber, "id", qFilter.toArray(), null);
        return collection.stream()
                .map(item -> item.get("id"))
                .collect(Collectors.toList());
    }

    /**
     * 获取符合过滤条件的单据分录
     * @param entityNumber 单据实体编号
     * @param entryKey 单据分录key
     * @param billIds 单据id集合
     * @param filter 过滤条件
     * @return 符合过滤条件的单据分录id集合
     */
    public List<Object> getMatchedEntryIds(String entityNumber, String entryKey, List<Object> billIds, QFilter filter) {
        // Unlike getMatchedBillIds, a null filter yields null rather than a list, and
        // genTaskByEntry treats null as every row matching.
        if (filter == null) {
            return null;
        }
        QFilter qFilter = new QFilter("id", "in", billIds);
        qFilter.and(filter);
        // Selecting entryKey + ".id" returns one row per entry line of the matching bills; for
        // example, entryKey "billentry" selects the column "billentry.id".
        DynamicObjectCollection collection = QueryServiceHelper.query(entityNumber, entryKey + ".id", qFilter.toArray(), null);
        return collection.stream()
                .map(item -> item.get(entryKey + ".id"))
                .collect(Collectors.toList());
    }

    /**
     * 构建标题
     * @param splitSign 分隔符
     * @param subjectCfgList 标题配置集合
     * @param genByEntry 是否按分录
     * @param entryKey 分录key
     * @param bizData 业务数据
     * @param entryData 分录数据
     * @param properties 属性集合
     * @return 标题
     */
    private String genSubject(String splitSign, List<Map<String, String>> subjectCfgList,
                              boolean genByEntry, String entryKey,
                              DynamicObject bizData, DynamicObject entryData,
                              DataEntityPropertyCollection properties) {
        // Pieces are joined in configuration order, with the separator placed before every piece
        // except the first. For config [{const:"Order "},{billfield:"billno"}], split "-" and bill
        // number PO01, the result is "Order -PO01". A piece with both a constant and a field gets
        // the constant first.
        StringBuilder appendDataString = new StringBuilder();
        for (int i = 0; i < subjectCfgList.size(); i++) {
            if (i != 0 && StringUtils.isNotEmpty(splitSign)) {
                appendDataString.append(splitSign);
            }
            Map<String, String> cfgMap = subjectCfgList.get(i);
            String constant = cfgMap.get("const");
            if (StringUtils.isNotEmpty(constant)) {
                appendDataString.append(constant);
            }
            String billField = cfgMap.get("billfield");
            if (StringUtils.isNotEmpty(billField)) {
                // 业务字段 或 分录key.业务字段
                try {
                    // A failure reading one field is logged and only that value is left out, so
                    // the rest of the subject is still built.
                    buildBillFieldValue(genByEntry, entryKey, bizData, entryData, appendDataString, properties, billField);
                } catch (Exception e) {
                    logger.error("构建任务主题失败。", e);
                }
            }
        }
        String appendNumberString = appendDataString.toString();
        // The subject is cut to its first 255 characters.
        return appendNumberString.length() > 255 ? appendNumberString.substring(0, 255) : appendNumberString;
    }

    /**
     * A field without a dot is read directly from the bill header.
     */
    private void buildBillFieldValue(boolean genByEntry, String entryKey, DynamicObject bizData, DynamicObject entryData, StringBuilder appendDataString, DataEntityPropertyCollection properties, String billField) {
        String[] billFieldSplit = billField.split("\\.");
        if (billFieldSplit.length < 2) {
            // billxx
            appendDataString.append(this.getFriendlyValue(bizData, billField));
            return;
        }
        String preKey = billFieldSplit[0];
        // 字段前缀与当前分录key一致，取当前分录的值
        if (genByEntry && preKey.equals(entryKey)) {
            appendDataString.append(this.getFriendlyValue(entryData, billField.replace(preKey + '.', "")));
            return;
        }
        // Otherwise the prefix is looked up on the bill type. An entry prefix takes the value from
        // that entry's first row, or appends nothing if the entry has no rows. Any other prefix,
        // such as "org.name", is read from the header with the full path.
        IDataEntityProperty iDataEntityProperty = properties.get(preKey);
        if (iDataEntityProperty instanceof EntryProp){
            // 其他分录字段取第一行分录的值
            DynamicObjectCollection dynamicObjectCollection = bizData.getDynamicObjectCollection(preKey);
            if (!dynamicObjectCollection.isEmpty()) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(0);
                appendDataString.append(this.getFriendlyValue(dynamicObject, billField.replace(preKey + '.', "")));
            }
        } else {
            appendDataString.append(this.getFriendlyValue(bizData, billField));
        }
    }

    /**
     * Converts a raw value for display in a subject. Null becomes an empty string, a zero quantity
     * becomes empty, a combo value is replaced by the combo item found by that value, and a
     * multilingual text with no localised value becomes empty. Anything else is returned as is.
     */
    private Object getFriendlyValue(DynamicObject data, String key) {
        Object val = data.get(key);
        if (val == null) {
            return "";
        }
        DataEntityPropertyCollection properties = data.getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        if (iDataEntityProperty instanceof QtyProp) {
            // 数量为0时返回空
            if (((BigDecimal) val).compareTo(BigDecimal.ZERO) == 0) {
                return "";
            }
        } else if (iDataEntityProperty instanceof ComboProp) {
            return ((ComboProp)iDataEntityProperty).getItemByName(val.toString());
        } else if (iDataEntityProperty instanceof MuliLangTextProp) {
            ILocaleString localeString = data.getLocaleString(key);
            if (localeString == null || localeString.getLocaleValue() == null) {
                return "";
            }
        }
        return val;
    }

    /**
     * 获取需要查询的字段
     * @param workBenchConfig 工作台配置
     * @param billType 单据类型
     * @return 需要查询的字段
     */
    private Set<String> getNeedQueryFields(DynamicObject[] workBenchConfig, String billType) {
        // Fields from all configurations are merged into one set, so the bills are loaded only
        // once with the union of what any configuration needs.
        Set<String> fieldSet = new HashSet<>(16);
        for (DynamicObject wbConfig : workBenchConfig) {
            boolean genTaskByEntry= wbConfig.getBoolean("gentaskbyentry");
            String entryKey = wbConfig.getString("entrykey");
            // The entry key is added only for per-entry configurations; whole-bill configurations
            // reach entry data only through subject fields.
            if (genTaskByEntry && StringUtils.isNotBlank(entryKey)) {
                fieldSet.add(entryKey);
            }
            String bizOrgKey = wbConfig.getString("bizorg");
            if (StringUtils.isNotBlank(bizOrgKey)) {
                fieldSet.add(bizOrgKey);
            }
            // 任务主题配置
            String taskSubjectCfg = wbConfig.getString("tasksubjectcfg");
            List<Map<String, String>> subjectCfgList = Collections.emptyList();
            if (StringUtils.isNotEmpty(taskSubjectCfg)) {
                Map<String, Object> taskSubjectConfMap = SerializationUtils.fromJsonString(taskSubjectCfg, Map.class);
                subjectCfgList = (List<Map<String, String>>) taskSubjectConfMap.getOrDefault("config", Collections.emptyList());
            }
            for (Map<String, String> cfgMap : subjectCfgList) {
                String billField = cfgMap.get("billfield");
                if (StringUtils.isNotBlank(billField)) {
                    // Field paths longer than two parts are cut to two for the query; for example,
                    // "billentry.material.name" is queried as "billentry.material". The full path
                    // is still used later when the value is read.
                    String[] splitFields = billField.split("\\.");
                    if (splitFields.length > 2) {
                        String fields = splitFields[0] + "." + splitFields[1];
                        fieldSet.add(fields);
                    } else {
                        fieldSet.add(billField);
                    }
                }
            }
            DynamicObject wbTaskServiceGroup = wbConfig.getDynamicObject("taskservicegroup");
            String domainNumber = wbTaskServiceGroup.getString("domain.number");
            // Each configuration also asks its domain plugin for extra fields. This creates and
            // caches that domain's proxy before any task is built.
            this.getPrepareFiled(billType, domainNumber, fieldSet);
        }
        return fieldSet;
    }

    private void getPrepareFiled(String billType, String domainNumber, Set<String> fieldSet) {
        PluginProxy<IWorkBenchPlugin> pluginProxy = this.getWorkBenchPluginProxy(domainNumber);
        List<Set<String>> prepareFiledSetList = null;
        try {
            // A plugin failure is logged and no extra fields are added.
            prepareFiledSetList = pluginProxy.callReplaceIfPresent(plugin -> plugin.preparePropertys(billType, domainNumber));
        } catch (Exception e) {
            logger.error("WorkBenchTaskCreateServiceImpl.getNeedQueryFields调用扩展点查询准备字段失败：", e);
        }
        if (prepareFiledSetList != null && !prepareFiledSetList.isEmpty()) {
            // Only the first non-null set returned is merged into the field set; later sets are
            // ignored.
            for (Set<String> result : prepareFiledSetList) {
                if (result == null) {
                    continue;
                }
                fieldSet.addAll(result);
                return;
            }
        }
    }

}
