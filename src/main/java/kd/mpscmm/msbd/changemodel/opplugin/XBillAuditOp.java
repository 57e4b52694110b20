/*
 * Plugin for auditing change bills. When the validators are added, it adds one ConditionValidator
 * for each condition validation the change plan defines for this entity and operation key. After
 * the transaction, if the AUDIT_BIZVALID_SAME_TX parameter is on and the plan's update type is
 * "auto", it runs bizvalid on each bill. Validation and rights are bypassed for that call. A
 * failed bizvalid copies its errors into this operation's result and throws KDBizException, so the
 * audit fails with the collected messages.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class XBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        // Without an entity type, no plan-driven conditions can be looked up, so only the base
        // validators apply.
        if (this.billEntityType == null) {
            return;
        }
        // The operation key from the metadata selects which of the plan's conditions apply to this
        // operation.
        String opkey = (String) operateMeta.get("key");

        List<ConditionValidation> vallist = ChangeModelHelper.getValidConditionList(billEntityType.getName(), opkey);

        if (vallist != null && vallist.size() > 0) {
            for (int i = 0; i < vallist.size(); i++) {

                ConditionValidator XBillCV = new ConditionValidator();
                XBillCV.setValidation(vallist.get(i).createValidate());
                e.addValidator(XBillCV);
            }

        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // When the parameter is off, this method does nothing.
        if (!MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.AUDIT_BIZVALID_SAME_TX)) {
            return;
        }
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            return;
        }
        DynamicObject[] bills = e.getDataEntities();
        String billtype = bills[0].getDataEntityType().getName();
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(billtype);
        if (changeModel == null) {
            return;
        }

        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            // Bills are processed only while the outer result is still successful; a failed
            // bizvalid throws, so later bills are not reached.
            if (this.getOperationResult().isSuccess()) {
                OperateOption op = OperateOption.create();
                // These options make bizvalid skip its own validators and permission check, so it
                // relies on the audit having passed them.
                op.setVariableValue("ignoreValidation", "true");
                op.setVariableValue("ishasright", "true");
                // Plans with any other update type, such as manual, leave bizvalid to be started
                // separately.
                if ("auto".equals(changeModel.getString("updatetype")))// 手动,自动
                {
                    OperationResult operationResult = OperationServiceHelper.executeOperate("bizvalid", billtype,
                            new Object[]{bill.getPkValue()}, op);
                    if (!operationResult.isSuccess()) {
                        StringBuilder msg = new StringBuilder();
                        for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
                            this.getOperationResult().addErrorInfo((OperateErrorInfo) operateInfo);
                            // Each error adds a line such as "title:message", and the bizvalid
                            // result's overall message is appended last.
                            msg.append(operateInfo.getTitle()).append(":").append(operateInfo.getMessage()).append("\n");
                        }
                        msg.append(operationResult.getMessage());
                        throw new KDBizException(msg.toString());

                    }
                }
            }
        }

    }

}
