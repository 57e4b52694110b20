/*
 * Checks, recalculates and keeps in step the expense lists (msbd_expensebill) that hang off
 * business bills, and pushes their row expenses into payable bills. On submit or audit, check
 * reads the price-model field mapping through checkModelMap and splits the bills into two groups
 * with ExpenseBillHelper.needReCal: bills that only need their status synced, and bills whose
 * expense lists need recalculating. It recalculates the second group and validates it with
 * doCheck, then returns both id sets in a result map. submitForExpsBill later takes those sets
 * back as JSON strings and either syncs status through synExpsStatus or recalculates,
 * synchronously or through an event. createAP marks the row hasap flag before pushing and clears
 * it through rollBackHasAp for rows that fail. Every method is static, and the logger is the only
 * shared state.
 */
package kd.mpscmm.msbd.expense.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;
import kd.mpscmm.msbd.expense.business.helper.botp.BotpHelper;
import kd.mpscmm.msbd.expense.business.helper.botp.ReturnResultInfo;

public class ExpenseService {

    /**
     * Shared by every method for stage timings and for logging exceptions before they are turned
     * into messages or KDBizException.
     */
    private static final Log logger = LogFactory.getLog((ExpenseService.class));

    /**
     * 单据提交和审核校验是否需要重新计算费用
     * 
     * @param bizBillEntity 业务单据实体标识
     * @param opBizBillIds 操作业务单据内码
     * @param bizBills 业务单据数据包
     * @return success-校验是否成功； errorInfos-校验不通过信息；synStatusBillIds-需要状态同步的业务单内码；asyncReCalBizIds-需要异步重新计算的业务单内码；
     */
    public static Map<String, Object> check(String bizBillEntity, Set<Long> opBizBillIds,
                                            List<DynamicObject> bizBills) {
        // Each stage logs its elapsed time from the previous timestamp, so the timestamps must be
        // taken in this order.
        long beginChecktime = System.currentTimeMillis();
        logger.info("Exps----CheckExps----Begin: " + new Date(beginChecktime));

        // Keys used: success, errorInfos, synStatusBillIds and asyncReCalBizIds. When the scm
        // parameter is off, the map comes back empty with no success key at all.
        Map<String, Object> result = new HashMap<>();
        try {
            List<OperateErrorInfo> errorInfos = new ArrayList<>();

            // 获取费用主数据的成本合理性校验参数
            boolean expsScmParam = ExpenseBillHelper.getExpenseScmParam();
            if (!expsScmParam) {
                return result;
            }

            // 提交或审核单据ID获取费用清单，无费用清单不进行校验
            Map<Long, DynamicObject> expenseMap = ExpenseBillHelper.getExpenseBillByBizBillIds(opBizBillIds);
            // This is the map's key-set view, so removing an id from bizBillIds below also drops
            // that bill's entry from expenseMap.
            Set<Long> bizBillIds = expenseMap.keySet();
            // Bills with no expense list are not checked, so an empty lookup counts as a pass.
            if (expenseMap == null || expenseMap.size() == 0) {
                result.put("success", Boolean.TRUE);
                return result;
            }

            // Only a placeholder; it is replaced by the mapping that checkModelMap returns once
            // that mapping has passed.
            Map<String, String> fieldMap = new HashMap<>(2);
            // 通用映射-价格模型映射检查
            Map<String, Object> modelRslt = checkModelMap(bizBillEntity);
            // A mapping error belongs to the whole entity, so every bill that has an expense list
            // gets the same message and nothing is recalculated.
            if (!CommonUtils.isNull(modelRslt.get("errormsg"))) {
                for (Long bizBillId : bizBillIds) {
                    errorInfos.add(ExpenseService.addErrorMessage(bizBillId, modelRslt.get("errormsg").toString()));
                }
                result.put("errorInfos", errorInfos);
                result.put("success", Boolean.FALSE);
                return result;
            }
            // Keys are price-model field names and values are the business bill's field names.
            // needReCal and doReCalExpense use it to read source values.
            fieldMap = (Map<String, String>)modelRslt.get("fieldmap");

            long endCheckBasetime = System.currentTimeMillis();
            logger.info("Exps----CheckBaseExps----End: " + (endCheckBasetime - beginChecktime) + " ms");

            // 识别需要重算费用的单据，逐单判断，不需要重算的直接返回提交成功
            Set<Long> synStatusBillIds = new HashSet<>(2);
            // Holds the same expense lists as expenseMap. Removals below keep it aligned with
            // bizBillIds, so doReCalExpense only sees lists that still need recalculating.
            List<DynamicObject> expenseBills = new ArrayList<>(2);
            // 获取本次需要校验的单据ID对应的费用清单
            for (Map.Entry<Long, DynamicObject> exps : expenseMap.entrySet()) {
                DynamicObject exp = exps.getValue();
                expenseBills.add(exp);
            }

            // Returns one flag per business bill id; true means the source data differs enough
            // that the expense list must be recalculated.
            Map<Long, Boolean> reCalMap =
                ExpenseBillHelper.needReCal(fieldMap, bizBillEntity, bizBillIds, bizBills, expenseBills);
            for (Map.Entry<Long, Boolean> needCal : reCalMap.entrySet()) {
                Boolean isNeed = needCal.getValue();
                Long bizBillId = needCal.getKey();
                // 不需要重算的单据，记录为需同步状态并从重算集合中移除
                if (!isNeed) {
                    synStatusBillIds.add(bizBillId);
                    DynamicObject notReCalExps = expenseMap.get(bizBillId);

                    expenseBills.remove(notReCalExps);
                    bizBillIds.remove(bizBillId);
                }
            }
            result.put("synStatusBillIds", synStatusBillIds);

            long endNeedReCaltime = System.currentTimeMillis();
            logger.info("Exps----NeedReCal----End: " + (endNeedReCaltime - endCheckBasetime) + " ms");

            // Every bill only needed a status sync, so the check passes without recalculating.
            if (CommonUtils.isNull(bizBillIds) || bizBillIds.size() == 0) {
                result.put("success", Boolean.TRUE);
                return result;
            }

            // 重算单据情况，执行费用重算
            result.put("success", Boolean.TRUE);
            result.put("asyncReCalBizIds", bizBillIds);

            // 从源单获取信息，更新费用清单
            List<DynamicObject> expenseBillColl =
                ExpenseBillHelper.doReCalExpense(fieldMap, bizBillEntity, bizBillIds, bizBills, expenseBills);

            long endDoReCaltime = System.currentTimeMillis();
            logger.info("Exps----DoReCal----End: " + (endDoReCaltime - endNeedReCaltime) + " ms");

            // 校验重算后的费用清单金额
            errorInfos = ExpenseService.doCheck(expenseBillColl);

            long endReCalChecktime = System.currentTimeMillis();
            logger.info("Exps----ReCalCheck----End: " + (endReCalChecktime - endDoReCaltime) + " ms");

            Set<Long> noPassBizIds = new HashSet<>(2);
            if (errorInfos.size() > 0) {
                result.put("success", Boolean.FALSE);
                result.put("errorInfos", errorInfos);

                // 记录金额校验不通过的单据
                if (errorInfos != null && errorInfos.size() > 0) {
                    for (OperateErrorInfo info : errorInfos) {
                        if (info != null) {
                            String message = info.getMessage();
                            if (StringUtils.isNotEmpty(message)) {
                                noPassBizIds.add((Long)info.getPkValue());
                            }
                        }
                    }
                }
            } else {
                result.put("success", Boolean.TRUE);
            }

            // Example: bizBillIds {2,3} with an error for bill 3 leaves asyncReCalBizIds {2} and
            // success false, so only bill 2 goes on to recalculation.
            for (Long noPassBizId : noPassBizIds) {
                bizBillIds.remove(noPassBizId);
            }
            result.put("asyncReCalBizIds", bizBillIds);

            long endChecktime = System.currentTimeMillis();
            logger.info("Exps----CheckExps----End: " + (endChecktime - beginChecktime) + " ms");

            return result;
        } catch (final Exception ex) {
            // Any exception from the helpers ends the check. The partly built result is dropped
            // and a localized KDBizException is thrown in its place.
            logger.error("Exps_check异常:", ex);
            String expsCheckMsg =
                ResManager.loadKDString("费用检查异常。", "ExpenseService_17", "mpscmm-msbd-expense", new Object[0]);
            throw new KDBizException(expsCheckMsg);
        }
    }

    /**
     * 打开费用情况检查
     * 
     * @param bizBill 业务单据数据包
     * @param canExpsAfterAudit 是否允许已提交/已审核业务单维护费用
     * @return modelcheck-费用检查通用模型映射校验结果;savecheck-单据是否保存校验结果;message-提示信息;hasmaterial-物料编码校验是否通过;
     *         newlinecheck-是否存在未保存的新增行;canexps-是否能调整费用;expenseid-费用清单内码
     */
    public static Map<String, Object> openExpense(DynamicObject bizBill, boolean canExpsAfterAudit) {
        // Each failing check returns at once with its own flag set to false and a message. Callers
        // therefore see only the flags set up to the first failure: modelcheck, savecheck,
        // hasmaterial, newlinecheck, then canexps and expenseid.
        Map<String, Object> result = new HashMap<String, Object>(2);
        String errorMsg = "";
        try {
            // 通用映射-价格模型映射检查
            Map<String, Object> modelRslt = new HashMap<String, Object>(2);
            // The runtime entity name of the bill picks the field mapping, so the same method
            // serves any business bill type that has a mapping.
            String bizBillEntity = bizBill.getDataEntityType().getName();
            modelRslt = checkModelMap(bizBillEntity);
            if (!CommonUtils.isNull(modelRslt.get("errormsg"))) {
                result.put("modelcheck", false);
                result.put("message", modelRslt.get("errormsg").toString());
                return result;
            } else {
                result.put("modelcheck", true);
            }
            Map<String, String> fieldMap = (Map<String, String>)modelRslt.get("fieldmap");

            // 单据保存状态检查
            boolean isFromDB = bizBill.getDataEntityState().getFromDatabase();
            if (!isFromDB) {
                result.put("savecheck", false);
                errorMsg = ResManager.loadKDString("请保存单据。", "ExpenseService_13", "mpscmm-msbd-expense", new Object[0]);
                result.put("message", errorMsg);
                return result;
            }

            // 存在物料编码为空的行，无法打开费用清单
            ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "billentry", fieldMap);
            // Resolves the material property name on the entry through the mapping. The entry
            // collection itself is read through fieldMap's billentry key.
            String materialProp = ExpenseBillHelper.getBillFieldByMap(bizBillEntity, "material", fieldMap);

            DynamicObjectCollection bizBillEntrys = bizBill.getDynamicObjectCollection(fieldMap.get("billentry"));
            boolean hasMaterial = true;
            if (bizBillEntrys != null && bizBillEntrys.size() != 0) {
                for (int i = 0; i < bizBillEntrys.size(); i++) {
                    DynamicObject material = bizBillEntrys.get(i).getDynamicObject(materialProp);
                    if (material == null) {
                        hasMaterial = false;
                        break;
                    }
                }
            }
            // A bill with no entry rows is rejected with the same material message as one with a
            // row that has no material.
            if (bizBillEntrys == null || bizBillEntrys.size() == 0 || !hasMaterial) {
                errorMsg = ResManager.loadKDString("存在物料编码为空的行，请修改后再维护费用。", "ExpenseService_14", "mpscmm-msbd-expense",
                    new Object[0]);
                result.put("hasmaterial", false);
                result.put("message", errorMsg);
                return result;
            }

            // 存在未保存的新增行，无法打开费用清单
            boolean hasNewLine = false;
            if (bizBillEntrys != null && bizBillEntrys.size() > 0) {
                for (int j = 0; j < bizBillEntrys.size(); j++) {
                    // Id 0 marks a row added since the last save. Such a row could not be matched
                    // by r_bizentryid on the expense list, so the user must save first.
                    Long entryId = bizBillEntrys.get(j).getLong("id");
                    if (entryId != null && entryId == 0) {
                        hasNewLine = true;
                        break;
                    }
                }
            }
            if (hasNewLine) {
                result.put("newlinecheck", false);
                errorMsg = ResManager.loadKDString("请保存单据。", "ExpenseService_13", "mpscmm-msbd-expense", new Object[0]);
                result.put("message", errorMsg);
                return result;
            }

            // 根据业务单据查询费用清单
            Long bizBillId = 0L;
            if (!CommonUtils.isNull(bizBill.getPkValue())) {
                bizBillId = (Long)bizBill.getPkValue();
            }
            // hasExpense decides whether expenses may be maintained and which expense list to
            // open. Its message, if any, is passed through.
            Map<String, Object> expsMap = ExpenseService.hasExpense(bizBillEntity, bizBillId, fieldMap);
            result.put("canexps", expsMap.get("canexpense"));
            result.put("expenseid", expsMap.get("expenseid"));
            if (!CommonUtils.isNull(expsMap.get("message"))) {
                result.put("message", expsMap.get("message"));
            }

            // canExpsAfterAudit-false:已提交、已审核且无费用清单的单据给出提示；canExpsAfterAudit-true:不进行状态检查
            String bizBillStatus = bizBill.getString(fieldMap.get("billstatus"));
            // Only adds a warning message: canexps keeps the value hasExpense gave it. The check
            // applies when status is B or C and no expense list id exists (null or 0).
            if (!canExpsAfterAudit && ("B".equals(bizBillStatus) || "C".equals(bizBillStatus))) {
                if (expsMap.get("expenseid") == null || (long)expsMap.get("expenseid") == 0) {
                    errorMsg = ResManager.loadKDString("当前单据已提交或已审核，不能再新增费用。", "ExpenseService_15", "mpscmm-msbd-expense",
                        new Object[0]);
                    result.put("message", errorMsg);
                }
            }
        } catch (final Exception ex) {
            // Exceptions are not rethrown here. The caller gets the flags set so far plus a
            // generic message.
            logger.error("Exps_OpenExpense异常:", ex);
            errorMsg = ResManager.loadKDString("打开费用异常。", "ExpenseService_18", "mpscmm-msbd-expense", new Object[0]);
            result.put("message", errorMsg);
        }

        return result;
    }

    /**
     * 删除费用清单
     * 
     * @param bizBillIds 业务单据内码
     */
    public static void deleteExpenseBill(Set<Long> bizBillIds) {
        // Expense lists are matched by bizbillid and then removed through the entity's delete
        // operation, not by direct SQL. An id set that matches nothing does nothing.
        DynamicObject[] expenseBillColl = BusinessDataServiceHelper.load("msbd_expensebill", "id, bizbillid",
            new QFilter[] {new QFilter("bizbillid", "in", bizBillIds)});
        if (expenseBillColl != null && expenseBillColl.length > 0) {
            List<Long> expenseIds = new ArrayList<>(8);
            for (DynamicObject expense : expenseBillColl) {
                expenseIds.add(expense.getLong("id"));
            }
            OperationServiceHelper.executeOperate("delete", "msbd_expensebill", expenseIds.toArray(), null);
        }

    }

    /**
     * 提交前同步状态、重算费用清单
     * 
     * @param bizBillEntity 业务单据实体标识
     * @param bizBillIds 操作业务单据内码
     * @return
     */
    public static List<OperateErrorInfo> reCalExpenseForSubmit(String bizBillEntity, Set<Long> bizBillIds) {
        // Nothing in this method adds to this list, so it returns empty.
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        Map<Long, DynamicObject> expenseMap = ExpenseBillHelper.getExpenseBillByBizBillIds(bizBillIds);

        List<DynamicObject> expenseBills = new ArrayList<>(2);
        for (Map.Entry<Long, DynamicObject> exps : expenseMap.entrySet()) {
            DynamicObject exp = exps.getValue();
            expenseBills.add(exp);
        }
        // Takes the mapping straight from the helper, without checkModelMap's check for missing
        // fields. It therefore relies on check having validated the mapping earlier.
        Map<String, String> fieldMap = ExpenseBillHelper.getFieldMap(bizBillEntity);

        // 从源单获取信息，更新费用清单
        List<DynamicObject> expenseBillColl =
            ExpenseBillHelper.doReCalExpense(fieldMap, bizBillEntity, bizBillIds, null, expenseBills);
        if (!CommonUtils.isNull(expenseBillColl) && expenseBillColl.size() > 0) {
            long currentUserId = RequestContext.get().getCurrUserId();
            // Recalculated lists are saved as submitted (billstatus B) with bizstatus A, stamped
            // with the current user and time. The asynchronous path sets bizstatus to B instead,
            // through synExpsStatus.
            for (DynamicObject exps : expenseBillColl) {
                exps.set("billstatus", 'B');
                exps.set("bizstatus", 'A');
                exps.set("modifier", currentUserId);
                exps.set("modifytime", new Date());
            }
            SaveServiceHelper.save(expenseBillColl.toArray(new DynamicObject[0]));
        }

        return errorInfos;
    }

    /**
     * 根据费用清单行费用生成应付单
     *
     *
     * @param bizBillEntity 业务单据实体编码
     * @param tgtBillEntity 目标单据实体编码
     * @param bizBillIdLst 业务单据内码集合
     * @return
     */
    public static ReturnResultInfo createAP(String bizBillEntity, String tgtBillEntity, List<Long> bizBillIdLst) {
        ReturnResultInfo resultInfo = new ReturnResultInfo();

        // 查询满足条件的数据
        Map<Long, Long> sourceIdMap = ExpenseBillHelper.getPushRowExpense(bizBillEntity, bizBillIdLst);

        if (sourceIdMap == null || sourceIdMap.size() == 0) {
            String noDataMsg = ResManager.loadKDString("没有满足条件的费用数据。", "ExpenseService_19", "mpscmm-msbd-expense",
                new Object[0]);
            resultInfo.setSuccess(false);
            resultInfo.setMessage(noDataMsg);
            return resultInfo;
        }
        Set<Long> expsEntryIds = sourceIdMap.keySet();

        // 更新已生成应付标识
        String expsApMsg =
            ResManager.loadKDString("费用生成应付异常。", "ExpenseService_20", "mpscmm-msbd-expense", new Object[0]);
        boolean updSuccess = false;
        // The flag is set to 1 before the push and outside its transaction. A failed push
        // therefore has to be undone by rollBackHasAp below, not by the transaction rollback.
        updSuccess = updateHasAp(expsEntryIds, "1");
        if (!updSuccess) {
            resultInfo.setMessage(expsApMsg);
            resultInfo.setSuccess(false);
            return resultInfo;
        }

        // 根据费用清单行生成应付单
        Set<Long> failEntryIds = new HashSet<Long>(4);
        boolean isAp = false; // 是否生成应付单
        // requiresNew gives the conversion its own transaction. markRollback on an exception
        // discards whatever the conversion wrote.
        try (final TXHandle tx = TX.requiresNew(ExpenseService.class.getName())) {
            try {
                // The conversion rule id, source and target entities and entries, and the save
                // status are all fixed values handed to BotpHelper.
                String ruleId = "2081149885180022784";
                String sourceEntity = "msbd_expensebill";
                String sourceEntryEntity = "rowexpenseentry";
                String targetEntity = "ap_busbill";
                String targetEntryEntity = "entry";
                String status = "save";
                // With ignoreFail false and botp_pushByBill set to false in the parameters,
                // BotpHelper reports the failed source rows back through getFailSrcEntryIdSet.
                boolean ignoreFail = false;
                Map<String, String> param = new HashMap<String, String>(2);
                param.put("botp_pushByBill", "false");
                resultInfo = BotpHelper.botpGenerateTargetBill(sourceIdMap, ruleId, sourceEntity, sourceEntryEntity,
                    targetEntity, targetEntryEntity, status, param, ignoreFail);
                failEntryIds = resultInfo.getFailSrcEntryIdSet();
                isAp = true;
            } catch (Exception botpEx) {
                tx.markRollback();
                logger.error("Exps_createAP异常:", botpEx);
                resultInfo.setSuccess(false);
                resultInfo.setMessage(expsApMsg);
                isAp = false;
            }
        }

        // 传递失败行，回写已生成应付标识为否
        if (failEntryIds != null && failEntryIds.size() > 0) {
            resultInfo = rollBackHasAp(failEntryIds, resultInfo, expsApMsg);
        }
        // 应付生成失败，所有行回写为否
        if (!isAp) {
            resultInfo = rollBackHasAp(expsEntryIds, resultInfo, expsApMsg);
        }

        return resultInfo;
    }

    /**
     * 更新费用清单行已生成应付标识状态
     * 
     * @param entryIds 费用清单行ID
     * @param hasap 是否生成应付,是-1；否-0；
     * @return
     */
    private static boolean updateHasAp(Set<Long> entryIds, String hasap) {
        boolean updSuccess = false;
        try {
            // Builds an SQL IN list by appending each id followed by a comma, then drops the last
            // comma: {5,7} becomes "(5,7)". hasap is the only bound parameter.
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("(");
            Object[] ids = new Object[entryIds.size() + 1];
            for (int i = 0; i < entryIds.size(); i++) {
                sqlBuilder.append(entryIds.toArray()[i]);
                sqlBuilder.append(",");
            }
            // For an empty set lastIndexOf returns -1, so deleteCharAt throws. The catch below
            // turns that into a false result.
            sqlBuilder.deleteCharAt(sqlBuilder.lastIndexOf(","));
            sqlBuilder.append(")");

            Object[] param = new Object[1];
            param[0] = hasap;
            String updSql =
                "update t_msbd_expensebillrow set fhasap = ? where fentryid in " + sqlBuilder.toString() + "";
            // The table is updated directly on the scm route, bypassing the entity save.
            DBRoute scmcRoute = new DBRoute("scm");
            // The return of DB.execute is taken as the success flag, so callers retry or fail on
            // false.
            updSuccess = DB.execute(scmcRoute, updSql, param);
        } catch (Exception e) {
            // Any SQL or building error is logged and reported as false, never thrown.
            logger.error("Exps_updateHasAp异常:", e);
            updSuccess = false;
        }

        return updSuccess;
    }

    /**
     * 回写费用清单行是否生成应付标识为否
     * 
     * @param entryIds 需要回写的费用清单行ID
     * @param resultInfo 传递返回值
     * @param expsApMsg 应付生成失败，显示的提示信息
     * @return
     */
    private static ReturnResultInfo rollBackHasAp(Set<Long> entryIds, ReturnResultInfo resultInfo, String expsApMsg) {
        try {
            // 存在回写失败，进行重试操作
            int count = 0;
            boolean updSuccess = false;
            while (!updSuccess && count < 3) {// 最多重复3次
                if (count > 0) {
                    Thread.sleep(3000);// 重试的时候线程休眠3秒
                }
                updSuccess = updateHasAp(entryIds, "0");
                count++;
            }
        } catch (InterruptedException e) {
            logger.error("Exps_createAP异常:", e);
            resultInfo.setSuccess(false);
            resultInfo.setMessage(expsApMsg);
        }
        return resultInfo;
    }

    /**
     * 检查是否存在费用清单。不存在返回空费用清单；存在返回该费用清单信息；
     *
     * @param bizBillEntity 业务单据实体编码
     * @param bizBillId 业务单据内码
     * @param fldMap 字段映射
     * @return
     */
    private static Map<String, Object> hasExpense(String bizBillEntity, Long bizBillId, Map<String, String> fldMap) {
        // Keys are canexpense, expenseid and, when maintenance is blocked, message.
        Map<String, Object> hasExpense = new HashMap<String, Object>(2);

        // 先根据业务单据内码查询费用清单
        StringBuilder selExpsPropsBybizBuilder = new StringBuilder("id");
        selExpsPropsBybizBuilder.append(", bizbillid");

        boolean isFind = false; // 是否根据bizbillid查询到数据标识
        // First looks for an expense list owned by this bill. If several rows come back, the id of
        // the last row is kept.
        DataSet expsBybiz = QueryServiceHelper.queryDataSet("expsBillBybiz", "msbd_expensebill",
            selExpsPropsBybizBuilder.toString(),
            new QFilter[] {new QFilter("bizbillid", "=", bizBillId)}, null);
        try {
            if (expsBybiz != null && expsBybiz.hasNext()) {
                while (expsBybiz.hasNext()) {
                    Row row = expsBybiz.next();
                    Long expsId = row.getLong("id");
                    hasExpense.put("canexpense", true);
                    hasExpense.put("expenseid", expsId);
                    isFind = true;
                }
                expsBybiz.close();
            }
        } finally {
            if (expsBybiz != null) {
                expsBybiz.close();
            }
        }
        // A list owned by this bill always wins, so the upstream search below runs only for bills
        // without their own list.
        if (isFind) {
            return hasExpense;
        }

        // 未查询到时，根据上游单查询费用清单
        // 根据ID查询业务单据实体行
        Set<Long> bizMainIds = new HashSet<Long>(2);
        StringBuilder selBizPropsBuilder = new StringBuilder("id");
        selBizPropsBuilder.append(", ").append(fldMap.get("billentry")).append(".id as entryid");
        // Purchase and sales orders have no upstream fields in their mapping (see
        // getExpsModelFields), so those columns are only selected for other entities.
        if (!"pm_purorderbill".equals(bizBillEntity) && !"sm_salorder".equals(bizBillEntity)) {
            selBizPropsBuilder.append(", ").append(fldMap.get("mainbillentity")).append(" as mainbillentity");
            selBizPropsBuilder.append(", ").append(fldMap.get("mainbillid")).append(" as mainbillid");
            selBizPropsBuilder.append(", ").append(fldMap.get("mainbillentryid")).append(" as mainbillentryid ");
        }

        boolean hasMainbill = false;
        DataSet billEntrys = QueryServiceHelper.queryDataSet("expsBizBill", bizBillEntity, selBizPropsBuilder.toString(),
            new QFilter[] {new QFilter("id", "=", bizBillId)}, null);
        try {
            if (billEntrys != null && billEntrys.hasNext()) {
                while (billEntrys.hasNext()) {
                    Row row = billEntrys.next();
                    // Orders act as their own upstream, so their own id is used for the search
                    // across expense rows.
                    if ("pm_purorderbill".equals(bizBillEntity) || "sm_salorder".equals(bizBillEntity)) {
                        // 采购单、销售单本身就是父单，不需要判断是否填写上游单
                        bizMainIds.add(bizBillId);
                    } else {
                        // 只取第一行填写的上游单
                        Long mainId = row.getLong("mainbillid");
                        if (!mainId.equals(0L)) {
                            bizMainIds.add(mainId);
                            hasMainbill = true;
                            break;
                        }
                    }
                }
            }
            if (billEntrys != null) {
                billEntrys.close();
            }
        } finally {
            if (billEntrys != null) {
                billEntrys.close();
            }
        }

        // With no upstream bill there is nothing to collide with, so expenses may be added as new
        // (expenseid null).
        if (bizMainIds == null || bizMainIds.size() == 0) {
            // 不存在上游单
            hasExpense.put("canexpense", true);
            hasExpense.put("expenseid", null);
            return hasExpense;
        } else {
            // 查询上游单对应的费用清单信息
            StringBuilder selExpsPropsBuilder = new StringBuilder("id");
            selExpsPropsBuilder.append(", bizbillid");
            selExpsPropsBuilder.append(", bizbillno");
            selExpsPropsBuilder.append(", bizbillentity");
            selExpsPropsBuilder.append(", rowexpenseentry.mainbillentity as mainbillentity");
            selExpsPropsBuilder.append(", rowexpenseentry.mainbillid as mainbillid");
            selExpsPropsBuilder.append(", rowexpenseentry.mainbillentryid as mainbillentryid");
            selExpsPropsBuilder.append(", rowexpenseentry.r_bizentryid as bizbillentryid");
            DataSet expenses = QueryServiceHelper.queryDataSet("expsBill", "msbd_expensebill",
                selExpsPropsBuilder.toString(),
                new QFilter[] {new QFilter("rowexpenseentry.mainbillid", "in", bizMainIds)}, null);
            try {
                // 存在与单据不同的费用清单，无法维护费用
                if (expenses != null && expenses.hasNext()) {
                    boolean hasExpsSameEntity = false;
                    Long expsId = 0L;
                    String bizBill = "";
                    String bizBillNo = "";
                    while (expenses.hasNext()) {
                        Row row = expenses.next();
                        // 相同业务单据且不为当前业务单据的费用清单
                        if (bizBillEntity.equals(row.getString("bizbillentity"))
                            && !bizBillId.equals(row.getLong("bizbillid"))) {
                            hasExpsSameEntity = true;
                        }
                        // 非相同业务单据的费用清单，提示信息须显示相对应业务单据的名称
                        if (!bizBillEntity.equals(row.getString("bizbillentity"))) {
                            bizBill = row.getString("bizbillentity");
                            bizBillNo = row.getString("bizbillno");
                        }
                    }
                    // 不存在相同业务单据的费用清单
                    if (!hasExpsSameEntity) {
                        hasExpense.put("canexpense", false);
                        hasExpense.put("expenseid", expsId);

                        String bizBillAlia = ExpenseBillHelper.getEntityAlias(bizBill);
                        String msg = ResManager.loadKDString("%1$s（编号：%2$s）已维护费用，当前单据不允许再维护费用。",
                            "ExpenseService_16", "mpscmm-msbd-expense", bizBillAlia, bizBillNo);
                        hasExpense.put("message", msg);

                    }
                    // 存在相同业务单据的费用清单且费用ID不为空
                    else if (hasExpsSameEntity && !expsId.equals(0L)) {
                        hasExpense.put("canexpense", true);
                        hasExpense.put("expenseid", expsId);
                    }
                    // 存在相同业务单据的费用清单且费用ID为空
                    else if (hasExpsSameEntity && expsId.equals(0L)) {
                        hasExpense.put("canexpense", true);
                        hasExpense.put("expenseid", expsId);
                    }

                    expenses.close();
                } else {
                    // 不存在费用清单
                    hasExpense.put("canexpense", true);
                    hasExpense.put("expenseid", null);
                }
            } finally {
                if (expenses != null) {
                    expenses.close();
                }
            }
        }

        return hasExpense;
    }

    /**
     * 价格模型字段映射检查
     *
     * @param bizBillEntity
     * @return 返回各业务实体与费用实体物理字段的映射字段集合
     */
    public static Map<String, Object> checkModelMap(String bizBillEntity) {
        Map<String, Object> resultMap = new HashMap<String, Object>(2);
        // The alias is only used inside the localized error messages.
        String bizEntityAlias = ExpenseBillHelper.getEntityAlias(bizBillEntity);
        String msg = "";

        // 通用映射
        DynamicObject fldMapObj = FieldMapHelper.getFieldMapObj(bizBillEntity, "msbd_pricetax_expenses");
        if (CommonUtils.isNull(fldMapObj)) {
            msg = ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的有效映射不存在或不唯一，请检查。", "ExpenseService_12",
                "mpscmm-msbd-expense", bizEntityAlias);
            resultMap.put("errormsg", msg);
            return resultMap;
        }
        // 取业务单据与价格模型的映射字段
        Map<String, String> fieldMap = new HashMap<String, String>(2);
        DynamicObjectCollection rows = fldMapObj.getDynamicObjectCollection("colsmap");
        // Only rows with a non-blank source column and selectvalue "0" are used. Each such row
        // maps a price-model field (targetobjcol) to the bill field (sourcebillcol).
        for (DynamicObject row : rows) {
            String val = row.getString("sourcebillcol");
            if (!kd.bos.dataentity.utils.StringUtils.isBlank(val) && "0".equals(row.getString("selectvalue"))) {
                fieldMap.put(row.getString("targetobjcol"), val);
            }
        }
        // 检查价格模型字段是否都已映射
        msg += checkFieldMap(fieldMap, bizBillEntity);

        // The result holds either fieldmap or errormsg, never both; callers test errormsg first.
        // Example: missing qty and unit give one message listing both names.
        if (StringUtils.isEmpty(msg)) {
            resultMap.put("fieldmap", fieldMap);
        } else {
            msg = ResManager.loadKDString("“通用映射配置”中来源单据“%1$s”和目标业务实体“价格模型”的字段“%2$s”未映射，请维护。", "ExpenseService_9",
                "mpscmm-msbd-expense", bizEntityAlias, msg);
            resultMap.put("errormsg", msg);
        }

        return resultMap;
    }

    /*
     * 检查费用相关物理字段是否存在 @param fieldMap 通用映射字段 @param bizBillEntity 业务单据实体标识 @return
     */
    private static String checkFieldMap(Map<String, String> fieldMap, String bizBillEntity) {
        StringBuilder msg = new StringBuilder();

        // Required keys depend on the entity: 10 for purchase and sales orders, 15 for every other
        // entity.
        Set<String> expsModelProps = getExpsModelFields(bizBillEntity);

        // 找出未映射的价格模型字段
        Set<String> notExistSet = new HashSet<String>(8);
        for (String prop : expsModelProps) {
            if (!fieldMap.containsKey(prop)) {
                notExistSet.add(prop);
            }
        }
        if (notExistSet != null && notExistSet.size() != 0) {
            // 未映射的字段名称
            Map<String, String> notExistNameMap = getPropertyAlias(notExistSet);

            if (notExistNameMap != null && notExistNameMap.size() != 0) {
                for (Map.Entry<String, String> name : notExistNameMap.entrySet()) {
                    // Comma-joins the display names in map iteration order, with no leading comma.
                    if (StringUtils.isEmpty(msg.toString())) {
                        msg.append(name.getValue().toString());
                    } else {
                        msg.append(",").append(name.getValue().toString());
                    }
                }
                return msg.toString();
            }

        }

        return msg.toString();
    }

    // 费用清单部分字段值来源于价格模型映射
    private static Set<String> getExpsModelFields(String bizBillEntity) {
        // These keys must all appear in the mapping before any expense list can be read from or
        // recalculated against the business bill.
        Set<String> expsModelFields = new HashSet<String>(8);

        // 运营组织
        expsModelFields.add("bizorg");
        // 物料编码
        expsModelFields.add("material");
        // 币种
        expsModelFields.add("currency");
        // 单位
        expsModelFields.add("unit");
        // 数量
        expsModelFields.add("qty");
        // 业务单据编号
        expsModelFields.add("bizbillno");
        // 含税金额
        expsModelFields.add("amountandtax");
        // 结算组织
        expsModelFields.add("settleorg");
        // 单据状态
        expsModelFields.add("billstatus");
        // 单据分录
        expsModelFields.add("billentry");
        // 销售单和采购单不取上游单
        if (!"pm_purorderbill".equals(bizBillEntity) && !"sm_salorder".equals(bizBillEntity)) {
            // 上游单据实体标识
            expsModelFields.add("mainbillentity");
            // 上游单据内码
            expsModelFields.add("mainbillid");
            // 上游单据编号
            expsModelFields.add("mainbillnumber");
            // 上游单据分录标识
            expsModelFields.add("mainbillentryid");
            // 上游单据分录行号
            expsModelFields.add("mainbillentryseq");
        }

        return expsModelFields;
    }

    /*
     * 获取未映射字段名称 @param props @return
     */
    private static Map<String, String> getPropertyAlias(Set<String> props) {
        // 未维护字段名称
        if (props == null || props.size() == 0) {
            // Returns null rather than an empty map, and checkFieldMap guards against that.
            return null;
        }

        // Reads the field metadata of the price-model entity, so the names come from its
        // configured display names in the current locale.
        MainEntityType priceModelEntityDataType =
            (MainEntityType)MetadataServiceHelper.getDataEntityType("msbd_pricetax_expenses");
        Map<String, IDataEntityProperty> fieldsMap = priceModelEntityDataType.getFields();
        Map<String, String> propsName = new HashMap<String, String>(8);
        for (Map.Entry<String, IDataEntityProperty> entry : fieldsMap.entrySet()) {
            IDataEntityProperty field = entry.getValue();
            if (props.contains(entry.getKey())) {
                propsName.put(entry.getKey(), field.getDisplayName().getLocaleValue());
            }
        }

        return propsName;
    }

    // 原样返回费用清单实体
    private static List<DynamicObject> delRowExpsByEntryIds(List<DynamicObject> expenseBillColl,
        Map<Long, Set<Long>> delBillEntryMap) {
        return expenseBillColl;
    }

    // 原样返回结果集合
    private static Set<Long> getIdSet(Set<Long> srcSet, Set<Long> rsltSet) {

        return rsltSet;
    }

    /**
     * 费用符合性校验
     *
     * @param expenseBillColl 经过策略计算的费用清单单据
     * @return 操作日志实体集合
     */
    public static List<OperateErrorInfo> doCheck(List<DynamicObject> expenseBillColl) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();

        if (CommonUtils.isNull(expenseBillColl)) {
            return errorInfos;
        }

        // 金额范围
        BigDecimal maxValue = new BigDecimal("9999999999999");
        BigDecimal minValue = new BigDecimal("-9999999999999");

        for (DynamicObject expsBill : expenseBillColl) {
            DynamicObjectCollection billExpsEtrys = expsBill.getDynamicObjectCollection("billexpenseentry");
            DynamicObjectCollection rowExpsEtrys = expsBill.getDynamicObjectCollection("rowexpenseentry");

            // Collects every problem of one expense list into a single message, so each list
            // produces at most one error.
            StringBuilder message = new StringBuilder();

            // “整单费用页签”：校验每个计费基价、计费基数、费用金额的合法性；
            if (billExpsEtrys != null && billExpsEtrys.size() > 0) {
                for (int i = 0; i < billExpsEtrys.size(); i++) {

                    // 判断计费基价
                    BigDecimal priceval = billExpsEtrys.get(i).getBigDecimal("priceval");
                    String priceval_msg = "";
                    if ((maxValue.compareTo(priceval) < 0) || (minValue.compareTo(priceval) > 0)) {
                        // Row numbers in messages are 1-based (i + 1) so they match what the user
                        // sees on the whole-bill tab.
                        priceval_msg = ResManager.loadKDString(
                            "费用清单的整单费用页签的第%1$s行的计费基价超出数值范围[-9999999999999,9999999999999]，请通过“维护费用”功能查看。\n",
                            "ExpenseService_0", "mpscmm-msbd-expense", (i + 1));
                    }

                    // 判断计费基数
                    BigDecimal caltypeval = billExpsEtrys.get(i).getBigDecimal("caltypeval");
                    String caltypeval_msg = "";
                    if ((maxValue.compareTo(caltypeval) < 0) || (BigDecimal.ZERO.compareTo(caltypeval) > 0)) {
                        caltypeval_msg = ResManager.loadKDString(
                            "费用清单的整单费用页签的第%1$s行的计费基数超出数值范围[0,9999999999999]，请通过“维护费用”功能查看。\n", "ExpenseService_1",
                            "mpscmm-msbd-expense", (i + 1));
                    }

                    // 判断费用金额
                    BigDecimal amount = billExpsEtrys.get(i).getBigDecimal("amount");
                    String amount_msg = "";
                    // A zero amount is within range, so at most one of the two amount messages can
                    // be set for a row.
                    if (amount.compareTo(BigDecimal.ZERO) == 0) {
                        amount_msg = ResManager.loadKDString(
                            "费用清单的整单费用页签的第%1$s行的费用金额不能为空，请通过“维护费用”功能查看。\n", "ExpenseService_2",
                            "mpscmm-msbd-expense", (i + 1));
                    }
                    if ((maxValue.compareTo(amount) < 0) || (minValue.compareTo(amount) > 0)) {
                        amount_msg = ResManager.loadKDString(
                            "费用清单的整单费用页签的第%1$s行的费用金额超出数值范围[-9999999999999,9999999999999]，请通过“维护费用”功能查看。\n",
                            "ExpenseService_3", "mpscmm-msbd-expense", (i + 1));
                    }
                    message.append(priceval_msg).append(caltypeval_msg).append(amount_msg);
                }
            }

            // Each row on the row-expense tab is checked the same way as the whole-bill rows, plus
            // a required expense item.
            if (rowExpsEtrys != null && rowExpsEtrys.size() > 0) {

                for (int j = 0; j < rowExpsEtrys.size(); j++) {
                    // 判断计费基价r_priceval
                    BigDecimal r_priceval = rowExpsEtrys.get(j).getBigDecimal("r_priceval");
                    String r_priceval_msg = "";
                    if ((maxValue.compareTo(r_priceval) < 0) || (minValue.compareTo(r_priceval) > 0)) {
                        r_priceval_msg = ResManager.loadKDString(
                            "费用清单的行费用页签的第%1$s行的计费基价超出数值范围[-9999999999999,9999999999999]，请通过“维护费用”功能查看。\n",
                            "ExpenseService_4", "mpscmm-msbd-expense", (j + 1));
                    }

                    // 判断计费基数r_caltypeval
                    BigDecimal r_caltypeval = rowExpsEtrys.get(j).getBigDecimal("r_caltypeval");
                    String r_caltypeval_msg = "";
                    if ((maxValue.compareTo(r_caltypeval) < 0) || (BigDecimal.ZERO.compareTo(r_caltypeval) > 0)) {
                        r_caltypeval_msg = ResManager.loadKDString(
                            "费用清单的行费用页签的第%1$s行的计费基数超出数值范围[0,9999999999999]，请通过“维护费用”功能查看。\n",
                            "ExpenseService_5", "mpscmm-msbd-expense", (j + 1));
                    }

                    // 判断费用金额r_amount
                    BigDecimal r_amount = rowExpsEtrys.get(j).getBigDecimal("r_amount");
                    String r_amount_msg = "";
                    if (r_amount.compareTo(BigDecimal.ZERO) == 0) {
                        r_amount_msg = ResManager.loadKDString(
                            "费用清单的行费用页签的第%1$s行的费用金额不能为空，请通过“维护费用”功能查看。\n", "ExpenseService_6",
                            "mpscmm-msbd-expense", (j + 1));
                    }
                    if ((maxValue.compareTo(r_amount) < 0) || (minValue.compareTo(r_amount) > 0)) {
                        r_amount_msg = ResManager.loadKDString(
                            "费用清单的行费用页签的第%1$s行的费用金额超出数值范围[-9999999999999,9999999999999]，请通过“维护费用”功能查看。\n",
                            "ExpenseService_7", "mpscmm-msbd-expense", (j + 1));
                    }

                    // 判断r_expsitm
                    DynamicObject r_expsItem = rowExpsEtrys.get(j).getDynamicObject("r_expsitm");
                    String r_expsitem_msg = "";
                    // An expense item that is missing or has id 0 both count as empty.
                    if (r_expsItem == null || r_expsItem.getLong("id") == 0L) {
                        r_expsitem_msg = ResManager.loadKDString(
                            "费用清单的行费用页签的第%1$s行的费用项目不能为空，请通过“维护费用”功能查看。\n", "ExpenseService_11",
                            "mpscmm-msbd-expense", (j + 1));
                    }
                    message.append(r_priceval_msg).append(r_caltypeval_msg).append(r_amount_msg)
                        .append(r_expsitem_msg);
                }
            }

            // 存在“整单费用页签”数据时，“行费用页签”按费用类型和币种分类汇总后，值应该和“整单费用页签”值一致；
            if (billExpsEtrys != null && billExpsEtrys.size() > 0) {
                // Row expenses are summed by the key "price type id&currency id", and each value
                // map carries the summed amount.
                Map<String, Map<String, Object>> rowExpMap = new HashMap<String, Map<String, Object>>(8);
                // 按照行费用分组：key:费用类型&币别 value：金额合计
                rowExpMap = ExpenseBillHelper.rowExpsSumByAll(rowExpsEtrys);
                for (int k = 0; k < billExpsEtrys.size(); k++) {
                    DynamicObject priceTypeObj = (DynamicObject)((DynamicObject)billExpsEtrys.get(k))
                        .getDynamicObject("pricetype");
                    // 费用类型为空跳过当前行，不作汇总对比
                    if (priceTypeObj == null) {
                        continue;
                    }
                    DynamicObject currencyObj =
                        (DynamicObject)((DynamicObject)billExpsEtrys.get(k)).getDynamicObject("currency");
                    // 币别为空跳过当前行，不作汇总对比
                    if (currencyObj == null) {
                        continue;
                    }
                    String priceType = (String)priceTypeObj.getPkValue().toString();
                    String currency = (String)currencyObj.getPkValue().toString();
                    // Example: price type id 5 and currency id 1 give the key "5&1", which must
                    // match the key built by rowExpsSumByAll.
                    String billExpMapKey = priceType + "&" + currency;
                    BigDecimal amount = (BigDecimal)((DynamicObject)billExpsEtrys.get(k)).getBigDecimal("amount");

                    String msg = "";
                    // 行费用汇总金额作为金额对比依据
                    if (rowExpMap.get(billExpMapKey) != null) {
                        BigDecimal r_amount = (BigDecimal)((Map<String, Object>)rowExpMap.get(billExpMapKey))
                            .get("amount");

                        // compareTo ignores scale, so 10.00 and 10 count as equal. Only a real
                        // difference in value raises the mismatch message.
                        if (amount != null && amount.compareTo(r_amount) != 0) {
                            String priceTypeName = (String)priceTypeObj.getLocaleString("name").toString();
                            msg = ResManager.loadKDString(
                                "费用清单的整单费用页签的第%1$s行的费用金额（%2$s），与行费用页签相同费用类型和币种的费用金额之和（%3$s）不相等，请通过“维护费用”功能查看。",
                                "ExpenseService_8", "mpscmm-msbd-expense", priceTypeName, amount, r_amount);
                        }
                    }
                    message.append(msg);
                }
            }

            // The error carries the expense list's bizbillid, so check can map it back to the
            // business bill it removes from recalculation.
            if (!StringUtils.isEmpty(message.toString())) {
                Long srcBillId = expsBill.getLong("bizbillid");
                errorInfos.add(addErrorMessage(srcBillId, message.toString()));
            }
        }

        return errorInfos;
    }

    /**
     * 返回错误的校验信息
     *
     * @param Id 当前记录的id
     * @param msg 校验失败信息提示
     * @return 校验返回信息
     */
    private static OperateErrorInfo addErrorMessage(Long Id, String msg) {
        // The error has an empty code and the Error level, with the id set both in the constructor
        // and as pk value; check reads it through getPkValue.
        OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, Id);
        errorInfo.setMessage(msg);
        errorInfo.setPkValue(Id);
        return errorInfo;
    }

    /**
     * 同步费用清单状态
     *
     * @param bizBillEntity
     * @param bizBillIds
     * @param statusField 需要同步的状态字段
     * @param opKey 操作标识
     */
    public static void synExpsStatus(String bizBillEntity, Set<Long> bizBillIds, String statusField, String opKey) {
        // Loads only the status, modifier and audit fields that this method changes. No matching
        // expense list means nothing is saved.
        DynamicObject[] expenseBillColl = BusinessDataServiceHelper.load("msbd_expensebill",
            "id, bizbillid, billstatus, bizstatus, modifier, modifytime, auditor, auditdate",
            new QFilter[] {new QFilter("bizbillid", "in", bizBillIds)});
        if (expenseBillColl != null && expenseBillColl.length > 0) {
            long currentUserId = RequestContext.get().getCurrUserId();
            String status = "";

            // 同步业务状态
            if ("bizstatus".equals(statusField)) {
                status = "B";
            } else {
                // 提交操作
                if ("submit".equals(opKey)) {
                    status = "B";
                }

                if ("unsubmit".equals(opKey)) {
                    status = "A";
                }

                if ("audit".equals(opKey)) {
                    status = "C";
                }

                if ("unaudit".equals(opKey)) {
                    status = "A";
                }
            }

            // Any other opKey leaves status empty, so nothing is changed or saved.
            if (!StringUtils.isEmpty(status)) {
                for (int i = 0; i < expenseBillColl.length; i++) {
                    expenseBillColl[i].set(statusField, status);

                    // Audit stamps the auditor and audit date.
                    if ("billstatus".equals(statusField) && "C".equals(status)) {
                        expenseBillColl[i].set("auditor", currentUserId);
                        expenseBillColl[i].set("auditdate", new Date());
                    }
                    // Going back to A or B clears the audit stamp and records the modifier
                    // instead, so an unaudited list carries no stale auditor.
                    if ("billstatus".equals(statusField) && ("A".equals(status) || "B".equals(status))) {
                        expenseBillColl[i].set("modifier", currentUserId);
                        expenseBillColl[i].set("modifytime", new Date());
                        expenseBillColl[i].set("auditor", 0L);
                        expenseBillColl[i].set("auditdate", null);
                    }
                }

                SaveServiceHelper.update(expenseBillColl);
            }
        }
    }

    /**
     * 单据提交：同步费用清单状态，并重新计算费用。
     *
     * @param bizBillEntity
     * @param bizBillIds
     * @param synStatusIdStr 经过判断不进行业务重算需要同步状态的费用单集合字符串
     * @param needReCalIdStr 需要检查、重算的费用单集合字符串
     * @return
     */
    public static List<OperateErrorInfo> submitForExpsBill(String bizBillEntity, Set<Long> bizBillIds,
        String synStatusIdStr, String needReCalIdStr) {
        // Errors only come from the synchronous recalculation path. Status syncs and the
        // asynchronous path add none.
        List<OperateErrorInfo> errorInfos = new ArrayList<>();

        // 单据提交状态同步
        if (!StringUtils.isEmpty(synStatusIdStr)) {
            // 反序列化得到需要同步状态的费用单集合
            long beginSynStatustime = System.currentTimeMillis();

            // The string is the serialized synStatusBillIds set produced by check. retainAll drops
            // any id not in this operation's bills before syncing to submitted.
            Set<Long> synStatusIds = SerializationUtils.fromJsonString(synStatusIdStr, Set.class);
            // 取与本次操作单据的交集
            synStatusIds.retainAll(bizBillIds);
            ExpenseService.synExpsStatus(bizBillEntity, synStatusIds, "billstatus", "submit");

            long endSynStatustime = System.currentTimeMillis();
            logger.info("Exps----synStatus----End: " + (endSynStatustime - beginSynStatustime) + " ms");
        }

        // 重算费用清单
        if (!StringUtils.isEmpty(needReCalIdStr)) {
            long beginSubmitReCaltime = System.currentTimeMillis();

            // 反序列化得到需要重算的费用单集合
            Set<Long> needReCalIds = SerializationUtils.fromJsonString(needReCalIdStr, Set.class);
            // 取与本次操作单据的交集
            needReCalIds.retainAll(bizBillIds);
            if (CommonUtils.isNull(needReCalIds)) {
                return errorInfos;
            }
            // A parameter chooses the path: asynchronous marks bizstatus B and raises an event,
            // synchronous recalculates and saves at once through reCalExpenseForSubmit.
            boolean reCalAsyn = ExpenseBillHelper.getReCalAsyn();
            if (reCalAsyn) {
                // 更新费用清单业务状态，并发送异步重算消息
                ExpenseService.synExpsStatus(bizBillEntity, needReCalIds, "bizstatus", "submit");
                ExpenseService.sendEventMsg(bizBillEntity, needReCalIds);
            } else {
                errorInfos = ExpenseService.reCalExpenseForSubmit(bizBillEntity, needReCalIds);
            }

            long endSubmitReCaltime = System.currentTimeMillis();
            logger.info("Exps----SubmitReCal----End: " + (endSubmitReCaltime - beginSubmitReCaltime) + " ms");

        }
        return errorInfos;
    }

    /**
     * 异步消息事件
     *
     * @param bizBillEntity
     * @param needReCalIds
     */
    private static void sendEventMsg(String bizBillEntity, Set<Long> needReCalIds) {
        // The payload is a one-element JSON list holding the entity and the ids as a nested JSON
        // string. Example: ids {2,3} give bizbillids "[2,3]".
        Map<String, Object> param = new HashMap<String, Object>(2);
        param.put("bizentity", bizBillEntity);
        param.put("bizbillids", SerializationUtils.toJsonString(needReCalIds));

        // Fires the ExpenseBillReCalEvent subscription; the recalculation itself happens in
        // whatever subscriber handles that event.
        EventServiceHelper.triggerEventSubscribe("ExpenseBillReCalEvent", SerializationUtils.toJsonString(Collections.singletonList(param)));
    }
}
