/*
 * Turns API tasks into target bills by pushing matched source-bill rows through the BOTP
 * conversion service, writing the API parameter values onto the pushed rows, and then running the
 * configured operations on the result. The steps must run in order: beforeBuildBill loads the
 * integration configuration into scmcApiContext, checks the batch size and parses each task into
 * taskIdToParamInfoMap. buildBill reads that map to match, push and fill the bills, and
 * doBizOperation runs the operation list on what was built. A task that fails at any stage gets
 * its failure stored in resultMap and is dropped from later stages. With a master-quantity field
 * configured, pushed rows are split, rebalanced and adjusted for rounding before the operations
 * run.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msbd.helper.PriceAlgorithmHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.assign.ApiPropConverter;
import kd.mpscmm.msbd.mservice.scmcbillapi.cache.BaseDataPrepare;
import kd.mpscmm.msbd.mservice.scmcbillapi.enums.AssignTypeEnum;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyAssignConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyInfo;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyMatchSrcConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyOp;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ScmcApiParamInfo;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileApiParams;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;
import kd.mpscmm.msbd.mservice.scmcbillapi.util.ApiParamCheckUtil;
import kd.mpscmm.msbd.mservice.scmcbillapi.util.OpUtil;
import kd.mpscmm.msbd.mservice.scmcbillapi.util.SCMCApiCommonUtil;
import kd.mpscmm.msbd.mservice.scmcbillapi.util.SCMCApiResultUtil;
import kd.mpscmm.msbd.mservice.scmcbillapi.util.SCMCMatchUtil;
import kd.mpscmm.msbd.mservice.scmcbillapi.util.SCMCParamParseUtil;
import kd.mpscmm.msbd.utils.UnitConvertUtils;

/**
 * 调用转换api操作单据
 */
public class SCMCBotpApiServiceImpl extends SCMCBillApiServiceImpl {
    private static final Log log = LogFactory.getLog(SCMCBotpApiServiceImpl.class);
    /**
     * taskid与paramInfo map
     */
    private Map<Long, ScmcApiParamInfo> taskIdToParamInfoMap = new HashMap<>(64);
    /**
     * 构建单据上下文对象
     */
    private SCMCApiContext scmcApiContext = new SCMCApiContext();
    /**
     * 下推匹配源单最大行
     */
    private int matchMaxRow;

    /**
     * Entry point for a batch. The whole batch is rejected with an exception when it has more
     * tasks than the match limit, so nothing is parsed. A task whose parsing throws gets a failure
     * in resultMap and is removed from tasks. After this step every task left in the list has an
     * entry in taskIdToParamInfoMap.
     */
    @Override
    protected void beforeBuildBill(List<DynamicObject> tasks, Map<Long, ApiResult> resultMap) {
        // 获取匹配源单最大行数
        matchMaxRow = ApiParamCheckUtil.getSCMCMatchMaxRow();
        // The same limit is reused later as the maximum number of matched source rows per task.
        // Example: with a limit of 100, a call with 101 tasks fails as a whole before any parsing.
        if (tasks.size() > matchMaxRow) {
            throw new KDBizException(
                    ResManager.loadKDString("请求参数超过最大限制{0}条，请分批进行调用。", "SCMCBotpApiServiceImpl_14",
                            "mpscmm-msbd-scmcapi", matchMaxRow));
        }
        // 获取集成配置
        buildApiProxyInfo(tasks);
        // Failed tasks are gathered and removed after the loop, because removing from tasks inside
        // the for-each would throw ConcurrentModificationException.
        List<DynamicObject> failedTasks = new ArrayList<>(16);
        for (DynamicObject task : tasks) {
            ApiResult result = null;
            try {
                ScmcApiParamInfo paramInfo = parseParam(task);
                taskIdToParamInfoMap.put((Long) task.getPkValue(), paramInfo);
            } catch (KDBizException e) {
                // A business exception keeps its own message. Any other exception becomes a
                // generic message that carries the stack trace text.
                result = SCMCApiResultUtil.createFailResult(e.getErrorCode().getMessage());
            } catch (Exception e) {
                result = SCMCApiResultUtil.createFailResult(
                        ResManager.loadKDString("调用服务异常：{0}", "InvBillApiServiceImpl_1", "mpscmm-msbd-scmcapi",
                                ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
            if (result != null) {
                resultMap.put((Long) task.getPkValue(), result);
                failedTasks.add(task);
            }
        }
        tasks.removeAll(failedTasks);
    }

    /**
     * 构建集成配置对象
     *
     * @param tasks api请求参数
     */
    private void buildApiProxyInfo(List<DynamicObject> tasks) {
        // 获取同一批次任务的proxyid
        DynamicObject apiProxy = tasks.get(0).getDynamicObject("apiproxy");
        // Only the first task's proxy is read, so every task in the batch is processed with that
        // one configuration. If it is missing, the whole batch fails.
        if (apiProxy == null) {
            throw new KDBizException(ResManager.loadKDString("找不到对应的外部集成配置，请确认。", "SCMCBotpApiServiceImpl_0",
                    "mpscmm-msbd-scmcapi"));
        }
        ApiProxyInfo apiProxyInfo = SCMCApiCommonUtil.buildApiProxyInfo((Long) apiProxy.getPkValue());
        // The shared context is the single source of configuration for parseParam, pushBill, split
        // and doBizOperation. This must therefore run before the first task is parsed.
        scmcApiContext.setApiProxyInfo(apiProxyInfo);
    }

    /**
     * Returns an empty map when no task was parsed successfully. A lone task takes the direct
     * match-and-push path; several tasks share one push whose result is then divided back among
     * the tasks.
     */
    @Override
    protected Map<Long, List<TileDynamicObject>> buildBill(List<DynamicObject> tasks, Map<Long, ApiResult> resultMap) {
        if (taskIdToParamInfoMap.isEmpty()) {
            return Collections.emptyMap();
        }
        if (tasks.size() == 1) {
            return singleBuildBill(tasks.get(0), resultMap);
        } else {
            return batchBuildBill(tasks, resultMap);
        }
    }

    /**
     * Handles a single task: finds the source rows that match its parameters, checks the row
     * count, pushes them, and tiles the pushed bills into rows. It then prepares base data for the
     * parameter values and assigns the values through wrapDoBuildBill.
     */
    private Map<Long, List<TileDynamicObject>> singleBuildBill(DynamicObject task, Map<Long, ApiResult> resultMap) {
        // 单条数据，根据源单参数匹配目标明细，根据条件下推
        long taskId = (long) task.getPkValue();
        ScmcApiParamInfo scmcApiParamInfo = taskIdToParamInfoMap.get(taskId);
        Map<String, Object> matchSrcMap = scmcApiParamInfo.getMatchSrcMap();
        ApiProxyInfo apiProxyInfo = scmcApiContext.getApiProxyInfo();
        List<ListSelectedRow> listSelectedRows = SCMCMatchUtil.getSrcBillSelectedRow(matchSrcMap, apiProxyInfo);
        // Unlike the batch path, exceeding the limit here throws instead of recording a result, so
        // the exception leaves buildBill.
        if (listSelectedRows.size() > matchMaxRow) {
            throw new KDBizException(ResManager.loadKDString(
                    "根据匹配源单参数匹配到的单据明细行超过最大限制{0}条，请检查外部集成配置的匹配源单配置是否正确。",
                    "SCMCBotpApiServiceImpl_13", "mpscmm-msbd-scmcapi", matchMaxRow));
        }
        // The selected rows are kept on the param info alongside the target rows that the push
        // produces from them.
        scmcApiParamInfo.setPushDownRows(listSelectedRows);

        List<DynamicObject> pushBills = pushBill(listSelectedRows);
        ApiProxyAssignConfig masterQtyConfig = apiProxyInfo.getMasterQtyConfig();
        List<TileDynamicObject> tileDynamicObjects;
        // 判断是否配置了拆分主数量字段
        if (masterQtyConfig != null) {
            // With a master-quantity field, the tiling entry is the parent entity of that field in
            // the target metadata, so each tile is one row of the entry the quantity split works
            // on. Otherwise the configured target entry key is used.
            MainEntityType targetMainType = MetadataServiceHelper.getDataEntityType(apiProxyInfo.getTarBillType());
            IDataEntityProperty masterQtyProperty = RowDataModel.findProperty(targetMainType, masterQtyConfig.getTarField());
            IDataEntityType qtyEntry = masterQtyProperty.getParent();
            tileDynamicObjects = TileDynamicObject.create(pushBills, qtyEntry.getName());
        } else {
            tileDynamicObjects = TileDynamicObject.create(pushBills, apiProxyInfo.getTarEntryKey());
        }
        scmcApiParamInfo.addTarBillObjList(tileDynamicObjects);
        // 获取所有参数值的基础资料值
        Collection<ScmcApiParamInfo> apiParamInfoCollection = Collections.singletonList(scmcApiParamInfo);
        // Base data referenced by the parameter values is parsed and cached before any value is
        // assigned to the target rows.
        BaseDataPrepare baseDataPrepare = new BaseDataPrepare(scmcApiContext, apiParamInfoCollection);
        baseDataPrepare.parseAndCache();
        Map<Long, List<TileDynamicObject>> taskIdToBillMap = new HashMap<>(2);
        // Any failure during assignment goes into resultMap, and the returned map then has no
        // entry for this task.
        wrapDoBuildBill(task, resultMap, taskIdToBillMap);
        return taskIdToBillMap;
    }

    /**
     * Handles several tasks. Match values from all tasks are grouped by field so source bills are
     * queried together, and each task's rows are looked up by its match key. Tasks with no match
     * or too many rows get a failure and leave taskIdToParamInfoMap. All remaining rows are pushed
     * in one conversion, and the pushed rows are given back to their tasks by source-bill
     * information.
     */
    private Map<Long, List<TileDynamicObject>> batchBuildBill(List<DynamicObject> tasks, Map<Long, ApiResult> resultMap) {
        // 多条数据处理，统一下推后再根据下推关系赋单据数据
        Map<String, Set<Object>> paramListMap = new HashMap<>(taskIdToParamInfoMap.size());
        // paramKeyTaskIdMap maps each task id to the key under which srcBillMap holds its matched
        // rows. paramListMap holds the collected filter values per match field.
        // matchSrcParamCollect fills both maps.
        Map<Long, String> paramKeyTaskIdMap = new HashMap<>(taskIdToParamInfoMap.size());
        // 所有源单的匹配字段过滤值分组
        SCMCMatchUtil.matchSrcParamCollect(paramListMap, paramKeyTaskIdMap, taskIdToParamInfoMap);
        Set<String> fieldSet = paramListMap.keySet();
        ApiProxyInfo apiProxyInfo = scmcApiContext.getApiProxyInfo();
        String srcEntryKey = apiProxyInfo.getSrcEntryKey();
        String srcBillType = apiProxyInfo.getSrcBillType();
        Map<String, List<ListSelectedRow>> srcBillMap = SCMCMatchUtil.getSrcMatchDataMap(paramListMap, paramKeyTaskIdMap.values(),
                fieldSet, srcBillType, srcEntryKey);
        // 批量下推单据的选中行
        List<ListSelectedRow> pushDownRows = new ArrayList<>(16);
        for (Map.Entry<Long, String> taskIdEntry : paramKeyTaskIdMap.entrySet()) {
            Long taskId = taskIdEntry.getKey();
            String value = taskIdEntry.getValue();
            List<ListSelectedRow> selectedRowList = srcBillMap.get(value);
            // A task with no matching source rows is failed here and removed from the map, so the
            // later loop over tasks skips it.
            if (selectedRowList == null) {
                // 当前taskid找不到对应的单据，移出本次执行结果，记录失败结果
                resultMap.put(taskId, SCMCApiResultUtil.createFailResult(
                        ResManager.loadKDString("根据匹配源单参数查询不到单据，请确认参数是否正确。",
                                "SCMCBotpApiServiceImpl_6", "mpscmm-msbd-scmcapi")));
                taskIdToParamInfoMap.remove(taskId);
                continue;
            } else {
                // The per-task row limit records a failure instead of throwing, so the other tasks
                // in the batch still go ahead.
                if (selectedRowList.size() > matchMaxRow) {
                    resultMap.put(taskId, SCMCApiResultUtil.createFailResult(
                            ResManager.loadKDString("根据匹配源单参数匹配到的单据明细行超过最大限制{0}条，请检查外部集成配置的匹配源单配置是否正确。",
                                    "SCMCBotpApiServiceImpl_13", "mpscmm-msbd-scmcapi", matchMaxRow)));
                    taskIdToParamInfoMap.remove(taskId);
                    continue;
                }
            }
            ScmcApiParamInfo scmcApiParamInfo = taskIdToParamInfoMap.get(taskId);
            scmcApiParamInfo.setPushDownRows(selectedRowList);
            // Rows of every surviving task go into a single list, so only one conversion call is
            // made for the batch.
            pushDownRows.addAll(selectedRowList);
        }
        List<DynamicObject> pushBills = pushBill(pushDownRows);
        Map<String, List<TileDynamicObject>> billIdEntryIdMap = SCMCMatchUtil.groupTarBillDataBySrcInfo(apiProxyInfo, pushBills);
        // Pushed bills can only be attributed to tasks through their source information. An empty
        // grouping aborts the whole batch with an exception that names the rule id.
        if(billIdEntryIdMap.isEmpty()){
            String ruleId = apiProxyInfo.getRuleId();
            throw new KDBizException(ResManager.loadKDString(
                    "无法将下推的单据按来源单据信息分组，请确认标识为{0}的转换规则关联实体配置是否已打开了记录关联关系开关。", "SCMCBotpApiServiceImpl_16", "mpscmm-msbd-scmcapi",
                    ruleId));
        }
        // Fills each remaining task's param info with the target rows grouped for it, which
        // doBuildBill later reads.
        SCMCMatchUtil.setTaskTarData(billIdEntryIdMap, taskIdToParamInfoMap);
        // 获取所有参数值的基础资料值
        Collection<ScmcApiParamInfo> apiParamInfoCollection = taskIdToParamInfoMap.values();
        BaseDataPrepare baseDataPrepare = new BaseDataPrepare(scmcApiContext, apiParamInfoCollection);
        baseDataPrepare.parseAndCache();
        Map<Long, List<TileDynamicObject>> taskIdToBillMap = new HashMap<>(tasks.size());
        // Loops over the original task list but skips tasks that were dropped from
        // taskIdToParamInfoMap during matching.
        for (DynamicObject task : tasks) {
            // 已记录匹配失败结果的任务不再构建单据
            if (!taskIdToParamInfoMap.containsKey((Long) task.getPkValue())) {
                continue;
            }
            wrapDoBuildBill(task, resultMap, taskIdToBillMap);
        }
        return taskIdToBillMap;
    }

    /**
     * Builds one task's bill and turns any exception into a failure result for that task only, so
     * one bad task does not stop the rest of the batch. An empty or null build result adds nothing
     * to taskIdToBillMap.
     */
    private void wrapDoBuildBill(DynamicObject task, Map<Long, ApiResult> resultMap,
                                 Map<Long, List<TileDynamicObject>> taskIdToBillMap) {
        ApiResult result = null;
        Long taskId = (Long) task.getPkValue();
        List<TileDynamicObject> bill = null;
        try {
            bill = doBuildBill(task);
            if (bill != null && !bill.isEmpty()) {
                taskIdToBillMap.computeIfAbsent(taskId, k -> new ArrayList<>()).addAll(bill);
            }
        } catch (KDBizException e) {
            result = SCMCApiResultUtil.createFailResult(e.getErrorCode().getMessage());
        } catch (Exception e) {
            result = SCMCApiResultUtil.createFailResult(
                    ResManager.loadKDString("调用服务异常：{0}", "InvBillApiServiceImpl_1", "mpscmm-msbd-scmcapi",
                            ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        if (result != null) {
            resultMap.put(taskId, result);
        }
    }

    /**
     * 构建目标单据数据，配置了主数量字段时按主数量进行拆分，否则按参数行依次赋值
     */
    public List<TileDynamicObject> doBuildBill(DynamicObject task) {
        Long taskId = (Long) task.getPkValue();
        ScmcApiParamInfo paramInfo = taskIdToParamInfoMap.get(taskId);
        List<TileDynamicObject> tarBillObjList = paramInfo.getTarBillObjList();
        // An empty target list means no pushed row was attributed to this task. It is reported
        // with the same "source bill not found" message used during matching.
        if (tarBillObjList == null || tarBillObjList.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("根据匹配源单参数查询不到单据，请确认参数是否正确。", "SCMCBotpApiServiceImpl_6",
                            "mpscmm-msbd-scmcapi"));
        }
        // 明细字段的赋值过程
        ApiProxyAssignConfig masterQtyConfig = scmcApiContext.getApiProxyInfo().getMasterQtyConfig();
        // 判断目标单据是否设置了数量主字段，设置了需要进行数量的拆分
        if (masterQtyConfig != null) {
            log.info("开始进行拆分处理");
            // With a master-quantity field, split rebuilds the target rows and replaces the pushed
            // list.
            tarBillObjList = split(paramInfo);
        } else {
            Map<String, ApiProxyAssignConfig> tarBillAssignConfMap = scmcApiContext.getApiProxyInfo().getTarBillAssignConfMap();
            // Without splitting, each parameter entry key pairs rows by position: target row i
            // takes parameter row i. Example: 5 pushed rows and 3 parameter rows give 3 assigned
            // rows, and the last 2 keep their pushed values. With 3 pushed rows and 5 parameter
            // rows, parameter rows 4 and 5 are ignored.
            for (Map.Entry<String, List<Map<String, Object>>> entryKeyDataListEntry : paramInfo.getEntryBillInfo().entrySet()) {
                String entryKey = entryKeyDataListEntry.getKey();
                // Every entry key in the parameters needs an assign config here. A missing one
                // raises an exception that wrapDoBuildBill reports as a generic failure for the
                // task.
                List<TileApiParams> tileApiParamList = TileApiParams.create(paramInfo.getBillHeadInfo(),paramInfo.getEntryBillInfo(),tarBillAssignConfMap.get(entryKey).getTarField());
                int loopSize = Math.min(tarBillObjList.size(), tileApiParamList.size());
                for (int i = 0; i < loopSize; i++) {
                    // 获取参数行
                    TileDynamicObject tileDynamicObject = tarBillObjList.get(i);
                    TileApiParams tileApiParams = tileApiParamList.get(i);
                    ApiPropConverter.setValues(scmcApiContext, tarBillAssignConfMap, tileDynamicObject, tileApiParams);
                }
            }
        }
        return tarBillObjList;
    }

    /**
     * 按主数量字段进行拆分
     *
     * @param paramInfo 转换过程中的单据体数据
     * @return List<TileDynamicObject> 拆分后的单据体数据
     */
    private List<TileDynamicObject> split(ScmcApiParamInfo paramInfo) {
        Map<String, ApiProxyAssignConfig> tarBillAssignConfMap = scmcApiContext.getApiProxyInfo().getTarBillAssignConfMap();
        ApiProxyAssignConfig masterQtyConfig = scmcApiContext.getApiProxyInfo().getMasterQtyConfig();
        // entryNumber is the target entry that holds the master-quantity field. It selects which
        // parameter rows are tiled and which fields overQtyPutEndRow rescales.
        String entryNumber = SCMCApiCommonUtil.getEntryKeyByFieldKey(scmcApiContext.getApiProxyInfo().getTarBillType(),
                masterQtyConfig.getTarField());
        // 拆分之后的目标对象
        List<TileDynamicObject> splitTarList = new ArrayList<>(16);
        // These are the pushed rows before splitting. They are later compared with the split rows
        // for the rounding-difference check.
        List<TileDynamicObject> tarBillList = paramInfo.getTarBillObjList();
        // 获取api参数对象数据集合
        List<TileApiParams> tileApiParamsList = TileApiParams.create(paramInfo.getBillHeadInfo(), paramInfo.getEntryBillInfo(),
                tarBillAssignConfMap.get(entryNumber).getTarField());
        // 将值转换为迭代，以便取源单单据在拆分时需要拆分的对象
        Deque<TileDynamicObject> tileObjects = new LinkedList<>(tarBillList);
        // 将值转换为迭代，以便取拆分之后在源单中的对象
        Deque<TileApiParams> tileApiParams = new LinkedList<>(tileApiParamsList);
        // 记录需要计算算法的数据即拆分的行
        List<TileDynamicObject> needCalAlgorithmList = new ArrayList<>(16);
        // 记录已赋值但是拆分后没有被完全消耗的api参数对象，即目标单会有超发的行
        Set<TileApiParams> remainApiParamSet = new HashSet<>(4);
        // Pairs API rows with target rows in order, using deques so a leftover part can go back to
        // the front. Example: target 10 against API 4 gives a split row of 4, and a remainder row
        // of 6 goes back to the target deque. API 8 against that 6 copies and assigns the row, and
        // an API copy carrying 8 − 6 = 2 goes back to the API deque. An API row that arrives after
        // all target rows are used up is over-issue.
        TileApiParams tileApiParam;
        while ((tileApiParam = tileApiParams.pollFirst()) != null) {
            // Once the target rows are used up, each remaining API row is set aside for
            // overQtyPutEndRow instead of being dropped.
            if (tileObjects.peekFirst() == null) {
                remainApiParamSet.add(tileApiParam);
                continue;
            }
            Map<String, Object> entryMap = tileApiParam.getEntryMap();
            BigDecimal apiMasterQty = (BigDecimal) entryMap.get(masterQtyConfig.getTarField());
            TileDynamicObject originObj;
            // API rows with a null or zero quantity are skipped. Short-circuit evaluation means a
            // target row is polled only after both quantity checks pass, so a skipped API row
            // consumes no target row.
            if (apiMasterQty == null || apiMasterQty.compareTo(BigDecimal.ZERO) == 0 || (originObj = tileObjects.pollFirst()) == null) {
                continue;
            }
            // 当前数据行的主数量
            BigDecimal tarMasterQty = (BigDecimal) originObj.getPropValue(masterQtyConfig.getTarField());
            // Quantities are compared by absolute value, so rows with negative quantities choose
            // the same branch by size.
            int compareVal = tarMasterQty.abs().compareTo(apiMasterQty.abs());
            if (compareVal > 0) {
                log.info("目标对象.主数量[{}] > api对象.主数量[{}]，拆分处理，关联单据编号:{}", tarMasterQty, apiMasterQty, originObj.getBillNo());
                // 目标单据数量是对源单数量的拆分
                TileDynamicObject splitRow = calSplitRow(masterQtyConfig, apiMasterQty, tarMasterQty, originObj, tileApiParam);
                // The split row holds exactly the API quantity. It is both returned and
                // recalculated by the price algorithm.
                splitTarList.add(splitRow);
                // 添加到需要计算算法的集合中
                needCalAlgorithmList.add(splitRow);
                // 目标单据需要留下的剩余拆分的对象数据
                TileDynamicObject remindRow = calSplitRemindRow(masterQtyConfig, splitRow, originObj, tileApiParam);
                // 放回迭代将拆分后剩余的数据在和下一个api参数对比是否仍需要再拆分一次
                tileObjects.addFirst(remindRow);
            } else if (compareVal == 0) {
                // 赋值
                log.info("目标对象.主数量[{}] == api对象.主数量，关联单据编号:{}", tarMasterQty, originObj.getBillNo());
                // When quantities are equal, the pushed row is copied and assigned directly
                // without any proportional scaling.
                TileDynamicObject newRow = originObj.copy(false);
                ApiPropConverter.setValues(scmcApiContext, tarBillAssignConfMap, newRow, tileApiParam);
                splitTarList.add(newRow);
                // 添加到需要计算算法的集合中
                needCalAlgorithmList.add(newRow);
            } else {
                // api对象数量大于目标单据行数量，剩余数量放回迭代继续与下一行目标单据分配
                log.info("目标对象.主数量[{}] < api对象.主数量[{}]，出现超发，关联单据编号:{}", tarMasterQty, apiMasterQty, originObj.getBillNo());
                // 拷贝当前目标单据行并赋值
                TileDynamicObject newRow = originObj.copy(false);
                ApiPropConverter.setValues(scmcApiContext, tarBillAssignConfMap, newRow, tileApiParam);
                splitTarList.add(newRow);
                needCalAlgorithmList.add(newRow);
                // 拷贝api参数对象，记录未分配完的数量
                TileApiParams copyAPiParams = tileApiParam.copy();
                // 当前剩余的数量
                BigDecimal leftQty = apiMasterQty.subtract(tarMasterQty);
                // 设置剩余数量
                copyAPiParams.setPropValue(masterQtyConfig.getTarField(), leftQty);
                // 放回迭代，进行下一轮分配
                tileApiParams.addFirst(copyAPiParams);
            }
        }
        // An empty result means every API row was skipped or had no target row to meet. The error
        // names the configured quantity parameter.
        if (splitTarList.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("根据主数量字段进行拆分的结果为空，请确认api参数的数量主字段{0}是否录入。",
                            "SCMCBotpApiServiceImpl_1", "mpscmm-msbd-scmcapi", masterQtyConfig.getParamName()));
        }
        // 按主数量重新计算拆分行的价格算法
        PriceAlgorithmHelper.batchCalcAlgorithmWithQty(needCalAlgorithmList, masterQtyConfig.getTarField());
        // Prices are recalculated first, then amount rounding differences are corrected, and last
        // the over-issue quantity is added to the final row. The over-issue step scales that row's
        // values after the rounding correction.
        checkAndAmountAdjust(tarBillList, splitTarList, masterQtyConfig);
        overQtyPutEndRow(masterQtyConfig, entryNumber, remainApiParamSet, splitTarList);
        return splitTarList;
    }

    /**
     * 校验并处理，因拆分而产生的尾差
     *
     * @param originBillList         源单集合
     * @param targetObjectList       拆分后目标单集合
     * @param masterQtyAssignConfig  主数量赋值规则
     */
    private void checkAndAmountAdjust(List<TileDynamicObject> originBillList, List<TileDynamicObject> targetObjectList,
                                      ApiProxyAssignConfig masterQtyAssignConfig) {
        ApiProxyInfo apiProxyInfo = scmcApiContext.getApiProxyInfo();
        String amountKey = apiProxyInfo.getAmountKey();
        String amountAndTaxKey = apiProxyInfo.getAmountAndTaxKey();
        String isTaxKey = apiProxyInfo.getIsTaxKey();
        // 拆分后的目标单集合,按照源头的唯一key进行分组
        Map<Long, List<TileDynamicObject>> groupObjs = targetObjectList.stream()
                .collect(Collectors.groupingBy(TileDynamicObject::getUniqueKey));
        // For each pushed row, the split rows sharing its unique key are checked. Only when their
        // quantities add up (by absolute value) to the pushed quantity is the amount corrected. A
        // partly used pushed row is left alone, since its amount is not expected to match.
        for (TileDynamicObject originObj : originBillList) {
            long uniqueKey = originObj.getUniqueKey();
            List<TileDynamicObject> splitRowList = groupObjs.get(uniqueKey);
            if (splitRowList == null || splitRowList.isEmpty()) {
                continue;
            }
            String qtyFieldKey = masterQtyAssignConfig.getTarField();
            // 源头单据下推主数量，按照数量分割标准进行校验
            BigDecimal originQty = (BigDecimal) originObj.getPropValue(qtyFieldKey);
            BigDecimal totalSplitQty = splitRowList.stream()
                    .map(p -> (BigDecimal) p.getPropValue(qtyFieldKey))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            log.info("尾差处理,下推后主数量：{}， 拆分后合计主数量：{}", originQty, totalSplitQty);
            int compareVal = originQty.abs().compareTo(totalSplitQty.abs());
            if (compareVal != 0) {
                continue;
            }
            // The tax flag is read only when a tax field is configured. Otherwise the row is
            // treated as tax-exclusive.
            boolean isTax = false;
            if (StringUtils.isNotEmpty(isTaxKey)) {
                isTax = (boolean) originObj.getPropValue(isTaxKey, false);
            }
            //含税
            if (isTax && StringUtils.isEmpty(amountAndTaxKey)) {
                log.info("单据配置为含税，但是未配置价税合计字段，不进行尾差处理。");
                continue;
            }
            // This check also applies to tax-inclusive rows, so an empty amountKey skips the
            // correction even when the tax-inclusive amount field is set.
            if (StringUtils.isEmpty(amountKey)) {
                log.info("单据配置为不含税，但是未配置金额字段，不进行尾差处理。");
                continue;
            }
            //含税处理、不含税处理
            if (isTax) {
                amountAdjust(originObj, splitRowList, amountAndTaxKey);
                continue;
            }
            amountAdjust(originObj, splitRowList, amountKey);
        }
    }

    /**
     * Gives the gap between the original amount and the sum of the split rows to the split rows,
     * starting from the last. Example: an original of 100.00 split into 33.33 three times sums to
     * 99.99, so the gap is 0.01 and the last row becomes 33.34. If the last row is too small, say
     * 2 against a gap of -5, it is set to 0 and the gap becomes -3 for the row before it.
     */
    private void amountAdjust(TileDynamicObject originObj, List<TileDynamicObject> splitRowList, String amountKey) {
        BigDecimal originAmountVal = (BigDecimal) originObj.getPropValue(amountKey, BigDecimal.ZERO);
        BigDecimal splitTotalAmountVal = splitRowList.stream()
                .map(p -> (BigDecimal) p.getPropValue(amountKey, BigDecimal.ZERO))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        log.info("金额尾差处理，处理字段：{}，下推后金额：{}， 拆分后合计金额：{}", amountKey, originAmountVal, splitTotalAmountVal);
        // Equal absolute values count as balanced, and no row is changed.
        int compareAmountVal = originAmountVal.abs().compareTo(splitTotalAmountVal.abs());
        // 判断金额是否相等
        if (compareAmountVal == 0) {
            return;
        }
        // 不相等，进行尾差处理
        BigDecimal subtract = originAmountVal.subtract(splitTotalAmountVal);
        log.info("金额尾差处理，差异：{}", subtract);
        // 记录调整过金额的行，统一重新计算
        List<TileDynamicObject> needCalAlgorithmList = new ArrayList<>(16);
        for (int i = splitRowList.size() - 1; i >= 0; i--) {
            TileDynamicObject tileDynamicObject = splitRowList.get(i);
            // 绝对值比较，当前行金额足以承担差异
            BigDecimal lastObjAmount = (BigDecimal) tileDynamicObject.getPropValue(amountKey);
            // A row whose absolute amount is at least the remaining gap absorbs all of it, and the
            // walk stops there.
            if (lastObjAmount.abs().compareTo(subtract.abs()) >= 0) {
                BigDecimal add = lastObjAmount.add(subtract);
                tileDynamicObject.setPropValue(amountKey, add);
                needCalAlgorithmList.add(tileDynamicObject);
                break;
            }
            // 当前行金额不足以承担差异，置为0
            tileDynamicObject.setPropValue(amountKey, BigDecimal.ZERO);
            // 剩余差异由前一行继续承担
            subtract = subtract.add(lastObjAmount);
            needCalAlgorithmList.add(tileDynamicObject);
        }
        // Only the rows whose amounts changed are handed to the price algorithm, which
        // recalculates them from the new amount.
        PriceAlgorithmHelper.amountAdjust(needCalAlgorithmList, amountKey);
    }

    /**
     * 处理存在超发的行，把超发的数据存放到目标单据的最后一条明细行中，并对现有明细行的主数量及相关字段进行比例的重新计算
     */
    private void overQtyPutEndRow(ApiProxyAssignConfig masterQtyConfig, String entryNumber, Set<TileApiParams> remainApiParamSet,
                                  List<TileDynamicObject> targetObjectList) {
        // 如果当前api参数没有超发的行，那么不需要进行处理
        if (remainApiParamSet.isEmpty()) {
            return;
        }
        Map<String, ApiProxyAssignConfig> tarBillAssignConfMap = scmcApiContext.getApiProxyInfo().getTarBillAssignConfMap();
        // 目标单据的最后一行
        TileDynamicObject tileDynamicObject = targetObjectList.get(targetObjectList.size() - 1);
        // 单据原有的主数量
        BigDecimal originMasterQty = (BigDecimal) tileDynamicObject.getPropValue(masterQtyConfig.getTarField());
        // Adds up the master quantities of all over-issue API rows, converting each to BigDecimal,
        // and adds the total to the last target row. Example: the last row has 3 and the
        // over-issue is 2, so the row becomes 5.
        BigDecimal sumApiMasterQty = BigDecimal.ZERO;
        for (TileApiParams apiParam : remainApiParamSet) {
            Map<String, Object> entryMap = apiParam.getEntryMap();
            Object masterQtyObj = entryMap.get(masterQtyConfig.getTarField());
            BigDecimal apiMasterQty = (BigDecimal) ObjectConverter.convert(masterQtyObj, BigDecimal.class, true);
            sumApiMasterQty = sumApiMasterQty.add(apiMasterQty);
        }
        // 超发行的主数量相加
        BigDecimal totalMasterQty = sumApiMasterQty.add(originMasterQty);
        // 赋值给目标单据
        tileDynamicObject.setPropValue(masterQtyConfig.getTarField(), totalMasterQty);
        // 如果单据的原有数量是0
        if (originMasterQty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // Picks the assign configs whose target field key starts with the master-quantity entry
        // key, which are the fields of that entry.
        Set<ApiProxyAssignConfig> entryFieldSet = tarBillAssignConfMap.values()
                .stream()
                .filter(p -> p.getTarField().startsWith(entryNumber))
                .collect(Collectors.toSet());

        // 根据新的数量对原有的行按成比例，进行重新的计算
        for (ApiProxyAssignConfig apiProxyAssignConfig : entryFieldSet) {
            String entryTarField = apiProxyAssignConfig.getTarField();
            String entryParamAssignType = apiProxyAssignConfig.getAssignType();
            // Sum, difference and proportional fields are scaled by new / old quantity to 10
            // decimals with HALF_UP. Example: quantity going from 3 to 5 turns an amount of 30
            // into 50. Overwrite fields stay as they are.
            if (AssignTypeEnum.SUM.getType().equals(entryParamAssignType)
                    || AssignTypeEnum.SUB.getType().equals(entryParamAssignType)
                    || AssignTypeEnum.PRESENT.getType().equals(entryParamAssignType)) {
                // 根据公式进行调整比例
                BigDecimal targetObjectPropValue = (BigDecimal) tileDynamicObject.getPropValue(entryTarField);
                // 总数量 * 单个数量 / 原有数量
                BigDecimal proportionValue = totalMasterQty.multiply(targetObjectPropValue)
                        .divide(originMasterQty, 10, RoundingMode.HALF_UP);
                tileDynamicObject.setPropValue(entryTarField, proportionValue);
            }
        }
    }

    /**
     * 计算拆分后剩余的数据
     *
     * @param masterQtyConfig 主数量配置
     * @param splitRow        拆分出来的行
     * @param originTileObj   源单据行数据
     * @param tileApiParam    api参数行
     * @return TileDynamicObject 拆分后剩余的行
     */
    private TileDynamicObject calSplitRemindRow(ApiProxyAssignConfig masterQtyConfig, TileDynamicObject splitRow,
                                                TileDynamicObject originTileObj, TileApiParams tileApiParam) {
        // The remainder row is the pushed row minus the split row. Its quantity is the original
        // minus the split quantity; for example, 10 − 4 = 6.
        TileDynamicObject copy = originTileObj.copy(false);
        BigDecimal useQty = (BigDecimal) splitRow.getPropValue(masterQtyConfig.getTarField());
        BigDecimal originQty = (BigDecimal) originTileObj.getPropValue(masterQtyConfig.getTarField());
        BigDecimal subtract = originQty.subtract(useQty);
        copy.setPropValue(masterQtyConfig.getTarField(), subtract);
        Map<String, ApiProxyAssignConfig> tarBillAssignConfMap = scmcApiContext.getApiProxyInfo().getTarBillAssignConfMap();
        Map<String, Object> entryMap = tileApiParam.getEntryMap();
        // 对剩余的数据按照赋值逻辑再次赋值
        for (ApiProxyAssignConfig apiProxyAssignConfig : tarBillAssignConfMap.values()) {
            String entryTarField = apiProxyAssignConfig.getTarField();
            String entryParamAssignType = apiProxyAssignConfig.getAssignType();
            // 求和、求差、比例
            if (AssignTypeEnum.SUM.getType().equals(entryParamAssignType)
                    || AssignTypeEnum.SUB.getType().equals(entryParamAssignType)
                    || AssignTypeEnum.PRESENT.getType().equals(entryParamAssignType)) {
                // Sum, difference and proportional fields take the original value minus the split
                // row's value, so the split row and the remainder add up to the original. Example:
                // an amount of 100 with a split of 40 leaves 60.
                BigDecimal targetObjectPropValue = (BigDecimal) originTileObj.getPropValue(entryTarField);
                BigDecimal originObjectPropValue = (BigDecimal) splitRow.getPropValue(entryTarField);
                copy.setPropValue(entryTarField, targetObjectPropValue.subtract(originObjectPropValue));
            } else if (AssignTypeEnum.COVER.getType().equals(entryParamAssignType)) {
                // Overwrite fields take the API value again, so the remainder carries the same
                // values as the API row it was split against.
                Object apiVal = entryMap.get(entryTarField);
                ApiPropConverter.setValue(scmcApiContext, copy, tileApiParam, apiProxyAssignConfig, apiVal);
            }
        }
        return copy;
    }

    /**
     * 计算按主数量拆分单据数据
     *
     * @param masterQtyConfig 主数量配置行
     * @param apiMasterQty    api传入的主数量
     * @param tarMasterQty    原下推单据中的主数量
     * @param originRowData   原单据行数据
     * @param tileApiParam    api参数行
     * @return TileDynamicObject 拆分后的下推单据数据
     */
    private TileDynamicObject calSplitRow(ApiProxyAssignConfig masterQtyConfig,
                                          BigDecimal apiMasterQty, BigDecimal tarMasterQty, TileDynamicObject originRowData, TileApiParams tileApiParam) {
        // The split row copies the pushed row and sets its quantity to the API quantity. Every
        // quantity-dependent field is then scaled by API quantity / pushed quantity.
        TileDynamicObject splitRow = originRowData.copy(false);

        // 对主数量进行手动赋值
        splitRow.setPropValue(masterQtyConfig.getTarField(), apiMasterQty);

        // 剩余除主数量外的所有字段
        Map<String, ApiProxyAssignConfig> tarBillAssignConfMap = scmcApiContext.getApiProxyInfo().getTarBillAssignConfMap();
        for (ApiProxyAssignConfig apiProxyAssignConfig : tarBillAssignConfMap.values()) {
            String entryTarField = apiProxyAssignConfig.getTarField();
            String entryParamAssignType = apiProxyAssignConfig.getAssignType();
            // 求和
            if (AssignTypeEnum.SUM.getType().equals(entryParamAssignType)) {
                // Sum fields take the proportional value, rounded to the field's precision, plus
                // the API value. Example: a pushed quantity of 10 with an amount of 100 and an API
                // quantity of 4 gives 40; with an API value of 5 the result is 45, or 35 when
                // isNegation is set.
                BigDecimal targetObjectPropValue = (BigDecimal) originRowData.getPropValue(entryTarField);
                // 总数量 * 单个数量 / 原有数量
                BigDecimal proportionValue = apiMasterQty.multiply(targetObjectPropValue)
                        .divide(tarMasterQty, 10, RoundingMode.HALF_UP);
                BigDecimal precisionVal = (BigDecimal) UnitConvertUtils.precision(splitRow, entryTarField, proportionValue);
                Object apiVal = tileApiParam.getPropValue(entryTarField);
                // A missing API value counts as zero, so a sum or difference field then holds only
                // the proportional part.
                BigDecimal apiParamVal = (BigDecimal) Optional.ofNullable(apiVal)
                        .orElse(BigDecimal.ZERO);
                if (apiProxyAssignConfig.isNegation()) {
                    apiParamVal = apiParamVal.negate();
                }
                BigDecimal tarVal = precisionVal.add(apiParamVal);
                splitRow.setPropValue(entryTarField, tarVal);
                // 求差
            } else if (AssignTypeEnum.SUB.getType().equals(entryParamAssignType)) {
                BigDecimal targetObjectPropValue = (BigDecimal) originRowData.getPropValue(entryTarField);
                // 总数量 * 单个数量 / 原有数量
                BigDecimal proportionValue = apiMasterQty.multiply(targetObjectPropValue)
                        .divide(tarMasterQty, 10, RoundingMode.HALF_UP);
                BigDecimal precisionVal = (BigDecimal) UnitConvertUtils.precision(splitRow, entryTarField, proportionValue);
                Object apiVal = tileApiParam.getPropValue(entryTarField);
                BigDecimal apiParamVal = (BigDecimal) Optional.ofNullable(apiVal)
                        .orElse(BigDecimal.ZERO);
                if (apiProxyAssignConfig.isNegation()) {
                    apiParamVal = apiParamVal.negate();
                }
                // Difference fields subtract the API value, which is negated first when isNegation
                // is set. Example: 40 with an API value of 5 gives 35.
                BigDecimal tarVal = precisionVal.subtract(apiParamVal);
                splitRow.setPropValue(entryTarField, tarVal);
            } else if (AssignTypeEnum.PRESENT.getType().equals(entryParamAssignType)) {
                BigDecimal targetObjectPropValue = (BigDecimal) originRowData.getPropValue(entryTarField);
                // 总数量 * 单个数量 / 原有数量
                BigDecimal proportionValue = apiMasterQty.multiply(targetObjectPropValue)
                        .divide(tarMasterQty, 10, RoundingMode.HALF_UP);
                // Proportional fields take only the scaled value rounded to precision, with no API
                // adjustment.
                Object precisionVal = UnitConvertUtils.precision(splitRow, entryTarField, proportionValue);
                splitRow.setPropValue(entryTarField, precisionVal);
            } else if (AssignTypeEnum.COVER.getType().equals(entryParamAssignType)) {
                // Overwrite fields take the API value directly through the converter.
                Object apiVal = tileApiParam.getPropValue(entryTarField);
                ApiPropConverter.setValue(scmcApiContext, splitRow, tileApiParam, apiProxyAssignConfig, apiVal);
            }
        }
        return splitRow;
    }

    /**
     * 单据下推
     *
     * @param pushRows 选中行集合
     */
    private List<DynamicObject> pushBill(List<ListSelectedRow> pushRows) {
        // Builds the push request from the integration config with source, target and rights set.
        // The rule id is set only when it is not blank. A failed conversion throws with the
        // collected error text. On success, the target objects are loaded with the target main
        // entity type, and loadRefence fills in their referenced data.
        PushArgs pushArgs = new PushArgs();
        ApiProxyInfo apiProxyInfo = scmcApiContext.getApiProxyInfo();
        pushArgs.setSourceEntityNumber(apiProxyInfo.getSrcBillType());
        pushArgs.setTargetEntityNumber(apiProxyInfo.getTarBillType());
        pushArgs.setHasRight(true);
        if (StringUtils.isNotBlank(apiProxyInfo.getRuleId())) {
            pushArgs.setRuleId(apiProxyInfo.getRuleId());
        }
        pushArgs.setBuildConvReport(true);
        pushArgs.setShowReport(true);
        pushArgs.setSelectedRows(pushRows);
        ConvertOperationResult operationResult = ConvertServiceHelper.push(pushArgs);
        if (!operationResult.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("单据转换失败：{0}", "SCMCBotpApiServiceImpl_4", "mpscmm-msbd-scmcapi",
                    SCMCApiResultUtil.getConvertErrorMsg(operationResult)));
        }
        MainEntityType targetMainType = MetadataServiceHelper.getDataEntityType(apiProxyInfo.getTarBillType());
        return operationResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
    }

    /**
     * api请求参数解析
     */
    private ScmcApiParamInfo parseParam(DynamicObject task) {
        // Reads the task's JSON text from param_tag. The shape expected is
        // {"data":{"matchsrc":{...},"tarbillassign":{...}}}. data and matchsrc are required, while
        // tarbillassign defaults to an empty map.
        Object param = task.get("param_tag");
        if (param == null) {
            throw new KDBizException(ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                    "mpscmm-msbd-scmcapi", "param_tag"));
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> params = JSON.parseObject(param.toString(), Map.class);
        if (ObjectUtils.isEmpty(params.get("data"))) {
            throw new KDBizException(
                    ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0", "mpscmm-msbd-scmcapi", "data"));
        }
        // 业务参数集合
        @SuppressWarnings("unchecked")
        Map<Object, Object> bizData = (Map<Object, Object>) params.get("data");
        if (ObjectUtils.isEmpty(bizData.get("matchsrc"))) {
            throw new KDBizException(ResManager.loadKDString("匹配源单参数“{0}”不能为空。", "SCMCBotpApiServiceImpl_8", "mpscmm-msbd-scmcapi",
                    "matchsrc"));
        }
        // The configuration comes from the shared context, so buildApiProxyInfo must have run
        // before any task is parsed.
        ApiProxyInfo apiProxyInfo = scmcApiContext.getApiProxyInfo();

        @SuppressWarnings("unchecked")
        Map<String, Object> matchSrcMap = (Map<String, Object>) bizData.get("matchsrc");
        Map<String, ApiProxyMatchSrcConfig> matchSrcConfMap = apiProxyInfo.getMatchSrcConfMap();
        // Match parameters are checked against the configured match fields before any value is
        // converted.
        ApiParamCheckUtil.checkMatchSrcParams(matchSrcMap, matchSrcConfMap);

        @SuppressWarnings("unchecked")
        Map<String, Object> targetBillMap = (Map<String, Object>) bizData.getOrDefault("tarbillassign", Collections.emptyMap());
        Map<String, ApiProxyAssignConfig> tarBillConfMap = apiProxyInfo.getTarBillAssignConfMap();
        // Target assignment parameters are checked against the configured assign fields, even when
        // tarbillassign was absent and is empty.
        ApiParamCheckUtil.checkTarBillAssignParams(targetBillMap, tarBillConfMap);

        ScmcApiParamInfo wmsParamInfo = new ScmcApiParamInfo();

        // 获取匹配源单参数值，需转换为自身的真实值
        Map<String, Object> realTypeMatchSrcMap = SCMCParamParseUtil.getRealTypeMatchSrcMap(matchSrcMap, matchSrcConfMap);
        // Converted match values are what getSrcBillSelectedRow and matchSrcParamCollect later
        // filter by.
        wmsParamInfo.setMatchSrcMap(realTypeMatchSrcMap);

        // 目标单据表头参数值，需转换为自身的真实值
        Map<String, Object> billHeadInfo = SCMCParamParseUtil.getBillHeadInfo(targetBillMap, tarBillConfMap);
        wmsParamInfo.setBillHeadInfo(billHeadInfo);
        // 分录字段赋值参数,需转换为分录字段的真实值
        Map<String, List<Map<String, Object>>> entryDataMap = SCMCParamParseUtil.getEntryRealTypeDataMap(targetBillMap, tarBillConfMap);
        // Entry values are kept per entry key as lists of rows. doBuildBill and split tile them
        // together with the head values.
        wmsParamInfo.setEntryBillInfo(entryDataMap);
        return wmsParamInfo;
    }

    /**
     * Runs the configured operations in order. The first operation works on the in-memory bills
     * built earlier. Each later one works only on the ids that passed every earlier one. Ids that
     * fail an operation go to rollback, and the ids left after the last operation receive success
     * results.
     */
    @Override
    protected Map<Long, ApiResult> doBizOperation(Map<Long, List<TileDynamicObject>> taskIdToBillMap) {
        Map<Long, ApiResult> bizOpResult = new HashMap<>(taskIdToBillMap.size());
        if (taskIdToBillMap.isEmpty()) {
            return bizOpResult;
        }
        // All bills are grouped into one list of the target type, so the first operation handles
        // the whole batch in one call.
        String tarBillType = scmcApiContext.getApiProxyInfo().getTarBillType();
        // 所有的构建完成的动态对象单据
        List<DynamicObject> bills = OpUtil.getBills(taskIdToBillMap, tarBillType);
        // 任务id与单据id关联关系
        Map<Long, Object> taskIdToBillIdMap = SCMCApiCommonUtil.getTaskIdToBillIdMap(taskIdToBillMap);

        // 已执行成功id集合，即上次操作成功的单据id集合
        List<Object> succeedIdList = Collections.emptyList();
        // 上次操作失败的单据id集合
        List<Object> failedIdList = Collections.emptyList();
        boolean firstOp = true;

        // 依次执行集成配置的目标单据操作
        List<ApiProxyOp> opList = scmcApiContext.getApiProxyInfo().getOpList();
        for (ApiProxyOp apiProxyOp : opList) {
            String opKey = apiProxyOp.getOpKey();
            // An operation with no key is skipped and changes neither the success nor the failure
            // list.
            if (StringUtils.isEmpty(opKey)) {
                // 未配置操作编码
                continue;
            }
            if (!firstOp) {
                // Stops as soon as no id is left, since later operations would have nothing to act
                // on.
                if (succeedIdList.isEmpty()) {
                    break;
                }
                failedIdList = OpUtil.doBillOpByIdList(taskIdToBillIdMap, bizOpResult, tarBillType, opKey, succeedIdList);
                // Copied into a new ArrayList so removeAll works even when the previous list is
                // immutable, such as the initial emptyList.
                succeedIdList = new ArrayList<>(succeedIdList);
                succeedIdList.removeAll(failedIdList);
            } else {
                // The first operation reports its successful ids, and only those ids go on to the
                // next operation.
                succeedIdList = OpUtil.doBillOpByDynamic(bills, taskIdToBillIdMap, bizOpResult, tarBillType, opKey);
                firstOp = false;
            }
            // A failure in any operation rolls back the failed ids; success results are built for
            // the ids that passed every operation.
            if (!failedIdList.isEmpty()) {
                OpUtil.doRollBack(bizOpResult, tarBillType, taskIdToBillIdMap, failedIdList, apiProxyOp);
            }
        }
        // Ids that failed have already been dropped from succeedIdList, so success results are
        // built only for bills that passed every operation.
        if (!succeedIdList.isEmpty()) {
            SCMCApiResultUtil.buildSucceedApiResult(succeedIdList, taskIdToBillIdMap, bizOpResult);
            if (log.isDebugEnabled()) {
                log.debug("SCMCBotpApiServiceImpl#doAuditBill 执行结束，执行操作单据id集合={}, 成功单据id集合={}", succeedIdList, succeedIdList);
            }
        }
        return bizOpResult;
    }
}
