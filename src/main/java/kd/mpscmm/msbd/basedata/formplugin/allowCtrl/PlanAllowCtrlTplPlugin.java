/*
 * Form plugin for the planner material control bill. It narrows the F7 lookup lists for operator,
 * operator group and department to the chosen organization. When an operator is picked, it copies
 * that operator's group into the same row. When the control dimension changes, it asks the user to
 * confirm. Confirming clears the material rows. Cancelling puts the old value back, and a
 * page-cache flag stops propertyChanged from asking again while the old value is restored.
 */
package kd.mpscmm.msbd.basedata.formplugin.allowCtrl;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;

public class PlanAllowCtrlTplPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Key and value of the page-cache flag. confirmCallBack writes the same literal as both key
     * and value, so the equals check in propertyChanged matches while the flag is set.
     */
    private static final String IS_STOP_PROPERTYCHANGE = "isStopPropertyChange";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit operatorGroupEdit = (BasedataEdit) this.getView().getControl("operatorgroup");
        if (operatorGroupEdit != null) {
            operatorGroupEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit operatorEdit=  (BasedataEdit)this.getView().getControl("operator");
        if (operatorEdit != null) {
            operatorEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit deptEdit=  (BasedataEdit)this.getView().getControl("dept");
        if (deptEdit != null) {
            deptEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit material= (BasedataEdit)this.getView().getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }

        BasedataEdit materialgroup= (BasedataEdit)this.getView().getControl("materialgroup");
        if (materialgroup != null) {
            materialgroup.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Runs before any of the five registered lookups opens. Only operator, operatorgroup and dept
     * get extra filters. Material and materialgroup get only the organization check.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel bill = this.getModel();
        DynamicObject org = (DynamicObject)bill.getValue("org");
        // Every lookup needs an organization first. Without one, a message is shown and the lookup
        // is cancelled.
        if (org == null) {
            this.getView().showMessage(String.format(ResManager.loadKDString("请选择组织。", "PlanAllowCtrlTplPlugin_0", "mpscmm-msbd-basedata", new Object[0])));
            e.setCancel(true);
        } else {
            Long orgId = (Long)org.getPkValue();
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            QFilter qFilter;
            List<Long> operatorGroups;
            List<Long> deptIDs;

            switch (key){
                case "operator":
                    // Operators must not be invalid and must belong to one of the organization's
                    // plan-type operator groups.
                    qFilter = new QFilter("invalid", "=", false);
                    operatorGroups = OperatorGroupHelper.getAllOperatorGroupByOrg(orgId, OperatorGrpTypeEnum.PLANGRP.getValue());
                    if (operatorGroups != null && operatorGroups.size() > 0) {
                        qFilter.and(new QFilter("operatorgrpid", "in", operatorGroups));
                        showParameter.getListFilterParameter().getQFilters().add(qFilter);
                    } else {
                        // If the organization has no plan-type groups, the always-false 1!=1
                        // filter makes the lookup show no rows instead of every operator.
                        showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1", new Object[0]));
                    }
                    break;
                case "operatorgroup":
                    // Unlike the other cases, setFilter replaces the list's main filter rather
                    // than adding to the QFilter list. Only plan-type operator groups are offered.
                    showParameter.getListFilterParameter().setFilter(new QFilter("operatorgrouptype","=",OperatorGrpTypeEnum.PLANGRP.getValue()));
                    break;
                case "dept":
                    // Collects the org IDs that OrgHelper returns for this organization. The
                    // organization itself is then appended, so it can also be picked as the
                    // department.
                    deptIDs = OrgHelper.getAllToOrg("15", "01", orgId, true);
                    deptIDs.add(orgId);
                    QFilter iDfilter = new QFilter("id", "in", deptIDs);
                    showParameter.getListFilterParameter().getQFilters().add(iDfilter);
                    break;
            }



        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // While confirmCallBack restores the old control dimension, the flag is set, so that
        // setValue does not trigger a second confirm prompt.
        if (IS_STOP_PROPERTYCHANGE.equals(this.getPageCache().get(IS_STOP_PROPERTYCHANGE))) {
            return ;
        }

        ChangeData[] changeSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        String isChange=null;
        ConfirmCallBackListener confirmCallBacks;

        switch(propName) {
            case "controldimension":
                for(int i = 0; i < changeSet.length; ++i) {
                    // Saves the previous value before prompting, so that a cancel can write it
                    // back. The callback ID "controldimension" is the one confirmCallBack switches
                    // on.
                    this.getPageCache().put("controldimension_old", (String)changeSet[i].getOldValue());
                    isChange = ResManager.loadKDString("切换“控制维度”，将清除物料关系设置，要切换吗？", "PlanAllowCtrlTplPlugin_1", "mpscmm-msbd-basedata", new Object[0]);
                    confirmCallBacks = new ConfirmCallBackListener("controldimension", this);
                    this.getView().showConfirm(String.format(isChange), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
                break;

            case "operator":
                for(int i = 0; i < changeSet.length; ++i) {
                    DynamicObject operator = (DynamicObject)changeSet[i].getNewValue();
                    if (operator != null) {
                        // Copies the operator's group into the operatorgroup field of the same row
                        // index. Clearing the operator clears the group through the setValue
                        // overload without a row index.
                        this.getModel().setValue("operatorgroup", operator.get("operatorgrpid"),changeSet[i].getRowIndex());
                    }else {
                        this.getModel().setValue("operatorgroup",null);
                    }
                }
                break;
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch(callBackId) {
            case "controldimension":
                // On Yes, all material rows are deleted and one empty row is created.
                if (result.equals(MessageBoxResult.Yes)) {
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().createNewEntryRow("entryentity");
                } else {
                    // Order matters: the flag is set before setValue and removed after it. Without
                    // the flag, the revert would fire propertyChanged and prompt again.
                    this.getPageCache().put("isStopPropertyChange", "isStopPropertyChange");
                    this.getModel().setValue("controldimension", this.getPageCache().get("controldimension_old"));
                    this.getPageCache().remove("isStopPropertyChange");
                }
            default:
        }
    }
}
