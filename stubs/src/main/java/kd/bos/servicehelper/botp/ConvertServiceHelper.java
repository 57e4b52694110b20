// Stand-in for the host platform: a push by a conversion rule (ConvertMetaServiceHelper.loadRule; without a rule
// id the first botp_crlist rule from source to target). Per selected source bill one target bill (new ids, not
// saved): each selected row of the rule's source entry (all rows when a row names none; the bill itself when the
// rule has no source entry; a selected row or bill not found is reported in getBillReports) gives one row of the
// target entry with a row of the target entry's link entry (metadata entry with "link": true: <link>_sbillid,
// <link>_sid, <link>_stableid); fieldmap values are read from the source row (field "id" = its pk), else the
// source header, and written to the target row when the target entry declares the field, else to the target
// header. The plug-ins of convert.<src>.<tgt> then get afterConvert.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Registry;
import standin.Store;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String src = args.getSourceEntityNumber();
        String tgt = args.getTargetEntityNumber();
        ConvertRuleElement rule = args.getRuleId() != null ? ConvertMetaServiceHelper.loadRule(args.getRuleId())
                : ConvertMetaServiceHelper.findRule(src, tgt);
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("No conversion rule from " + src + " to " + tgt + ".");
            return result;
        }
        String srcEntry = rule.getLinkEntityPolicy().getSourceEntryKey();
        String tgtEntry = rule.getLinkEntityPolicy().getTargetEntryKey();
        Map<Object, List<Object>> rowsByBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            List<Object> entryIds = rowsByBill.computeIfAbsent(row.getPrimaryKeyValue(), k -> new ArrayList<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entryIds.add(row.getEntryPrimaryKeyValue());
            }
        }
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgt);
        EntityType tgtEntryType = tgtEntry == null ? null : tgtType.getAllEntities().get(tgtEntry);
        String linkKey = null;
        for (EntityType entity : tgtType.getAllEntities().values()) {
            if (entity instanceof LinkEntryType && entity.getParent() == tgtEntryType) {
                linkKey = entity.getName();
            }
        }
        for (Map.Entry<Object, List<Object>> selected : rowsByBill.entrySet()) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(selected.getKey(), src);
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(selected.getKey(), "Source bill not found."));
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(tgt);
            target.set("id", Store.newId());
            List<DynamicObject> sourceRows = new ArrayList<>();
            if (srcEntry == null || srcEntry.isEmpty()) {
                sourceRows.add(source);
            } else {
                List<Object> found = new ArrayList<>();
                for (DynamicObject row : source.getDynamicObjectCollection(srcEntry)) {
                    if (selected.getValue().isEmpty() || contains(selected.getValue(), row.getPkValue())) {
                        sourceRows.add(row);
                        found.add(row.getPkValue());
                    }
                }
                SourceBillReport report = new SourceBillReport(selected.getKey(), "Source rows not found.");
                for (Object entryId : selected.getValue()) {
                    if (!contains(found, entryId)) {
                        report.getLinkEntityRowReports().add(new SourceRowReport(entryId, "Source row not found."));
                    }
                }
                if (!report.getLinkEntityRowReports().isEmpty()) {
                    result.getBillReports().add(report);
                }
            }
            mapValues(rule, source, null, target, null);
            for (DynamicObject sourceRow : sourceRows) {
                if (tgtEntryType == null) {
                    mapValues(rule, source, sourceRow, target, null);
                    continue;
                }
                DynamicObject targetRow = target.getDynamicObjectCollection(tgtEntry).addNew();
                targetRow.set("id", Store.newId());
                mapValues(rule, source, sourceRow, target, targetRow);
                if (linkKey != null) {
                    DynamicObjectCollection links = targetRow.getDynamicObjectCollection(linkKey);
                    DynamicObject link = links.addNew();
                    link.set("id", Store.newId());
                    link.set(linkKey + "_sbillid", source.getPkValue());
                    link.set(linkKey + "_sid", sourceRow.getPkValue());
                    link.set(linkKey + "_stableid", sourceRow == source ? 0L : 1L);
                }
            }
            result.getTargetDataObjects().add(target);
        }
        if (result.getTargetDataObjects().isEmpty()) {
            result.setSuccess(false);
            result.setMessage("Nothing was converted.");
        } else if (!Registry.convertPlugins(src, tgt).isEmpty()) {
            Host.runConversion(src, tgt, OperateOption.create(),
                    result.getTargetDataObjects().toArray(new DynamicObject[0]));
        }
        return result;
    }

    private static boolean contains(List<Object> ids, Object id) {
        for (Object one : ids) {
            if (String.valueOf(one).equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    /** sourceRow null: header fields only; else the fields of the row (target row null: onto the header). */
    private static void mapValues(ConvertRuleElement rule, DynamicObject source, DynamicObject sourceRow,
            DynamicObject target, DynamicObject targetRow) {
        for (String[] map : rule.getFieldMap()) {
            String from = map[0];
            String to = map[1];
            boolean onRow = targetRow != null && targetRow.getDataEntityType().getProperties().containsKey(to);
            if (sourceRow == null) {
                if (targetRow == null && !isRowField(target, to) && source.containsProperty(from)) {
                    target.set(to, source.get(from));
                }
                continue;
            }
            Object value;
            if ("id".equals(from) || sourceRow.containsProperty(from)) {
                value = sourceRow.get(from);
            } else if (source.containsProperty(from)) {
                value = source.get(from);
            } else {
                continue;
            }
            if (onRow) {
                targetRow.set(to, value);
            } else if (targetRow == null) {
                target.set(to, value);
            }
        }
    }

    private static boolean isRowField(DynamicObject target, String field) {
        for (EntityType entity : ((MainEntityType) target.getDataEntityType()).getAllEntities().values()) {
            if (entity != target.getDataEntityType() && entity.getProperties().containsKey(field)) {
                return true;
            }
        }
        return false;
    }
}
