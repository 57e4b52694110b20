/*
 * Runs a bill-validation inspection unit and records each bill that fails an enabled validation
 * rule as an exception detail row under the unit's log entry. executeUnitLogic counts the bills
 * that match the unit filters plus the plan filters that fit the entity, and enforces a fixed cap
 * and the task's own cap. It then takes the broadcast path, which keeps only this executor's share
 * of the keys, or the single-machine path. Each path validates small sets directly through
 * executeDmfUnit and passes larger sets to batchExeData. batchExeData works in the current thread
 * for up to 20000 keys and submits an AlgoX job above that. All limits and log entry ids come from
 * the inspectUnitContext held by the parent class.
 */
package kd.mpscmm.msbd.algox.business.logicsexecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.algox.business.function.callback.InspectSuccessCallBack;
import kd.mpscmm.msbd.algox.business.function.input.InsValidInput;
import kd.mpscmm.msbd.algox.business.function.reduce.IuValidCalculateFunction;
import kd.mpscmm.msbd.algox.common.helper.ConditionAnalysisHelper;
import kd.mpscmm.msbd.algox.common.helper.InsExecuteHelper;
import kd.mpscmm.msbd.algox.common.info.InspectExtExecutorInfo;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;

/**
 * @description: 处理“验证逻辑”单据巡检单元，将验证不通过的单据记录为异常单据
 */
public class IuValidExecutor extends AbstractInspectUnitExecutor {

    private static final Log logger = LogFactory.getLog(IuValidExecutor.class);

    /**
     * The context passed here supplies every limit, the plan filters, the broadcast shard info,
     * the timeout and the map from unit id to log entry id that the methods below read.
     */
    public IuValidExecutor(InspectUnitContext inspectUnitContext) {
        super(inspectUnitContext);
    }

    @Override
    public InspectExtExecutorInfo executeUnitLogic(DynamicObject inspectUnit, List<QFilter> inspectUnitQFilter) {
        // 实体
        String inspectEntity = (String) inspectUnit.getDynamicObject("entity").getPkValue();
        // The applicable plan filters are appended to the caller's list in place, so the caller's
        // list grows on every call.
        List<QFilter> enablePlanQFilter = getEnablePlanQFilter(inspectEntity);
        if (enablePlanQFilter != null) {
            inspectUnitQFilter.addAll(enablePlanQFilter);
        }
        QFilter[] qFilter = inspectUnitQFilter.toArray(new QFilter[0]);
        // 查询巡检单元过滤条件代表的实体数量
        int count = ORM.create().count(this.getClass().getName(), inspectEntity, qFilter);
        // 最大数量固定定义
        if (count > 100000) {
            String expMsg = ResManager.loadKDString("本次巡检数据量超过10万，建议写插件完成，或者调整过滤条件将巡检数据量降低。",
                "IuValidExecutor_0", "mpscmm-msbd-algox", new Object[0]);
            throw new KDBizException(expMsg);
        }
        // 最大数量
        long maxInspectNum = inspectUnitContext.getMaxInspectNum();
        // A configured maximum of 0 means no task limit. With maxInspectNum 3000, a count of 5000
        // throws, and with 0 it passes on to execution.
        if (count > maxInspectNum && maxInspectNum != 0) {
            String expMsg = String.format(
                ResManager.loadKDString("待巡检数量（%1$d）超过巡检任务上定义的最大巡检数量（%2$d）。", "IuValidExecutor_1",
                    "mpscmm-msbd-algox", new Object[0]),
                count, maxInspectNum);
            throw new KDBizException(expMsg);
        }
        // 批次最大数量
        long batchMaxNum = inspectUnitContext.getBatchMaxNum();
        // 广播分片信息
        ShardingUtil.BroadcastVO broadcast = inspectUnitContext.getBroadcast();
        // 实际批次最大数量
        long factBatchMaxNum = batchMaxNum == 0 ? 2000 : batchMaxNum;
        int isAlgoX = 0;
        // 返回是否使用AlgoX：0-否 1-是
        if (broadcast != null) {
            // 广播逻辑
            isAlgoX = executeBroadCastUnitLogic(inspectUnit, broadcast, inspectEntity, qFilter, count, factBatchMaxNum);
        } else {
            // 单机执行逻辑
            isAlgoX = executeSingleUnitLogic(inspectUnit, inspectEntity, qFilter, count, factBatchMaxNum);
        }
        // The matched count is passed as both arguments, so the result reports every matched bill
        // as inspected.
        InspectExtExecutorInfo inspectExtExecutorInfo = InspectExtExecutorInfo.assertInsResult(count, count);
        inspectExtExecutorInfo.setIsAlgoX(isAlgoX);
        return inspectExtExecutorInfo;
    }

    private int executeBroadCastUnitLogic(DynamicObject inspectUnit, ShardingUtil.BroadcastVO broadcast,
        String inspectEntity, QFilter[] qFilter, int totalNum, long factBatchMaxNum) {
        // 巡检单元id
        Long inspectUnitId = (Long) inspectUnit.getPkValue();
        // 当前执行器序号
        int index = broadcast.getIndex();
        // 执行器总数
        int total = broadcast.getTotal();
        // 查询过滤范围内的数据
        String pkOrderBy = EntityMetadataCache.getDataEntityType(inspectEntity).getPrimaryKey().getName();
        // The key query is capped at totalNum, the count taken just before, so rows added after
        // the count fall outside this run.
        List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(inspectEntity, qFilter, pkOrderBy, totalNum);
        // 按分片拆分单据id
        List<Object> entityDataIdList = new ArrayList<>(16);
        for (int i = 0; i < objectList.size(); i++) {
            // Round-robin split by position: with 3 executors, executor 1 takes list positions 1,
            // 4, 7 and so on. Each executor runs its own query, so the keys are ordered by the
            // primary key to give every executor the same order.
            if (i % total == index) {
                entityDataIdList.add(objectList.get(i));
            }
        }
        logger.info("广播事务处理MyTaskBroadcast,分片参数: 总数：{} 当前执行器序号： {}。处理了{}条数据中的：{}", total, index,
            entityDataIdList.size(), StringUtils.join(entityDataIdList.toArray(), ","));

        // 返回值
        int isAlgoX = 0;
        // 分片数据超过批次最大数量时分批处理
        if (entityDataIdList.size() > factBatchMaxNum) {
            isAlgoX = batchExeData(inspectEntity, inspectUnit, entityDataIdList, factBatchMaxNum);
        } else {
            // 查询实际数据
            DynamicObject[] bizDataArray =
                BusinessDataServiceHelper.load(entityDataIdList.toArray(), EntityMetadataCache.getDataEntityType(inspectEntity));
            // 执行单据验证逻辑
            List<OperateErrorInfo> operateErrorInfoList = executeDmfUnit(inspectEntity, inspectUnit, bizDataArray);
            if (operateErrorInfoList.size() > 0) {
                // The log entry id is found by unit id. The detail sequence is read fresh before
                // each save, so saved rows continue after those already stored for the entry.
                Long entryId = inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
                Integer logSubEntrySeq = InsExecuteHelper.getLogSubEntrySeq(this.getClass().getName(), entryId);
                InspectLogToolsInfo.syncSaveExpEntry(operateErrorInfoList, entryId, logSubEntrySeq);
            }
        }
        return isAlgoX;
    }

    private int executeSingleUnitLogic(DynamicObject inspectUnit, String inspectEntity, QFilter[] qFilter, int totalNum, long factBatchMaxNum) {
        // 巡检单元id
        Long inspectUnitId = (Long) inspectUnit.getPkValue();
        // 返回值
        int isAlgoX = 0;

        if (totalNum > factBatchMaxNum) {
            // No order is requested here, unlike the broadcast path, because a single executor
            // needs no shared key order.
            List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(inspectEntity, qFilter, null, totalNum);
            isAlgoX = batchExeData(inspectEntity, inspectUnit, objectList, factBatchMaxNum);
        } else {
            // 查询实际数据
            DynamicObject[] bizDataArray = analysisDmfDataRange(inspectEntity, qFilter, totalNum);
            // 执行单据验证逻辑
            List<OperateErrorInfo> operateErrorInfoList = executeDmfUnit(inspectEntity, inspectUnit, bizDataArray);
            if (operateErrorInfoList.size() > 0) {
                Long entryId = inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
                Integer logSubEntrySeq = InsExecuteHelper.getLogSubEntrySeq(this.getClass().getName(), entryId);
                // The starting sequence passed to the save is the value read for this entry plus
                // one.
                InspectLogToolsInfo.syncSaveExpEntry(operateErrorInfoList, entryId, logSubEntrySeq + 1);
            }
        }
        return isAlgoX;
    }

    private int batchExeData(String inspectEntity, DynamicObject inspectUnit, List<Object> objectList,
        long factBatchMaxNum) {
        // 巡检单元id
        Long inspectUnitId = (Long) inspectUnit.getPkValue();
        int totalNum = objectList.size();
        int isAlgoX = 0;
        // Up to 20000 keys run in this thread and return 0. Larger sets go to an AlgoX job and
        // return 1, which executeUnitLogic stores as the isAlgoX flag.
        if (totalNum <= 20000) {
            // 不超过2万条时在当前线程分批处理，超过则使用AlgoX算子
            List<List<Object>> partitionList = InsExecuteHelper.partition(objectList, (int) factBatchMaxNum);
            Iterator<List<Object>> iterator = partitionList.iterator();

            // 更新进度条,分成10段
            int remainder = partitionList.size() % 10;
            // number is the batch count divided by 10, rounded up, so progress is written about
            // every tenth of the batches. With 25 batches number is 3, and progress is written
            // after batches 3, 6, 9 and so on up to 24.
            int number = partitionList.size() / 10;
            if (remainder != 0) {
                number++;
            }
            int i = 1;
            int n = 1;
            int totalEntryExpNum = 0;
            Long entryId = inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
            Integer logSubEntrySeq = InsExecuteHelper.getLogSubEntrySeq(this.getClass().getName(), entryId);
            while (iterator.hasNext()) {
                // 每次处理一个批次
                List<Object> batchBillNo = iterator.next();
                // The termination flag is checked before each batch, so rows saved by earlier
                // batches stay saved when the throw ends the run.
                boolean mulTermination = InsExecuteHelper.getMulTermination((Long) inspectUnit.getPkValue());
                if (mulTermination) {
                    throw new KDBizException(
                        ResManager.loadKDString("该巡检模型已经被终止，终止期间内，不允许再次被执行。", "IuValidExecutor_2",
                            "mpscmm-msbd-algox", new Object[0]));
                }
                // 执行规则逻辑
                DynamicObject[] batchObject = queryDynamicObject(batchBillNo, inspectEntity);
                List<OperateErrorInfo> operateErrorInfoList = executeDmfUnit(inspectEntity, inspectUnit, batchObject);
                // 单批异常最多保留一万条
                if (operateErrorInfoList.size() >= 10000) {
                    // A batch's results are cut to 10000 entries before saving, so the running
                    // total below grows by at most 10000 per batch.
                    operateErrorInfoList = operateErrorInfoList.subList(0, 10000);
                }
                InspectLogToolsInfo.syncSaveExpEntry(operateErrorInfoList, entryId, logSubEntrySeq + 1);
                // The sequence moves past the rows just saved plus one, so the next batch's rows
                // start after them without reading the sequence again.
                logSubEntrySeq = logSubEntrySeq + operateErrorInfoList.size() + 1;
                totalEntryExpNum += operateErrorInfoList.size();
                // 日志明细超过一万时停止处理
                if (totalEntryExpNum >= 10000) {
                    break;
                }

                if (n == (i * number)) {
                    // 更新执行进度
                    executeSql("update t_msbd_inspectlogentry set fruningprocess =? where fentryid=?",
                        new Object[] {InsExecuteHelper.getValidProcessValue(i), entryId});
                    i++;
                }
                n++;
                // 休眠500毫秒
                waitTime(500L);
                // Each processed batch is dropped from partitionList. The list returned by
                // partition must support removal, otherwise this throws
                // UnsupportedOperationException.
                iterator.remove();
            }
        } else {
            isAlgoX = 1;
            JobSession jobSession = AlgoX.createSession(this.getClass().getName());
            // 以巡检数据的主键作为输入
            InsValidInput inspectCustomizedInput = new InsValidInput(objectList);
            // 构建算子
            DataSetX inputDataSetX = jobSession.fromInput(inspectCustomizedInput.createBizDataInput());
            Long entryId = inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
            // groupBy with no fields followed by reduceGroup hands the key rows to
            // IuValidCalculateFunction. The function gets the entity, log entry id, unit and batch
            // size it needs to validate and build detail rows.
            inputDataSetX = inputDataSetX.groupBy()
                .reduceGroup(new IuValidCalculateFunction(inspectEntity, entryId, inspectUnit, factBatchMaxNum));

            // 将结果处理到日志明细表中
            String insertSql =
                "insert into t_msbd_inspectlogentry_e(fdetailid,fentryid,fseq,fobjid,fobjentryid,fobjtypeid,fobjdes,fbizuniquesympol) values(?,?,?,?,?,?,?,?)";
            // The output is written on the same scm route as executeSql. The reduce function's row
            // meta must match the eight insert columns in order.
            DbOutput outPut = new DbOutput("scm", insertSql, inputDataSetX.getRowMeta());
            inputDataSetX.output(outPut);
            long timeOut = inspectUnitContext.getTimeOut();
            // 提交超时与运行超时在巡检超时时间基础上依次递减
            int commitTimeOut = Integer.parseInt(String.valueOf(timeOut)) - 5;
            int runningTimeOut = commitTimeOut - 5;// 要小于commitTimeOut
            logger.info("commitTimeOut : " + commitTimeOut + " " + "runningTimeOut : " + runningTimeOut + " "
                + TimeUnit.SECONDS + " " + InspectSuccessCallBack.class.getName() + " entryId " + entryId);
            // asyncCommit returns without waiting, so this method returns 1 while the job is still
            // running. InspectSuccessCallBack gets the entry id for the job's completion.
            jobSession.asyncCommit(commitTimeOut, runningTimeOut, TimeUnit.SECONDS, new InspectSuccessCallBack(entryId));
        }
        return isAlgoX;
    }

    private List<OperateErrorInfo> executeDmfUnit(String inspectEntity, DynamicObject dmfUnit, DynamicObject[] bills) {
        // 验证规则
        DynamicObjectCollection validEntityRows = dmfUnit.getDynamicObjectCollection("validentity");
        List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(16);
        String fieldKey = "billno";
        // Without a billno field on the bill header, billNo stays empty, each error title is empty
        // and the shorter message format is used.
        boolean isFieldKeyFlag = judgeExistsField(inspectEntity, fieldKey);
        String billNo = "";
        for (DynamicObject bill : bills) {
            if (isFieldKeyFlag) {
                billNo = bill.getString(fieldKey);
            }
            for (DynamicObject conditionRow : validEntityRows) {
                // 启用
                boolean validEnable = conditionRow.getBoolean("validenable");
                if (!validEnable) {
                    continue;
                }
                String expressionEntity = (String) conditionRow.get("validjson_tag");
                // Each enabled rule row holds its validation as a tag string, which is parsed into
                // a ConditionValidation. The parse is repeated for every bill.
                ConditionValidation conditionValidation = InsExecuteHelper.getConditionValidation(expressionEntity);

                String expression = conditionValidation.getExpression();
                String entityKey = conditionValidation.getEntityKey();

                CRCondition condition = new CRCondition();
                condition.setExpression(expression);
                // The formula is built against the inspected entity's metadata, so rule
                // expressions must refer to that entity's fields.
                condition.buildFullFormula(MetadataServiceHelper.getDataEntityType(inspectEntity));

                boolean exeResultFlag = ConditionAnalysisHelper.doExeCondition(inspectEntity, bill, condition, entityKey);
                // 条件成立时是否报错
                boolean trueThrow = conditionValidation.isTrueThrow();
                // 加入错误信息
                if (exeResultFlag == trueThrow) {
                    OperateErrorInfo operateErrorInfo =
                        new OperateErrorInfo("DmfUnitService.excuteDmfUnitValidExpression", ErrorLevel.Error, bill.getPkValue(),
                            bill.getPkValue());
                    operateErrorInfo.setTitle(billNo);
                    operateErrorInfo.setEntityKey(inspectEntity);

                    String msg = "";
                    if (isFieldKeyFlag) {
                        msg = String.format(
                            ResManager.loadKDString("单据（编号：%1$s）存在如下问题：%2$s", "IuValidExecutor_3", "mpscmm-msbd-algox",
                                new Object[0]),
                            billNo, conditionValidation.getMessage().getLocaleValue());
                    } else {
                        msg = String.format(ResManager.loadKDString("存在如下问题：%s", "IuValidExecutor_4", "mpscmm-msbd-algox",
                            new Object[0]), conditionValidation.getMessage().getLocaleValue());
                    }

                    operateErrorInfo.setMessage(msg);
                    operateErrorInfoList.add(operateErrorInfo);
                }
            }
            // 异常信息最多保留一万条
            if (operateErrorInfoList.size() > 10000) {
                operateErrorInfoList = operateErrorInfoList.subList(0, 10000);
                break;
            }
        }
        // 手动回收
        bills = null;
        return operateErrorInfoList;
    }

    private List<QFilter> getEnablePlanQFilter(String inspectEntity) {
        List<QFilter> inspectPlanQFilter = inspectUnitContext.getInspectPlanQFilter();
        // The plan filters are copied into a new list, so removals here leave the context's list
        // untouched.
        List<QFilter> qFilterList = inspectPlanQFilter.stream().collect(Collectors.toList());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(inspectEntity);
        Set<Map.Entry<String, EntityType>> entries = dataEntityType.getAllEntities().entrySet();
        Iterator<QFilter> qFilterIterator = qFilterList.iterator();
        while (qFilterIterator.hasNext()) {
            boolean flag = false;
            QFilter qFilter = qFilterIterator.next();
            // Null entries are skipped by the field check and stay in the returned list.
            if (qFilter == null) {
                continue;
            }
            String property = qFilter.getProperty();
            for (Map.Entry<String, EntityType> entry : entries) {
                EntityType value = entry.getValue();
                // Entities whose key contains "_lk" are not searched. A filter is kept when any
                // other entity of the main type, header or entry, has its property.
                if (entry.getKey().contains("_lk")) {
                    continue;
                }
                IDataEntityProperty entityProperty = value.findProperty(property);
                if (entityProperty != null) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                qFilterIterator.remove();
            }
        }
        return qFilterList;
    }

    private boolean judgeExistsField(String inspectEntity, String fieldKey) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(inspectEntity);
        Set<Map.Entry<String, EntityType>> entries = dataEntityType.getAllEntities().entrySet();
        boolean flag = false;
        for (Map.Entry<String, EntityType> entry : entries) {
            if (entry.getKey().contains("_lk")) {
                continue;
            }
            EntityType value = entry.getValue();
            // Only BillEntityType entities are searched, so a field present only on an entry
            // entity does not count.
            if (!(value instanceof BillEntityType)) {
                continue;
            }
            IDataEntityProperty entityProperty = value.findProperty(fieldKey);
            if (entityProperty != null) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    private List<OperateErrorInfo> getOperateErrorInfoList(String inspectEntity, String expMsg) {
        // 组装结果信息
        List<OperateErrorInfo> collectData = new ArrayList<>(16);
        // Builds a single error with primary keys 0, the title "error" and the given message,
        // tagged with the inspected entity.
        OperateErrorInfo operateErrorInfo =
            new OperateErrorInfo(this.getClass().getName(), ErrorLevel.Error, 0L, 0L);
        operateErrorInfo.setMessage(expMsg);
        operateErrorInfo.setTitle("error");
        operateErrorInfo.setEntityKey(inspectEntity);
        Collections.addAll(collectData, operateErrorInfo);
        return collectData;
    }

    private void executeSql(String sqlTemp, Object[] params) {
        // Runs on the scm route, the same store that the AlgoX output writes its detail rows to.
        DB.execute(DBRoute.of("scm"), sqlTemp, params);
    }

}
