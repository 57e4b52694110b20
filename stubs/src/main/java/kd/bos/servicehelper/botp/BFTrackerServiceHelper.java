// Stand-in for the host platform: the conversion tracker. A bill's entry row keeps its links to source rows in
// its collection "<entry>_lk" (fields "<entry>_lk_stableid", "<entry>_lk_sbillid", "<entry>_lk_sid"), as a
// conversion writes them; the table id is EntityMetadataCache.loadTableDefine(sourceEntity, sourceEntry).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BFTrackerServiceHelper {

    /** For each bill, the links of its entry rows to their direct source rows. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        for (Long billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityNumber);
            if (bill == null) {
                continue;
            }
            List<BFRow> rows = new ArrayList<>();
            for (String entry : entries(bill)) {
                Long tableId = TableDefine.of(entityNumber, entry).getTableId();
                for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    BFRowId id = new BFRowId(tableId, billId, (Long) row.getPkValue(), main(entityNumber));
                    for (BFRowId s : links(row, entry)) {
                        rows.add(new BFRow(id, s));
                    }
                }
            }
            result.put(billId, rows);
        }
        return result;
    }

    /** The entry rows (all, or those in entryIds) of the bills, each with its source rows up to the first bills. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds,
                                                        Long[] entryIds, Object option) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        List<Long> wanted = entryIds == null ? null : Arrays.asList(entryIds);
        for (Long billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityNumber);
            if (bill == null || !bill.containsProperty(entryKey)) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (wanted == null || wanted.contains(row.getPkValue())) {
                    nodes.add(node(entityNumber, entryKey, billId, row, 0));
                }
            }
        }
        return nodes;
    }

    private static BFRowLinkUpNode node(String entity, String entry, Long billId, DynamicObject row, int depth) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(TableDefine.of(entity, entry).getTableId(), billId,
                (Long) row.getPkValue(), main(entity)));
        if (depth > 32) {
            return node;
        }
        for (BFRowId s : links(row, entry)) {
            TableDefine t = TableDefine.byId(s.getTableId());
            DynamicObject src = t == null ? null : BusinessDataServiceHelper.loadSingle(s.getBillId(), t.getEntityNumber());
            DynamicObject srcRow = null;
            if (src != null && src.containsProperty(t.getEntityKey())) {
                for (DynamicObject r : src.getDynamicObjectCollection(t.getEntityKey())) {
                    if (s.getEntryId().equals(r.getPkValue())) {
                        srcRow = r;
                    }
                }
            }
            node.getSNodes().put(s, srcRow == null ? new BFRowLinkUpNode(s)
                    : node(t.getEntityNumber(), t.getEntityKey(), s.getBillId(), srcRow, depth + 1));
        }
        return node;
    }

    private static Long main(String entity) {
        return TableDefine.of(entity, entity).getTableId();
    }

    private static List<String> entries(DynamicObject bill) {
        List<String> entries = new ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.ICollectionProperty && !p.getName().endsWith("_lk")) {
                entries.add(p.getName());
            }
        }
        return entries;
    }

    private static List<BFRowId> links(DynamicObject row, String entry) {
        List<BFRowId> ids = new ArrayList<>();
        String lk = entry + "_lk";
        if (!row.containsProperty(lk)) {
            return ids;
        }
        for (DynamicObject l : row.getDynamicObjectCollection(lk)) {
            Long tableId = l.getLong(lk + "_stableid");
            TableDefine t = TableDefine.byId(tableId);
            ids.add(new BFRowId(tableId, l.getLong(lk + "_sbillid"), l.getLong(lk + "_sid"),
                    t == null ? null : main(t.getEntityNumber())));
        }
        return ids;
    }
}
