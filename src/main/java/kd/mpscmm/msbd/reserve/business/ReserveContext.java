/*
 * Holds one demand bill with the reserve scheme chosen for it, the aggregate-reserve settings, a
 * reserve type and a supply-limit map. It also turns standard request-bill field names into the
 * bill's own field names. The scheme is either passed in or looked up once, when the context is
 * built. The field mapping is loaded on the first getEntryField call and then kept, so one context
 * serves exactly one bill. getAllQty builds on that mapping to read entry quantities, and
 * getBillEntryId uses RequestBillHelper to turn entry keys into business entry ids.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;

/**
 * 一张需求单的预留上下文：需求单、所用预留方案、总量预留参数、预留类型，以及需求字段的读取（经标准需求单映射）
 */
public class ReserveContext {

    private final DynamicObject bill;
    private final DynamicObject scheme;
    private final Map<String, Object> aggregateCfg;
    /**
     * Defaults to "1" until setReserveType is called; nothing in this class reads it.
     */
    private String reserveType = "1";
    /**
     * Null means not looked up yet. After the first lookup it is never null again, because a
     * missing mapping is replaced by an empty ColsMap, so the lookup runs once per context.
     */
    private ColsMap requestColsMap;
    /**
     * Returned as-is by getSupplyLimit, so callers fill and read this same map.
     */
    private final Map<String, Object> supplyLimit = new java.util.HashMap<>(2);

    /** 按需求单找预留方案：单据上指定的 reserve_scheme，否则需求单据为该单据的方案（按编码第一个） */
    public ReserveContext(DynamicObject bill, Map<String, Object> aggregateCfg) {
        this.bill = bill;
        // A null config becomes an empty map, so isAggregate still works and reads false.
        this.aggregateCfg = aggregateCfg == null ? Collections.emptyMap() : aggregateCfg;
        this.scheme = findScheme(bill);
    }

    public ReserveContext(DynamicObject bill, DynamicObject scheme) {
        this.bill = bill;
        this.scheme = scheme;
        // This constructor reads the aggregate settings itself instead of taking them from the
        // caller.
        this.aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
    }

    private static DynamicObject findScheme(DynamicObject bill) {
        if (bill == null) {
            return null;
        }
        if (bill.containsProperty("reserve_scheme") && bill.get("reserve_scheme") != null) {
            // The field may hold a loaded reference object or a bare id; both reduce to the id
            // used for the cache load.
            Object schemeId = bill.get("reserve_scheme") instanceof DynamicObject
                    ? bill.getDynamicObject("reserve_scheme").getPkValue() : bill.get("reserve_scheme");
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "msmod_reserve_scheme");
            // If the named scheme does not load, the lookup falls through to the schemes
            // registered for the bill type.
            if (scheme != null) {
                return scheme;
            }
        }
        // Only ids are queried, ordered by number. The first, lowest-numbered scheme is then
        // loaded in full from cache; no match gives null.
        DynamicObject[] schemes = BusinessDataServiceHelper.load("msmod_reserve_scheme", "id",
                new QFilter("billobj", "=", RequestBillHelper.getBillObj(bill)).toArray(), "number");
        return schemes.length == 0 ? null
                : BusinessDataServiceHelper.loadSingleFromCache(schemes[0].getPkValue(), "msmod_reserve_scheme");
    }

    public DynamicObject getBill() {
        return bill;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public Map<String, Object> getAggregateCfg() {
        return aggregateCfg;
    }

    public boolean isAggregate() {
        // Only a Boolean TRUE counts. A missing key or any other value, such as the string "true",
        // reads as false.
        return Boolean.TRUE.equals(aggregateCfg.get("isAggregate"));
    }

    public String getReserveType() {
        return reserveType;
    }

    public void setReserveType(String reserveType) {
        this.reserveType = reserveType;
    }

    /** 限定供应：标准库存字段等于给定值的供应才参与预留（如按指定仓库预留） */
    public Map<String, Object> getSupplyLimit() {
        return supplyLimit;
    }

    public String getBillObj() {
        return bill == null ? null : RequestBillHelper.getBillObj(bill);
    }

    public Object getBillId() {
        return bill == null ? null : RequestBillHelper.getBillId(bill);
    }

    /** 需求分录的业务分录 id：标准需求单分录取其 billentry_id，其他取分录主键 */
    public Object getBillEntryId(Object entryPk) {
        // Only the standard request bill maps the key to a business entry id. Any other bill, or a
        // key matching no bill_entry row, returns entryPk unchanged.
        if (bill != null && RequestBillHelper.STD_REQUEST_BILL.equals(bill.getDataEntityType().getName())) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("bill_entry")) {
                if (entryPk != null && entryPk.equals(entry.getPkValue())) {
                    return RequestBillHelper.getEntryId(bill, entry);
                }
            }
        }
        return entryPk;
    }

    public String getBillNo() {
        return bill == null ? null : RequestBillHelper.getBillNo(bill);
    }

    /**
     * 需求分录的一个标准需求单字段（base_qty、qty、aux_qty、materiel…）的业务字段名：
     * 标准需求单取原名，业务单据取其映射（bill_entry.x 或 x 的映射，取最后一段），没有映射时取原名
     */
    public String getEntryField(String stdField) {
        if (bill == null || RequestBillHelper.STD_REQUEST_BILL.equals(bill.getDataEntityType().getName())) {
            return stdField;
        }
        if (requestColsMap == null) {
            requestColsMap = ColsMapHelper.findBillColMap(getBillObj(), RequestBillHelper.STD_REQUEST_BILL);
            if (requestColsMap == null) {
                requestColsMap = new ColsMap();
            }
        }
        // The entry-qualified key is tried before the bare one. For example, a mapped value
        // "billentry.qty" yields "qty" after the last dot is cut off.
        String field = requestColsMap.getByBalCol("bill_entry." + stdField);
        if (field == null) {
            field = requestColsMap.getByBalCol(stdField);
        }
        if (field == null) {
            return stdField;
        }
        return field.substring(field.lastIndexOf('.') + 1);
    }

    /** 需求分录的需求数量 */
    public BigDecimal getAllQty(DynamicObject entry, String field) {
        String entryField = getEntryField(field);
        // An entry without the mapped property counts as zero, which makes compute in
        // ReserveHelper skip it.
        return entry.containsProperty(entryField) ? entry.getBigDecimal(entryField) : BigDecimal.ZERO;
    }
}
