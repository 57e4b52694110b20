/*
 * Builds one supply query from a rule's rows, the context's supply limits and the supply entity's
 * column mapping. execute turns every row into a filter for one entry. executeBatch keeps field
 * comparisons as in-memory matches per entry and only narrows the query by rule values and sets of
 * = values. Both share limit and query for the final filter, the selected columns, the available
 * quantities and the ordering.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.CompareTypeParser;

/**
 * 规则引擎：按预占库存规则（msmod_reserve_inv_rule）查询供应来源（supsrcobj）中可预留的库存。
 * 规则行为“供应字段 std_inv_col_no 比较 compare_type 需求值”：=、>、< 比较需求单字段 require_bill_col_no 的值，
 * A/B/C/G 比较规则中填写的值，D 为其中之一（逗号分隔），E/F 为不为空/为空。
 * 结果列：id、供应来源 source_bal_obj、各标准库存字段（按标准字段名）、可用量 avbbaseqty/avbqty/avbqty2nd（数量减预留数量，只含大于 0 的），
 * 按规则排序字段（sort_entry.sort_field_no）再按 id 升序。
 */
public final class RuleEngine {

    /**
     * Standard inventory field form used to look up column mappings.
     */
    private static final String STD_INV = "msmod_std_inv_field";

    /**
     * Each triple is on-hand column, reserved column, and the available column computed from them.
     */
    private static final String[][] QTY_COLS = {{"baseqty", "reserve_base_qty", "avbbaseqty"},
            {"qty", "reserve_qty", "avbqty"}, {"qty2nd", "reserve_qty2nd", "avbqty2nd"}};

    private RuleEngine() {
    }

    /** 一条需求分录按规则可预留的供应 */
    public static DataSet execute(ReserveContext context, DynamicObject rule, DynamicObject entry) {
        // Throws when the rule has no supply source.
        String bal = getSupplyObj(rule);
        ColsMap colsMap = ColsMapHelper.findBillColMaps(bal, STD_INV);
        QFilter filter = null;
        // All rule rows are ANDed together; a rule with no rows leaves the filter to the context
        // limits alone.
        for (DynamicObject row : rule.getDynamicObjectCollection("rule_entry")) {
            String compareType = row.getString("compare_type");
            String op = CompareTypeParser.toQFilterType(compareType);
            // Field comparisons take the demand value from the entry or bill, and the other types
            // take the value written in the rule.
            Object value = isFieldCompare(compareType) ? getDemandValue(context, entry, row.getString("require_bill_col_no"))
                    : getRuleValue(compareType, row.getString("require_bill_col_no"));
            filter = and(filter, new QFilter(getBalField(colsMap, bal, row.getString("std_inv_col_no")), op, value));
        }
        return query(bal, colsMap, limit(context, colsMap, bal, filter), rule);
    }

    /**
     * 一批需求分录按规则可预留的供应：与需求单字段的比较加为各分录的匹配条件（RequestBillEntryParam.addMatch），
     * 查询只按规则值与各分录“等于”的值缩小范围
     */
    public static DataSet executeBatch(ReserveContext context, DynamicObject rule, List<RequestBillEntryParam> entryParams) {
        String bal = getSupplyObj(rule);
        ColsMap colsMap = ColsMapHelper.findBillColMaps(bal, STD_INV);
        // Matches from an earlier run are cleared first, so each entry only carries this rule's
        // conditions.
        for (RequestBillEntryParam entryParam : entryParams) {
            entryParam.clearEntryMatchs();
        }
        QFilter filter = null;
        for (DynamicObject row : rule.getDynamicObjectCollection("rule_entry")) {
            String compareType = row.getString("compare_type");
            String stdCol = row.getString("std_inv_col_no");
            String balField = getBalField(colsMap, bal, stdCol);
            // Rule-value rows apply equally to every entry, so they go straight into the query.
            if (!isFieldCompare(compareType)) {
                filter = and(filter, new QFilter(balField, CompareTypeParser.toQFilterType(compareType),
                        getRuleValue(compareType, row.getString("require_bill_col_no"))));
                continue;
            }
            // Duplicate demand values collapse, so the in filter lists each value once.
            Set<Object> values = new HashSet<>(entryParams.size());
            for (RequestBillEntryParam entryParam : entryParams) {
                Object value = getDemandValue(context, entryParam.getBillEntry(), row.getString("require_bill_col_no"));
                entryParam.addMatch(compareType, value, stdCol);
                values.add(value);
            }
            // Only = narrows the query. Rows with > and < fetch all supply and rely on each
            // entry's matches.
            if ("=".equals(compareType)) {
                filter = and(filter, new QFilter(balField, "in", values));
            }
        }
        return query(bal, colsMap, limit(context, colsMap, bal, filter), rule);
    }

    private static DataSet query(String bal, ColsMap colsMap, QFilter filter, DynamicObject rule) {
        StringBuilder select = new StringBuilder("id");
        Set<String> selected = new HashSet<>(16);
        for (Map.Entry<String, String> col : colsMap.getBalColMap().entrySet()) {
            // Each mapped supply column is aliased to its standard field name.
            select.append(',').append(col.getValue()).append(" as ").append(col.getKey());
            selected.add(col.getKey());
        }
        List<String> orderBy = new ArrayList<>(4);
        for (DynamicObject sort : rule.getDynamicObjectCollection("sort_entry")) {
            // Sort fields without a mapped column are skipped, so they cannot break the query.
            if (selected.contains(sort.getString("sort_field_no"))) {
                orderBy.add(sort.getString("sort_field_no"));
            }
        }
        // id comes last, so rows that tie on every sort field still come out in a stable order.
        orderBy.add("id");
        DataSet dataSet = QueryServiceHelper.queryDataSet(RuleEngine.class.getName(), bal, select.toString(),
                filter == null ? null : filter.toArray(), null);
        for (String[] qtyCol : QTY_COLS) {
            // An unmapped column is replaced by the literal 0; for example, with no reserved
            // column the result is baseqty - 0.
            String onHand = selected.contains(qtyCol[0]) ? qtyCol[0] : "0";
            String reserved = selected.contains(qtyCol[1]) ? qtyCol[1] : "0";
            dataSet = dataSet.addField(onHand + " - " + reserved, qtyCol[2]);
        }
        // Each row is tagged with the supply entity name as a string literal.
        dataSet = dataSet.addField("'" + bal + "'", "source_bal_obj");
        // Only rows with positive available base quantity are kept; other quantities are not
        // checked.
        return dataSet.filter("avbbaseqty > 0").orderBy(orderBy.toArray(new String[0]));
    }

    private static String getSupplyObj(DynamicObject rule) {
        Object sup = rule.get("supsrcobj");
        // A referenced supply object yields its primary key as a string.
        if (sup instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) sup).getPkValue());
        }
        if (sup == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("预占库存规则%1$s没有供应来源。", "RuleEngine_0",
                    "mpscmm-mscommon-reserve"), rule.getString("number")));
        }
        return sup.toString();
    }

    private static String getBalField(ColsMap colsMap, String bal, String stdCol) {
        // A standard field missing from the mapping stops the query with a business error naming
        // the entity and field.
        String balField = colsMap.getByBalCol(stdCol);
        if (balField == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s的预留映射配置没有字段%2$s。", "RuleEngine_1",
                    "mpscmm-mscommon-reserve"), bal, stdCol));
        }
        return balField;
    }

    private static boolean isFieldCompare(String compareType) {
        // Only these three compare a supply field with a demand bill field.
        return "=".equals(compareType) || ">".equals(compareType) || "<".equals(compareType);
    }

    /** 规则中填写的值：D 为逗号分隔的多个值，E/F 无值 */
    private static Object getRuleValue(String compareType, String value) {
        // Empty checks take no value.
        if ("E".equals(compareType) || "F".equals(compareType)) {
            return null;
        }
        if ("D".equals(compareType)) {
            // For example, "a,b" becomes [a, b], and a null value becomes an empty list.
            return value == null ? new ArrayList<>(0) : Arrays.asList(value.split(","));
        }
        return value;
    }

    /**
     * 需求单字段的值：路径以分录名开头时去掉分录名；分录上有该字段取分录的，否则取单据头的；基础资料取主键
     */
    public static Object getDemandValue(ReserveContext context, DynamicObject entry, String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        String field = path;
        String entryName = entry.getDataEntityType().getName();
        // For example, with entry name entryentity, the path entryentity.material becomes
        // material.
        if (field.startsWith(entryName + ".")) {
            field = field.substring(entryName.length() + 1);
        }
        // The first path segment decides whether the entry owns the field; otherwise the bill
        // header from the context is read.
        DynamicObject owner = entry.containsProperty(field.split("\\.")[0]) ? entry : context.getBill();
        if (owner == null) {
            return null;
        }
        Object value = owner.get(field);
        // 基础资料取主键（引用的资料不可读时取其主键字段 x_id）
        if (value == null && field.indexOf('.') < 0) {
            value = owner.get(field + "_id");
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** 上下文限定的供应（标准字段 = 值） */
    private static QFilter limit(ReserveContext context, ColsMap colsMap, String bal, QFilter filter) {
        for (Map.Entry<String, Object> limit : context.getSupplyLimit().entrySet()) {
            // Every supply limit must be equal to its value, and each one is ANDed onto the
            // filter.
            filter = and(filter, new QFilter(getBalField(colsMap, bal, limit.getKey()), "=", limit.getValue()));
        }
        return filter;
    }

    private static QFilter and(QFilter filter, QFilter other) {
        // The first condition starts the filter, and later ones are ANDed on.
        return filter == null ? other : filter.and(other);
    }
}
