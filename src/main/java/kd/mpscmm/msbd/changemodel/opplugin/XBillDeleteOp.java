/*
 * After change bills are deleted, this plugin resets each source bill's change status, removes the
 * version-zero placeholder change bill when the source goes back to unchanged, and clears the
 * change logs and change resumes tied to the deleted bills. endOperationTransaction collects the
 * deleted ids and the source ids, then writes the source bills back. Only when a change model
 * exists for the bill entity does it call deleteFirstVerLogs and then delete logs by change bill
 * id. That order matters because the first-version pass counts log entries while the deleted
 * bills' own logs still exist.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 单据变更记录删除单据
 */
@SdkDeprecated
public class XBillDeleteOp extends AbstractOperationServicePlugIn {
	
    private static final Log LOGGER = LogFactory.getLog(XBillDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // sourcebillid and sourcebillentity are loaded onto the data entities because
        // endOperationTransaction reads both to find and reload each source bill.
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("sourcebillentity");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (e.getDataEntities() == null || e.getDataEntities().length == 0)
            return;

        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length <= 0)
            return;

        // 获取单据实体
        IDataEntityType xbillET = bills[0].getDataEntityType();

        // 更新源单
        ArrayList<DynamicObject> srcBills = new ArrayList<DynamicObject>();
        // 存储单据变更记录主键
        ArrayList<Object> xBillPks = new ArrayList<Object>();
        //存储源单主键
        ArrayList<Object> srcBillPks = new ArrayList<Object>();
        //存储0版本 变更单
        ArrayList<Object> zeroXBillAr = new ArrayList<Object>();
        // Every bill in the batch is handled with the first bill's entity type, which is used for
        // the zero-version query and delete below.
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            xBillPks.add(bill.getPkValue());
            long sourceBillId;
            // The source id may arrive either as a String or as a number, so a String is parsed
            // with Long.parseLong and anything else is read with getLong.
            if (bill.get("sourcebillid") instanceof String) {
                sourceBillId = Long.parseLong(bill.getString("sourcebillid"));
            } else {
                sourceBillId = bill.getLong("sourcebillid");
            }
            // The id is recorded even when it is 0 or the entity is missing, so srcBillPks reaches
            // deleteFirstVerLogs exactly as collected.
            srcBillPks.add(sourceBillId);
            String sourceBillEntity = bill.getString("sourcebillentity");
            // Only a non-zero id with a named entity leads to loading the source bill; other bills
            // still have their own logs removed through xBillPks.
            if (sourceBillId != 0 && sourceBillEntity != null) {
                // 释放数据锁
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillEntity);
                // The source bill is released from its changing state: with no changer it returns
                // to unchanged, otherwise it is marked as changed. The value is only set here and
                // is written by the batch update after the loop.
                if (null == srcBill.get("changer")) {
                    srcBill.set("changestatus", BizChangeStatusEnum.UNCHANGE.getValue());
                } else {
                    srcBill.set("changestatus", BizChangeStatusEnum.CHANGED.getValue());
                }
              
                srcBills.add(srcBill);

                //版本更新
                QFilter zeroXBillQFilter1 = new QFilter("sourcebillid", "=", bill.get("sourcebillid"));
                QFilter zeroXBillQFilter2 = new QFilter("changestatus", "=", "D");
                QFilter zeroXBillQFilter3 = new QFilter("changebillno", "=", srcBill.getString("billno") + "_0");
                DynamicObjectCollection zeroXBillDOCol =
                        QueryServiceHelper.query(xbillET.getName(), "id", new QFilter[]{zeroXBillQFilter1, zeroXBillQFilter2, zeroXBillQFilter3}, null);
                for (DynamicObject zeroXBill : zeroXBillDOCol) {
                    // A placeholder is collected only when the source was set back to unchanged in
                    // this pass, that is when it has no changer; a source that stays changed keeps
                    // its version-zero bill.
                    if (zeroXBill != null && BizChangeStatusEnum.UNCHANGE.getValue().equals(srcBill.getString("changestatus"))) {
                        zeroXBillAr.add(zeroXBill.get("id"));
                    }
                }
            }
        }
        LOGGER.info("srcBillPks:" + srcBillPks);
        // Placeholder ids join xBillPks, so their log and resume rows are deleted along with those
        // of the bills the user deleted.
        if (zeroXBillAr != null && zeroXBillAr.size() > 0) {
            xBillPks.addAll(zeroXBillAr);
            DeleteServiceHelper.delete(xbillET, zeroXBillAr.toArray());
        }

        if (srcBills.size() != 0) {
            // Source bills are written in one call after the loop, so the status changes for the
            // whole batch are saved together.
            SaveServiceHelper.update(srcBills.toArray(new DynamicObject[]{}));
        }
        // 删除变更日志
        if (xBillPks.size() != 0) {
            // Without a change model for this entity no log entity can be resolved, so log and
            // resume cleanup is skipped while the source updates above still stand.
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(xbillET.getName());
            if (changeModel == null) {
                return;
            }
            // plat_xbilllog is the default log entity; a log entity configured on the change model
            // replaces it.
            String XBillLogEntityKey = "plat_xbilllog";
            if (changeModel.getDynamicObject("xbilllog") != null) {
                XBillLogEntityKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
            }
            // 删除单据变更日志
            deleteFirstVerLogs(srcBillPks, XBillLogEntityKey);//首版变更本单据，需删除本单据
            // The same xbillid filter is reused for the log entity and for both resume entities.
            QFilter qFilter = new QFilter("xbillid", "in", xBillPks);
            DeleteServiceHelper.delete(XBillLogEntityKey, new QFilter[]{qFilter});
            //删除变更简历
            DeleteServiceHelper.delete("msbd_changeresume", new QFilter[]{qFilter});
            //删除变更简历detail
            DeleteServiceHelper.delete("msbd_changeresumedetail", new QFilter[]{qFilter});
        }
    }

    /**
     * 删除首版变更日志
     */
    private void deleteFirstVerLogs(ArrayList<Object> srcBillPks, String XBillLogEntityKey) {
        // Version-zero logs of the given source bills are trimmed here. A log entry key (row id
        // plus field key) that appears only once across all changed or blank-status logs of one
        // source bill is treated as existing only in the first version, and those entries are
        // removed from the version-zero logs.
        Map<Long, Set<String>> onlyFirstVerFields = new HashMap<>(8);
        QFilter q = new QFilter("srcbillid", "in", srcBillPks);
        QFilter q1 = new QFilter("changestatus", "=", BizChangeStatusEnum.CHANGED.getValue());
        QFilter q2 = new QFilter("changestatus", "=", "");

        // The query returns one row per log entry, flattened with srcbillid, so the group-by below
        // counts how often each source, row and field triple occurs across that source bill's
        // logs.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), XBillLogEntityKey,
            "srcbillid,entryentity.rowid entryrowid," + "entryentity.fieldkey fieldkey",
            new QFilter[] {q, q1.or(q2)}, null)) {
            if (ds != null) {
                DataSet countDs =
                    ds.groupBy(new String[] {"srcbillid", "entryrowid", "fieldkey"}).count("count").finish();
                for (Row row : countDs) {
                    // Example: for source 100, a version-zero log with r1 qty and r1 price plus a
                    // later log with r1 qty gives counts of 2 for qty and 1 for price, so only
                    // r1price is recorded for 100. Blank field keys are skipped.
                    if (StringUtils.isNotBlank(row.getString("fieldkey")) && row.getInteger("count") == 1) {
                        Set<String> fields = onlyFirstVerFields.computeIfAbsent(row.getLong("srcbillid"), k -> {
                            return new HashSet<>();
                        });
                        // Row id and field key are joined with no separator; entries are matched
                        // below with the same concatenation.
                        fields.add(row.get("entryrowid") + row.getString("fieldkey"));
                    }
                }
            }
        }
        if (onlyFirstVerFields.size() > 0) {
            QFilter q3 = new QFilter("srcbillid", "in", onlyFirstVerFields.keySet());
            QFilter q4;
            // 采购计划变更日志单据 和 采购申请单据 版本为字符串类型
            if ("pm_xpurplanbilllog".equals(XBillLogEntityKey) || "pm_xpurapplybilllog".equals(XBillLogEntityKey)) {
                q4 = new QFilter("srcbillversion", "=", "0");
            } else {
                q4 = new QFilter("srcbillversion", "=", 0);
            }

            DynamicObject[] logs =
                BusinessDataServiceHelper.load(XBillLogEntityKey,
                    "id,changestatus,srcbillid,srcbillversion,entryentity.rowid,"
                        + "entryentity.fieldkey",
                    new QFilter[] {q3, q4}, null);
            List<Long> needDeleteIds = new ArrayList<>();
            List<DynamicObject> needUpdateDyn = new ArrayList<>();
            for (DynamicObject log : logs) {
                if (onlyFirstVerFields.containsKey(log.getLong("srcbillid"))) {
                    DynamicObjectCollection entrys = log.getDynamicObjectCollection("entryentity");
                    Set<String> fields = onlyFirstVerFields.get(log.getLong("srcbillid"));
                    if (entrys != null) {
                        // The whole log is deleted when its entry count equals the number of
                        // recorded keys; only the sizes are compared. In the example, the
                        // version-zero log has 2 entries against 1 key, so its r1price entry is
                        // removed and the log is saved with r1qty left.
                        if (entrys.size() == fields.size()) {
                            needDeleteIds.add((Long)log.getPkValue());
                        } else {

                            Iterator<DynamicObject> it = entrys.iterator();
                            while (it.hasNext()) {
                                DynamicObject entry = it.next();
                                // Removing through the iterator edits the loaded collection in
                                // place, and the later save writes that edited collection back.
                                if (fields.contains(entry.getString("rowid") + entry.get("fieldkey"))) {
                                    it.remove();
                                }
                            }
                            needUpdateDyn.add(log);
                        }
                    }
                }
            }
            if (needDeleteIds.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", needDeleteIds);
                // 删除单据变更日志
                DeleteServiceHelper.delete(XBillLogEntityKey, new QFilter[] {qFilter});
            }
            if (needUpdateDyn.size() > 0) {
                SaveServiceHelper.save(needUpdateDyn.toArray(new DynamicObject[0]));
            }
        } else {
            // When no once-only key is found, every version-zero log of the given source ids is
            // deleted outright, with the same string or number version rule.
            QFilter q4;
            // 采购计划变更日志单据 和 采购申请单据 版本为字符串类型
            if ("pm_xpurplanbilllog".equals(XBillLogEntityKey) || "pm_xpurapplybilllog".equals(XBillLogEntityKey)) {
                q4 = new QFilter("srcbillversion", "=", "0");
            } else {
                q4 = new QFilter("srcbillversion", "=", 0);
            }
            // 删除单据变更日志
            DeleteServiceHelper.delete(XBillLogEntityKey, new QFilter[] {q, q4});
        }
    }

}
