/*
 * Drives the edit form of a change whitelist or blacklist, where each entry row names one field of
 * the chosen change bill and carries change and revise flags. Choosing a different bill clears the
 * entries, and switching the list type clears both flags on every row. Clicking the field name
 * builds a field tree from the bill's entity metadata and prunes it to the bill's own fields and
 * entities, minus fields already used. It then opens msbd_fieldselect modally, and closedCallBack
 * writes the returned field id and its full caption to the current row. After loading, captions
 * are rebuilt from the stored field ids.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.business.helper.EntityParseHelper;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class ChangeListPlugin extends AbstractBasePlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // fieldName names the changed property; each entry of the change set is handled on its
        // own.
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        for (int i=0;i<valueSet.length;i++) {
            // Changes that CommonUtils.isRealChanged rejects are ignored, so the resets below run
            // only when it reports a real change.
            if (CommonUtils.isRealChanged(valueSet[i])) {
                IDataModel model = this.getView().getModel();
                switch (fieldName) {
                    case "changebill":
                        // Old rows hold field ids of the previous bill, so they are all removed
                        // and a single empty row is added for the new bill.
                        model.deleteEntryData("entryentity");
                        model.createNewEntryRow("entryentity");
                        // 重新添加一行
                        break;
                    case "type":
                        DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
                        for (DynamicObject entry : entrys) {
                            // 名单切换，将可修订可变更字段置为false
                            entry.set("canchange", false);
                            entry.set("canrevise", false);
                        }
                        this.getView().updateView("entryentity");
                        break;
                    case "fieldname":
                        // 当修改了字段名称值后，清空字段名称隐藏字段的值
                        Object newValue = valueSet[i].getNewValue();
                        if (CommonUtils.isNull(newValue)) {
                            // Clears the hidden field id in the same row as the emptied name, so a
                            // row does not keep an id whose name was removed.
                            this.getModel().setValue("fieldid",null, valueSet[i].getRowIndex());
                        }
                        break;
                    default:
                }
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The caption is not kept directly; it is rebuilt here from each row's fieldid through the
        // metadata of the selected bill's entity.
        DynamicObject bizBill = (DynamicObject) this.getModel().getValue("changebill");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        if (entrys != null) {
            for (DynamicObject entry : entrys) {
                String fieldId = entry.getString("fieldid");
                if (fieldId != null) {
                    MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(bizBill.getString("number"));
                    String fieldFullName = EntityParseHelper.buildPropFullCaption(
                            sourceEntityType, fieldId);
                    // An empty caption leaves the loaded fieldname as it was.
                    if (StringUtils.isNotEmpty(fieldFullName)) {
                        entry.set("fieldname", fieldFullName);
                    }
                }
            }
            // Filling in captions marks the model as changed; resetting the flag keeps a freshly
            // opened record from looking edited.
            this.getView().getModel().setDataChanged(false); // 重置标识
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click would never receive events for the fieldname control.
        this.addClickListeners(new String[]{"fieldname"});
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Keys are lower-cased before matching, so the cases below must be written in lower case.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "fieldname":
                DynamicObject bizBill = (DynamicObject) this.getModel().getValue("changebill");
                // The field tree comes from the bill's metadata, so nothing can be offered until a
                // bill is chosen.
                if (bizBill == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择变更单据。", "ChangeModelPlugin_11", "mpscmm-msbd-changemodel"));
                    return;
                }
                // Collects the non-empty field ids already used by rows, so the same field cannot
                // be picked twice.
                Set<String> removeField = new HashSet<>(8);
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
                if (entrys != null) {
                    // 已选择的字段不再出现在字段树中
                    removeField.addAll(entrys.stream().filter(dyn -> StringUtils.isNotEmpty(dyn.getString("fieldid")))
                            .map(dyn -> dyn.getString("fieldid")).collect(Collectors.toSet()));
                }
                String bizBillNumber = bizBill.getString("number");
                MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(bizBillNumber);
                BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceEntityType, null, (IDataEntityProperty) null);
                // Primary-key fields are left out and only physical fields are included in the
                // tree.
                parameter.setIncludePKField(false);
                parameter.setOnlyPhysicsField(true);
                TreeNode treeNode = kd.bos.designer.botp.EntityParseHelper.buildBillTreeNodes(parameter);
                // Pruning runs on the full built tree, before the used fields are removed.
                selectSelfNode(treeNode, sourceEntityType);
                for (String field : removeField) {
                    treeNode.deleteChildNode(field);
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("msbd_fieldselect");
                // 传递字段树节点
                String nodesJson = SerializationUtils.toJsonString(treeNode);
                // The pruned tree travels to the selection form as JSON under the treenodes custom
                // parameter.
                showParameter.getCustomParams().put("treenodes", nodesJson);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);	// 模态窗口
                // The action id fieldname routes the selection form's result to closedCallBack.
                showParameter.setCloseCallBack(new CloseCallBack(this, "fieldname"));
                this.getView().showForm(showParameter);	// 页面上弹出子窗体
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A callback without an action id is ignored.
        if (StringUtils.isEmpty(actionId)) {
            return;
        }
        if ("fieldname".equals(actionId) && returnData != null) {
            // The result goes to whichever entryentity row is current when the callback runs.
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject bizBill = (DynamicObject) this.getModel().getValue("changebill");
            MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(bizBill.getString("number"));
            String fieldFullName = EntityParseHelper.buildPropFullCaption(
                    sourceEntityType, (String) returnData);
            // Both values come from the returned field id: the raw id into the hidden fieldid and
            // its full caption into fieldname.
            this.getModel().setValue("fieldid", returnData, row);
            this.getModel().setValue("fieldname", fieldFullName, row);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String formId = e.getFormShowParameter().getFormId();
        // Same administrator gate as the list plugin, here read from the form show parameter, so
        // opening a blacklist record's form is also refused to non-administrators.
        if ("msbd_changeblacklist".equals(formId)) {
            boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
            if (!isAdmin) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("当前用户没有权限使用该功能，请联系管理员。", "ChangeListPlugin_1", "mpscmm-msbd-changemodel"));
            }
        }
    }

    /**
     * 删除树中既不是源单字段、也不是源单分录（表头除外）的节点
     * @param sourceEntityType
     */
    private void selectSelfNode(TreeNode treeNode, MainEntityType sourceEntityType) {
        // Recursively keeps children whose id is a field or entity of sourceEntityType, or
        // billhead, and deletes the rest; a node with no children is left unchanged.
        if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
            int size = treeNode.getChildren().size();
            // Walks backwards so deleting a child does not shift ones still unvisited; with
            // children a, b, c and b unknown, i=2 keeps c, i=1 deletes b and i=0 keeps a.
            for (int i=size-1;i>=0 ;i--) {
                TreeNode childNode = (TreeNode) treeNode.getChildren().get(i);
                if (sourceEntityType.getAllFields().get(childNode.getId()) != null ||
                        sourceEntityType.getAllEntities().get(childNode.getId()) != null ||
                        "billhead".equals(childNode.getId())) {
                    selectSelfNode(childNode, sourceEntityType);
                } else {
                    treeNode.deleteChildNode(childNode.getId());
                }
            }
            if (treeNode.getChildren().size() == 0) {
                // A node emptied by pruning gets null children instead of an empty list.
                treeNode.setChildren(null);
            }
        }
    }


}
