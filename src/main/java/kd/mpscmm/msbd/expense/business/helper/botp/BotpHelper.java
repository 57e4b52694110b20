/*
 * Pushes selected source-bill entries to a target bill through a BOTP conversion rule, then
 * optionally saves, submits and audits the generated bills, and packs the outcome into a
 * ReturnResultInfo. botpGenerateTargetBill builds PushArgs from the entry-to-bill map and runs the
 * push. It collects the source entries whose row report is not a full success and loads the target
 * objects. It then walks save, submit and audit in that order, each step acting only on the
 * primary keys the previous step reported as successful. buildErrorInfoMessage joins a failed
 * operation's error messages for the error log.
 */
package kd.mpscmm.msbd.expense.business.helper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *
 * 类描述 ：BOTP下推解析工具类
 */
public class BotpHelper {

    private static final Log log = LogFactory.getLog(BotpHelper.class);

    /**
     * BOTP下推目标单据并按状态保存、提交、审核
     *
     * @param sourceIdMap       源单ID，  key为分录内码, value为单据内码
     * @param ruleId            BOTP关联规则Id
     * @param sourceEntity      源单单据标示
     * @param sourceEntryEntity 源单分录实体标示
     * @param targetEntity      目标单单据标示
     * @param status            目标单处理状态：save、submit、audit，其他值只下推不保存
     * @param param             自定义下推参数
     * @param ignoreFail        true：忽略保存、提交、审核失败，如果目标单据生成成功，则返回单据Id，目标单生成失败，则返回异常信息；
     *                          false：只有保存、提交、审核都成功时返回单据Id，否则返回异常信息
     * @return 下推成功返回单据列表；下推失败返回异常信息
     */
    public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> sourceIdMap,
                                                          String ruleId, String sourceEntity, String sourceEntryEntity,
                                                          String targetEntity, String targetEntryEntity, String status,
                                                          Map<String, String> param, boolean ignoreFail) {
        ReturnResultInfo returnResultInfo = new ReturnResultInfo();
        // A null or empty map returns before any push is attempted, with success false and the
        // message left at its default empty string.
        if (sourceIdMap == null || sourceIdMap.size() <= 0) {
            returnResultInfo.setSuccess(false);
            return returnResultInfo; // 下推源单据为空，跳过
        }

        // 构建下推源单数据包
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity); // 构建下推源单标识
        pushArgs.setTargetEntityNumber(targetEntity); // 构建下推目标单标识
        pushArgs.setBuildConvReport(true); // 生成下推报告

        if (param != null) { // 添加自定义参数
            for (Map.Entry<String, String> m : param.entrySet()) {
                pushArgs.addCustomParam(m.getKey(), m.getValue());
            }
        }
        pushArgs.setRuleId(ruleId); // 设置下推用关联规则

        // 构建下推源单数据包中每个源分录的数据
        List<ListSelectedRow> sourceEntryRows = new ArrayList<ListSelectedRow>(sourceIdMap.size());
        // Each map entry becomes one selected row, with the key as the entry pk and the value as
        // the bill pk. For example, {101→1, 102→1} gives two rows that both point at bill 1, and
        // the map keys keep every entry pk unique.
        for (Map.Entry<Long, Long> m : sourceIdMap.entrySet()) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(m.getValue());
            row.setEntryPrimaryKeyValue(m.getKey());
            row.setEntryEntityKey(sourceEntryEntity);
            sourceEntryRows.add(row);
        }
        pushArgs.setSelectedRows(sourceEntryRows);

        // 执行调用单据转换服务-下推服务
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // 获取目标实体类型，用于反序列化目标数据包
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntity);
        // 定义一个存放基础资料的引用数据
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dataType) {
                // 加载目标单引用数据
                BusinessDataServiceHelper.loadRefence(dataEntitys, dataType);
            }
        };
        // 获取推送分录失败的分录Id集合
        Set<Long> failEntryIds = new HashSet<>(4);
        // Only rows in the push report that did not fully succeed are taken as failed source entries.
        List<SourceBillReport> srcBillReports = result.getBillReports();
        if (srcBillReports != null && srcBillReports.size() > 0) {
            for (SourceBillReport srcBillRpt : srcBillReports) {
                List<SourceRowReport> srcRowReports = srcBillRpt.getLinkEntityRowReports();
                if (srcRowReports != null && srcRowReports.size() > 0) {
                    for (SourceRowReport srcRowRpt : srcRowReports) {
                        if (srcRowRpt.isFullSuccess()) {
                            continue;
                        }
                        Long failEntryId = (Long) srcRowRpt.getEntryId();
                        failEntryIds.add(failEntryId);
                    }
                }
            }
        }
        // The failed-entry set is attached before the push result is checked, so it is returned
        // even when the push as a whole fails. When no row failed, the field stays null rather
        // than an empty set.
        if (failEntryIds != null && failEntryIds.size() > 0) {
            returnResultInfo.setFailSrcEntryIdSet(failEntryIds);
        }

        // 反序列化目标单数据
        List<DynamicObject> targetBills = null;
        // On a failed push no target objects are loaded and nothing is saved; the caller gets
        // success false and the push message.
        if (!result.isSuccess()) {
            //下推失败, 构造错误信息包返回
            log.info("源单单据(" + sourceEntity + ")下推目标单据(" + targetEntity + ")失败：" + result.getMessage());
            returnResultInfo.setSuccess(false);
            returnResultInfo.setMessage(result.getMessage());
            return returnResultInfo;
        } else {
            targetBills = result.loadTargetDataObjects(refDataProvider, mainType);
            log.info("源单单据(" + sourceEntity + ")下推目标单据(" + targetEntity + ")成功");
            // A null or empty list of target bills skips every later step and ends at the final
            // false return.
            if (targetBills != null && targetBills.size() > 0) {
                // 保存目标单据，进行后续处理
                if (!"save".equals(status) && !"submit".equals(status) && !"audit".equals(status)) { // 不保存、不提交、不审核的情况下，返回目标单据
                    log.info("目标单据(" + targetEntity + ")下推成功：" + targetBills);
                    returnResultInfo.setSuccess(true);
                    returnResultInfo.setSuccessList((List) targetBills);
                    return returnResultInfo;
                }

                // The same option object is passed to save, submit and audit, so a variable set
                // here applies to all three operations.
                OperateOption option = OperateOption.create();
                option.setVariableValue("isStrict", String.valueOf(false));
                option.setVariableValue("ishasright", String.valueOf(true));
                // 工作流标记
                option.setVariableValue("WF", String.valueOf(false));

                OperationResult saveResult = SaveServiceHelper
                        .saveOperate(targetEntity, targetBills.toArray(new DynamicObject[0]), option);

                // A step goes on only when at least one pk succeeded and either ignoreFail is true
                // or the whole operation succeeded. For example, with 5 bills of which 3 saved,
                // ignoreFail true continues with those 3, while false takes the error branch. A
                // null result matches neither branch and reaches the final false return.
                if (saveResult != null && saveResult.getSuccessPkIds().size() > 0
                        && (ignoreFail || saveResult.isSuccess())) {
                    // 保存成功单据列表
                    List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
                    // Both submit and audit start from a save, so status "audit" runs save, then
                    // submit, then audit.
                    if ("submit".equals(status) || "audit".equals(status)) {
                        // 提交流程
                        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntity,
                                saveSuccessPkIds.toArray(new Object[0]), option);
                        if (submitResult != null && submitResult.getSuccessPkIds().size() > 0
                                && (ignoreFail || submitResult.isSuccess())) {
                            // 提交成功单据列表
                            List<Object> submitSuccessPkIds = submitResult.getSuccessPkIds();
                            // 审核流程
                            if ("audit".equals(status)) {
                                // Audit receives only the pks that submit reported as successful.
                                OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                                        targetEntity, submitSuccessPkIds.toArray(new Object[0]), option);
                                if (auditResult != null && auditResult.getSuccessPkIds().size() > 0
                                        && (ignoreFail || auditResult.isSuccess())) {
                                    // 操作成功信息包返回
                                    log.info("目标单据(" + targetEntity + ")审核成功：" + auditResult.getSuccessPkIds());
                                    returnResultInfo.setSuccess(true);
                                    returnResultInfo.setSuccessList(auditResult.getSuccessPkIds());
                                    return returnResultInfo;
                                } else if (auditResult != null) {
                                    // The concatenated error text is only logged; the caller
                                    // receives the operation's own getMessage() instead. The
                                    // submit and save branches below follow the same pattern.
                                    String msg = buildErrorInfoMessage(auditResult);
                                    // 操作异常误信息包返回
                                    log.error("目标单据(" + targetEntity + ")审核异常：" + msg);
                                    returnResultInfo.setSuccess(false);
                                    returnResultInfo.setMessage(auditResult.getMessage());
                                    return returnResultInfo;
                                }
                            } else {
                                // 操作成功信息包返回
                                log.info("目标单据(" + targetEntity + ")提交成功：" + submitSuccessPkIds);
                                returnResultInfo.setSuccess(true);
                                returnResultInfo.setSuccessList(submitSuccessPkIds);
                                return returnResultInfo;
                            }
                        } else if (submitResult != null) {
                            String msg = buildErrorInfoMessage(submitResult);
                            // 操作异常误信息包返回
                            log.error("目标单据(" + targetEntity + ")提交异常：" + msg);
                            returnResultInfo.setSuccess(false);
                            returnResultInfo.setMessage(submitResult.getMessage());
                            return returnResultInfo;
                        }
                    } else {
                        // 操作成功信息包返回
                        log.info("目标单据(" + targetEntity + ")保存成功：" + saveSuccessPkIds);
                        returnResultInfo.setSuccess(true);
                        returnResultInfo.setSuccessList(saveSuccessPkIds);
                        return returnResultInfo;
                    }
                } else if (saveResult != null) {
                    String msg = buildErrorInfoMessage(saveResult);
                    // 操作异常误信息包返回
                    log.error("目标单据(" + targetEntity + ")保存异常：" + msg);
                    returnResultInfo.setSuccess(false);
                    returnResultInfo.setMessage(saveResult.getMessage());
                    return returnResultInfo;
                }
            }
        }
        // Reached when the push yields no target bills, or when a save, submit or audit call
        // returns null. The result is success false with the message still at its empty default.
        returnResultInfo.setSuccess(false);
        return returnResultInfo;
    }

    /**
     * 构建保存、提交或审核失败时错误信息
     */
    private static String buildErrorInfoMessage(OperationResult opResult) {
        // Messages are appended with no separator, and a null error list yields an empty string.
        List<OperateErrorInfo> allErrorInfos = opResult.getAllErrorInfo();
        StringBuilder sb = new StringBuilder();
        if (allErrorInfos != null) {
            for (OperateErrorInfo errorInfo : allErrorInfos) {
                String message = errorInfo.getMessage();
                sb.append(message);
            }
        }
        return sb.toString();
    }

}
