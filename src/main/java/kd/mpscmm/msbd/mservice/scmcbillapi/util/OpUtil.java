/*
 * Runs batch bill operations for automatic push-down, all with one shared OperateOption. That
 * option ignores interaction, warnings and validation, sets ishasright to true, turns off WF and
 * sets billrelupdate. getBills flattens per-task tile objects into loaded DynamicObjects for
 * doBillOpByDynamic. doBillOpByIdList runs an operation on bill ids and returns those that did not
 * succeed. doRollBack chains undo operations through it. Each operation runs in its own new
 * transaction, and failures are written into the caller's bizOpResult keyed by task id through
 * SCMCApiResultUtil.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyOp;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;

/**
 * 协同开发api单据操作工具类
 */
public class OpUtil {

    private static final Log log = LogFactory.getLog(OpUtil.class);
    /**
     * Built once and filled in the static block; every call in this class passes this same
     * instance.
     */
    private static final OperateOption operateOption = OperateOption.create();

    // 初始化操作选项
    static {
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("WF", String.valueOf(false));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("billrelupdate", "1");
    }

    /**
     * 把taskid和目标单的映射，转换为 dynamicobject 集合，供后续批量单据操作
     * 
     * @param taskIdToBillMap
     *            不能为空
     * @param billType
     *            不能为空
     * @return 单据集合
     */
    public static List<DynamicObject> getBills(Map<Long, List<TileDynamicObject>> taskIdToBillMap, String billType) {
        // All tasks' bills are merged into one list so a single batch operation covers every task.
        List<TileDynamicObject> tarBillObjList = new ArrayList<>(16);
        for (List<TileDynamicObject> tileList : taskIdToBillMap.values()) {
            tarBillObjList.addAll(tileList);
        }
        List<DynamicObject> bills = TileDynamicObject.convert2DynamicObject(tarBillObjList);
        // Loading references on the converted objects fills referenced data from the bill type's
        // metadata, so the operation works on full data packets.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
        // 填充单据数据包
        BusinessDataReader.loadRefence(bills.toArray(), dataEntityType);
        return bills;
    }

    /**
     * 自动下推批量执行单据操作
     * 
     * @param bills
     *            dynamicobject集合
     * @param taskIdToBillIdMap
     *            不可能为空
     * @param bizOpResult
     *            业务操作结果
     * @param dt
     *            不可能为空
     * @param opKey
     *            不可能为空
     * @return 成功单据集合
     */
    public static List<Object> doBillOpByDynamic(List<DynamicObject> bills, Map<Long, Object> taskIdToBillIdMap, Map<Long, ApiResult> bizOpResult, String dt, String opKey) {

        // 开启事务，方法结束后自动提交事务
        TXHandle txHandle = TX.requiresNew();
        // TX.requiresNew runs the operation apart from any caller transaction; the finally block
        // closes it, and it rolls back only when marked.
        try {
            // 目标单操作
            OperationResult opResult = OperationServiceHelper.executeOperate(opKey, dt, bills.toArray(new DynamicObject[0]), operateOption);
            // On partial failure the succeeded primary keys are still returned, while the failures
            // are recorded into bizOpResult.
            if (opResult.isSuccess()) {
                return opResult.getSuccessPkIds();
            } else {
                // 解析失败: 构建结果
                SCMCApiResultUtil.buildApiResult(opResult, taskIdToBillIdMap, bizOpResult);
                return opResult.getSuccessPkIds();
            }
        } catch (Exception e) {
            // Any exception rolls back the whole batch, gives every task in the map the exception
            // result, and returns no successes.
            log.error("SCMCBotpApiServiceImpl#doBillOpByDynamic 执行异常, 异常信息：", e);
            // 执行操作发生异常
            txHandle.markRollback();
            // 生成返回结果
            SCMCApiResultUtil.buildExceptionApiResult(taskIdToBillIdMap.keySet(), bizOpResult, e);
            return Collections.emptyList();
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 批量执行单据操作(生效、提交、复核、审核等)
     * 
     * @param taskIdToBillIdMap
     *            不可能为空
     * @param bizOpResult
     *            不可能为空
     * @param dt
     *            不可能为空
     * @param opKey
     *            不可能为空
     * @param opIdList
     *            可能为空
     * @return 执行操作失败的单据id list
     */
    public static List<Object> doBillOpByIdList(Map<Long, Object> taskIdToBillIdMap, Map<Long, ApiResult> bizOpResult, String dt, String opKey, List<Object> opIdList) {
        if (opIdList == null || opIdList.isEmpty()) {
            return Collections.emptyList();
        }
        // 初始化全部为失败
        List<Object> failedIdList = new ArrayList<>(opIdList);

        // 开启事务，方法结束后自动提交事务
        TXHandle txHandle = TX.requiresNew();
        try {
            OperationResult opResult = null;
            try {
                opResult = OperationServiceHelper.executeOperate(opKey, dt, opIdList.toArray(), operateOption);
                List<Object> auditIds = opResult.getSuccessPkIds();
                failedIdList.removeAll(auditIds);
                if (!opResult.isSuccess()) {
                    SCMCApiResultUtil.buildApiResult(opResult, taskIdToBillIdMap, bizOpResult);
                }
                if (log.isDebugEnabled()) {
                    log.debug("OpUtil#doBillOpByIdList 执行结束，执行操作单据id集合={}, 成功单据id集合={}", failedIdList, auditIds);
                }
            } catch (Exception e) {
                // At this point failedIdList still holds every requested id, since removeAll has
                // not run.
                log.error("OpUtil#doBillOpByIdList 执行异常:执行操作单据id集合={}, 异常信息={}", failedIdList, e);
                // 执行操作失败，已成功的部分也会回滚
                txHandle.markRollback();
                // 生成返回结果
                SCMCApiResultUtil.buildExceptionApiResult(taskIdToBillIdMap.keySet(), bizOpResult, e);
            }
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
        // Returned on both paths: the ids left after removing successes, or all ids after an
        // exception.
        return failedIdList;
    }

    /**
     * 依次执行单据配置的反操作，回滚已执行的单据操作
     * @param bizOpResult 业务操作结果
     * @param tarBillType
     *            目标单
     * @param taskIdToBillIdMap 任务id和单据id的映射
     * @param idList 需要回滚的单据id
     * @param apiProxyOp 单据配置
     */
    public static void doRollBack(Map<Long, ApiResult> bizOpResult, String tarBillType, Map<Long, Object> taskIdToBillIdMap, List<Object> idList, ApiProxyOp apiProxyOp) {
        // Undo operations come from the bill config; with none there is nothing to reverse.
        List<String> undoOpList = SCMCApiCommonUtil.getUndoOpList(apiProxyOp);
        if (undoOpList.isEmpty()) {
            return;
        }

        // The copy keeps the caller's idList unchanged while failed ids are removed below.
        List<Object> rollbackList = new ArrayList<>(idList.size());
        rollbackList.addAll(idList);
        // Each undo op runs in order in its own transaction. For example, with undo ops [X, Y] and
        // ids [1,2], if X fails for 2 then Y runs only on [1].
        for (String undoOp : undoOpList) {
            List<Object> failedList = doBillOpByIdList(taskIdToBillIdMap, bizOpResult, tarBillType, undoOp, rollbackList);
            if (!failedList.isEmpty()) {
                // 反操作失败的单据不再执行后续反操作
                rollbackList.removeAll(failedList);
            }
        }
    }
}
