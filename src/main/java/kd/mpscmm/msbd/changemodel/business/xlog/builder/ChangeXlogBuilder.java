/*
 * Builds one change-log record that compares a source bill with its change bill. buildHead creates
 * the inherited xlog from the given log entity key and fills its header from both bills and the
 * status passed in. buildEntry then adds one row per LogEntryInfo to entryentity. When a source
 * bill was given, buildEntry also stores the Markdown text built from the logged field keys. Both
 * methods write xlog, so buildHead must run before buildEntry.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XBillLogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;

/**
 * 变更单的变更日志：日志头记源单、变更单、源单版本、变更状态、变更人、变更时间和原因，
 * 每个差异一行，xmdjson_tag 存日志的 Markdown 展示文本
 */
public class ChangeXlogBuilder extends AbstractXlogBuilder {

    /**
     * May be null; the source id then comes from the change bill's sourcebillid, and the version
     * is read from the change bill.
     */
    private DynamicObject srcBill;

    private DynamicObject xBill;

    private String xlogEntityKey;

    private String status;

    public ChangeXlogBuilder(DynamicObject srcBill, DynamicObject xBill, String xlogEntityKey, String status) {
        this.srcBill = srcBill;
        this.xBill = xBill;
        this.xlogEntityKey = xlogEntityKey;
        this.status = status;
    }

    @Override
    public void buildHead() {
        xlog = new DynamicObject(MetadataServiceHelper.getDataEntityType(xlogEntityKey));
        xlog.set("srcbillid", srcBill != null ? srcBill.getPkValue() : xBill.get("sourcebillid"));
        xlog.set("xbillid", xBill.getPkValue());
        String version = (srcBill != null ? srcBill : xBill).getString("version");
        // 采购计划变更日志单据 和 采购申请单据 版本为字符串类型
        if ("pm_xpurplanbilllog".equals(xlogEntityKey) || "pm_xpurapplybilllog".equals(xlogEntityKey)) {
            // A missing version is stored as the text "0".
            xlog.set("srcbillversion", version == null ? "0" : version);
        } else {
            // Other log entities store an integer version. A null, blank or non-numeric version
            // such as "V2" makes parseInt throw, so 0 is stored.
            int ver = 0;
            try {
                ver = Integer.parseInt(version);
            } catch (NumberFormatException e) {
                ver = 0;
            }
            xlog.set("srcbillversion", ver);
        }
        xlog.set("changestatus", status);
        // The creator is the current user's bos_user record, loaded from the cache by user id.
        xlog.set("creator", BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user"));
        Date biztime = xBill.getDate("changebizdate");
        // Falls back to the current time when the change bill has no change business date.
        xlog.set("biztime", biztime != null ? biztime : new Date());
        xlog.set("xreason", xBill.getString("changereason"));
    }

    @Override
    public void buildEntry(Map<String, LogEntryInfo> logEntries) {
        DynamicObjectCollection rows = xlog.getDynamicObjectCollection("entryentity");
        // Keeps each field key once, in first-seen order; two rows on the same field add its key
        // only once.
        Set<String> fields = new LinkedHashSet<>(8);
        // Rows follow the map's iteration order, and the map keys themselves are not stored.
        for (LogEntryInfo info : logEntries.values()) {
            DynamicObject row = rows.addNew();
            row.set("rowid", info.getRowId());
            row.set("parentid", info.getParentId());
            row.set("entrykey", info.getEntryKey());
            row.set("fieldkey", info.getFieldKey());
            row.set("beforevalue", info.getOldValue());
            row.set("aftervalue", info.getNewValue());
            row.set("changetype", info.getChangeType());
            fields.add(info.getFieldKey());
        }
        // Without a source bill no Markdown text is built, and xmdjson_tag is left unset.
        if (srcBill != null) {
            Map<String, String> md = XBillLogHelper.createMdLogByLogFields(srcBill, xlog, fields, xBill);
            // Only the mdText value of the helper's result is kept; a null result stores null.
            xlog.set("xmdjson_tag", md == null ? null : md.get("mdText"));
        }
    }
}
