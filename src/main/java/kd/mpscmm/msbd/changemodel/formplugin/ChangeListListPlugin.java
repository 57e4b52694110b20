/*
 * Restricts and filters the list views for change whitelists and blacklists, and refreshes a
 * stored digest before whitelist exports. Opening the blacklist list is cancelled for users who
 * are not administrators, and each list is narrowed by its form id to rows of the matching list
 * type. When an export operation starts on the whitelist, the selected records are reloaded and
 * copied into ChangeListInfo and ChangeListEntryInfo objects. Each copy is hashed with SHA-256 and
 * saved back as the record's new hashcode before the export goes on.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msbd.changemodel.common.enums.ChangeListTypeEnum;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeListEntryInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeListInfo;

/**
 * 白名单和黑名单列表插件
 */
public class ChangeListListPlugin extends AbstractListPlugin {
    /**
     * Shared by all instances; calculateObjectSHA writes its failures here instead of rethrowing
     * them.
     */
    private static final Log log = LogFactory.getLog(ChangeListListPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 获取对应的表单标识
        String formId =  ((ListShowParameter) e.getSource()).getBillFormId();
        // Only the blacklist form is gated; the whitelist list opens for every user.
        if ("msbd_changeblacklist".equals(formId)) {
            // 过滤登录用户没权限，不让其打开
            boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
            if (!isAdmin) {
                // Cancelling here stops the list from opening and shows the message below instead.
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("当前用户没有权限使用该功能，请联系管理员。", "ChangeListPlugin_1", "mpscmm-msbd-changemodel"));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 按变更名单类型过滤列表
        String formId =  ((BillList) e.getSource()).getBillFormId();
        // 变更白名单
        if ("msbd_changewhitelist".equals(formId)) {
            // Added to the event's own filter list, so the type condition is combined with the
            // filters already present rather than replacing them.
            QFilter qFilter1 = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
            List<QFilter> listFilter = e.getQFilters();
            listFilter.add(qFilter1);
        }
        // 变更黑名单
        if ("msbd_changeblacklist".equals(formId)) {
            QFilter qFilter1 = new QFilter("type", "=", ChangeListTypeEnum.BLACKLIST.getValue());
            List<QFilter> listFilter = e.getQFilters();
            listFilter.add(qFilter1);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The cast requires the event source to be an AbstractOperate; its key and entityId decide
        // whether anything below runs.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        String entityId = op.getEntityId();
        switch (key) {
            case "exportlist_expt":
            case "exportlistbyselectfields":
            case "exportlist":
                // Only the whitelist recalculates hashes; a blacklist export passes through
                // untouched.
                if ("msbd_changewhitelist".equals(entityId)) {
                    BillList billList = this.getControl("billlistap");
                    if (billList.getSelectedRows() == null || billList.getSelectedRows().size() <= 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ChangeListListPlugin_0", "mpscmm-msbd-changemodel"));
                        // With nothing selected the export is cancelled, so the hash refresh never
                        // runs on an empty selection.
                        args.setCancel(true);
                        return;
                    }
                    List<Long> idList = new ArrayList<>(8);
                    for (ListSelectedRow listSelectedRow : billList.getSelectedRows()) {
                        if (listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() != null) {
                            // The cast requires the list's primary keys to be Long values; rows
                            // without a key are skipped.
                            idList.add((Long) listSelectedRow.getPrimaryKeyValue());
                        }
                    }
                    if (idList.isEmpty()) {
                        // Leaves the switch without cancelling, so the export continues with no
                        // hashes recomputed.
                        break;
                    }
                    QFilter filter = new QFilter("id", "in", idList);
                    // Loads only the fields the hash needs plus hashcode itself; the changebill
                    // reference must carry its number, which becomes the bill identifier in the
                    // hashed object.
                    Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("msbd_changewhitelist", "id,changebill,hashcode,entryentity.id,entryentity.fieldid,entryentity.canrevise,entryentity.canchange,entryentity.canbatchange", new QFilter[]{filter});
                    if (map != null && !map.isEmpty()) {
                        List<DynamicObject> updateData = new ArrayList<>(8);
                        for (DynamicObject changeList : map.values()) {
                            // The id, the bill number and every entry's id, field id and three
                            // flags go into the hashed object in the collection's order, so
                            // reordering entries or changing any flag gives a different digest.
                            String changeListId = changeList.getPkValue().toString();
                            DynamicObject changeBill = changeList.getDynamicObject("changebill");
                            String changeBillNumber = changeBill.getString("number");
                            ChangeListInfo changeListInfo = new ChangeListInfo();
                            changeListInfo.setId(changeListId);
                            changeListInfo.setChangeBill(changeBillNumber);
                            List<ChangeListEntryInfo> entryList = new ArrayList<>(8);
                            DynamicObjectCollection entrys = changeList.getDynamicObjectCollection("entryentity");
                            for (DynamicObject entry : entrys) {
                                String entryId = entry.getPkValue().toString();
                                String fieldId = (String) entry.get("fieldid");
                                Boolean canRevise = (Boolean) entry.get("canrevise");
                                Boolean canChange = (Boolean) entry.get("canchange");
                                Boolean canBatChange = (Boolean) entry.get("canbatchange");
                                ChangeListEntryInfo changeListEntryInfo = new ChangeListEntryInfo(
                                        entryId, fieldId, canRevise, canChange, canBatChange
                                );
                                entryList.add(changeListEntryInfo);
                            }
                            changeListInfo.setEntryList(entryList);
                            // If hashing fails, the empty string is stored as the new hashcode.
                            String reHashCode = calculateObjectSHA(changeListInfo);
                            changeList.set("hashcode", reHashCode);
                            updateData.add(changeList);
                        }
                        // Saved in one batch before the export runs, so the exported rows carry
                        // the freshly computed hashcode.
                        SaveServiceHelper.update(updateData.toArray(new DynamicObject[0]));
                    }
                }
                break;
            default:
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the object's Java serialization. writeObject requires
     * obj and everything it references to be Serializable; otherwise the exception is caught and
     * logged, and an empty string is returned.
     */
    private String calculateObjectSHA(Object obj) {
        StringBuilder hexString = new StringBuilder();
        try {
            // 使用ByteArrayOutputStream和ObjectOutputStream来序列化对象
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            // 序列化对象
            oos.writeObject(obj);
            // Flushing before toByteArray makes sure buffered object data is in the array being
            // hashed.
            oos.flush();
            byte[] data = baos.toByteArray();

            // 关闭流
            oos.close();
            baos.close();

            // 创建MessageDigest实例，使用SHA-256算法
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // 计算序列化后字节数组的摘要
            byte[] digest = md.digest(data);

            // 将字节数组转换为十六进制字符串
            for (byte b : digest) {
                // Each digest byte becomes exactly two hex digits, so the 32-byte digest yields 64
                // characters; for example byte 0x0f gives "0f" and byte -1 gives "ff".
                hexString.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace; the method then returns whatever
            // has been appended, which is empty when the failure happens before the loop.
            log.error("ChangeListListPlugin : calculateObjectSHA error : " + e.getMessage());
        }
        return hexString.toString();
    }
}
