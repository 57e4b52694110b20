/*
 * Enforces one enabled change model per source bill and change type, or per batchxbill for the
 * batch-change type. It checks both among the entities in the current batch and against stored
 * plat_changemodel records. Each key is the referenced bill's pk concatenated with the change type
 * string. The first entity with a key queries the database, and later entities with the same key
 * in the batch are rejected without a query. During save, models whose enable flag is false are
 * skipped.
 */
package kd.mpscmm.msbd.changemodel.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;

/**
 * @类名称 ChangeModelUniqueValidator
 **/
public class ChangeModelUniqueValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The two sets span the whole batch, unlike per-entity checks. Keeping batch-change keys
        // separate from source-bill keys stops the two kinds of model from colliding.
        Set<String> dupKeys = new HashSet<>();
        Set<String> batDupKeys = new HashSet<>();
        for (ExtendedDataEntity extend : this.dataEntities) {
            // The condition below skips only disabled models during the save operation. On any
            // other operation key, disabled models are still checked.
            DynamicObject bill = extend.getDataEntity();
            // 保存时失效的方案不校验
            if (!"save".equals(getOperateKey())
                    || !Boolean.FALSE.equals(bill.getBoolean("enable"))) {
                // 单据变更单唯一校验
                String changeType = bill.getString("changetype");
                if (BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) {
                    DynamicObject batXBill = bill.getDynamicObject("batchxbill");
                    if (batXBill != null) {
                        String billName = batXBill.getString("name");
                        // For a batchxbill pk P and change type T, the key is the string P
                        // followed by T.
                        String batDupKey = batXBill.getPkValue() + changeType;
                        // A second entity in the same batch with this key is rejected here without
                        // touching the database.
                        if (batDupKeys.contains(batDupKey)) {
                            String errorMsg = String.format(
                                    ResManager.loadKDString("“%1$s”已存在可用的批量变更方案，请修改。",
                                            "ChangeModelUniqueValidator_1", "mpscmm-msbd-changemodel", new Object[] {}),
                                    billName);
                            this.addErrorMessage(extend, errorMsg);
                        } else {
                            // The key is recorded before the query, so later duplicates in the
                            // batch are caught even if this entity itself passes.
                            batDupKeys.add(batDupKey);
                            QFilter q1 = new QFilter("changetype", "=", changeType);
                            QFilter q2 = new QFilter("batchxbill", "=", batXBill.getPkValue());
                            // Only stored models whose enable value is "1" count as conflicts.
                            QFilter q3 = new QFilter("enable", "=", "1");
                            // Excluding the model's own id keeps a re-saved enabled model from
                            // conflicting with its own stored row.
                            QFilter q4 = new QFilter("id", "!=", bill.getPkValue());
                            // All four filters must hold together for a stored row to count as an
                            // existing conflict.
                            Boolean isExists = QueryServiceHelper.exists("plat_changemodel", new QFilter[] {q1, q2, q3, q4});
                            if (isExists) {
                                String errorMsg = String.format(
                                        ResManager.loadKDString("“%1$s”已存在可用的批量变更方案，请修改。", "ChangeModelUniqueValidator_1", "mpscmm-msbd-changemodel", new Object[] {}),
                                        billName);
                                this.addErrorMessage(extend, errorMsg);
                            }
                        }
                    }
                }else{
                    // Non-batch change types are keyed by the source bill instead of batchxbill.
                    // With no source bill selected, no uniqueness check runs.
                    DynamicObject srcBill = bill.getDynamicObject("srcbill");
                    if(srcBill != null){
                        String billName = srcBill.getString("name");
                        String dupKey = srcBill.getPkValue()+changeType;
                        if(dupKeys.contains(dupKey)){
                            String errorMsg = String.format(
                                    ResManager.loadKDString("“%1$s”已存在可用的变更方案，请修改。", "ChangeModelUniqueValidator_0",
                                            "mpscmm-msbd-changemodel", new Object[] {}), billName);
                            this.addErrorMessage(extend, errorMsg);
                        }else{
                            // Recorded before the query for the same reason as the batch-change
                            // branch, so in-batch repeats are reported once per later entity.
                            dupKeys.add(dupKey);
                            QFilter q1 = new QFilter("changetype", "=",  changeType);
                            QFilter q2 = new QFilter("srcbill", "=", srcBill.getPkValue());
                            QFilter q3 = new QFilter("enable", "=", "1");
                            // Excludes the entity's own stored row, as in the batch-change branch.
                            QFilter q4 = new QFilter("id", "!=", bill.getPkValue());
                            Boolean isExists = QueryServiceHelper.exists("plat_changemodel", new QFilter[] {q1, q2, q3, q4});
                            if(isExists){
                                String errorMsg = String.format(
                                        ResManager.loadKDString("“%1$s”已存在可用的变更方案，请修改。", "ChangeModelUniqueValidator_0",
                                                "mpscmm-msbd-changemodel", new Object[] {}), billName);
                                this.addErrorMessage(extend, errorMsg);
                            }
                        }
                    }
                }
            }
        }
    }
}
