/*
 * Turns a bill's database rows into a replay script. analysisMetaSqlInfo splits the rule SQL on
 * semicolons and passes each query to appendTableSql, which runs it with the bill id on the
 * entity's database route. appendTableSql writes one DELETE per distinct first-column value, then
 * one INSERT per row. getTableName finds the target table in the query text, and toSqlValue
 * renders each value as a SQL literal. The returned map is empty when nothing was produced or when
 * any query failed.
 */
package kd.mpscmm.msbd.common.pojo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 单据的预置语句：按规则SQL查出单据在各表的数据，生成先删后插的预置脚本
 */
public class AnalysisEntitySqlInfo {

    private static final Log logger = LogFactory.getLog(AnalysisEntitySqlInfo.class);

    private final String entityId;

    private final String billId;

    /**
     * 规则SQL：一条或多条以分号分隔的查询语句，每条用一个 ? 代表单据id，例如 select * from t_xxx where fid = ?
     */
    private final String sqlSelect;

    private AnalysisEntitySqlInfo(String entityId, String billId, String sqlSelect) {
        this.entityId = entityId;
        this.billId = billId;
        this.sqlSelect = sqlSelect;
    }

    public static AnalysisEntitySqlInfo getInstance(String entityId, String billId, String sqlSelect) {
        return new AnalysisEntitySqlInfo(entityId, billId, sqlSelect);
    }

    /**
     * 返回 "sql" → 预置脚本；规则SQL为空、查不到数据或查询出错时返回空 map
     */
    public Map<String, Object> analysisMetaSqlInfo() {
        Map<String, Object> sqlInfo = new HashMap<>(2);
        // A blank bill id also yields an empty map, since every query binds it as its only
        // parameter.
        if (StringUtils.isBlank(sqlSelect) || StringUtils.isBlank(billId)) {
            return sqlInfo;
        }
        StringBuilder script = new StringBuilder();
        try {
            // The route key in the entity's metadata decides which database all the queries run
            // on.
            DBRoute route = DBRoute.of(EntityMetadataCache.getDataEntityType(entityId).getDBRouteKey());
            // Blank pieces, such as the text after a trailing semicolon, are skipped.
            for (String select : sqlSelect.split(";")) {
                if (StringUtils.isNotBlank(select)) {
                    appendTableSql(script, route, select.trim());
                }
            }
        } catch (Exception e) {
            logger.error("analysisMetaSqlInfo failed: " + entityId + " " + billId, e);
            return sqlInfo;
        }
        // When every result set is empty nothing was appended, and no "sql" key is put.
        if (script.length() > 0) {
            sqlInfo.put("sql", script.toString());
        }
        return sqlInfo;
    }

    private void appendTableSql(StringBuilder script, DBRoute route, String select) {
        // The table name is resolved before the query runs, so a query without from fails without
        // touching the database.
        String tableName = getTableName(select);
        try (DataSet rows = DB.queryDataSet(AnalysisEntitySqlInfo.class.getName(), route, select,
                new Object[] { billId })) {
            // The first selected column is used as the delete key, and the order of the columns
            // fixes the INSERT column list.
            String[] columns = rows.getRowMeta().getFieldNames();
            // Every distinct key of the first column is deleted before any row is inserted, so a
            // key shared by several rows does not delete rows inserted just before.
            Set<String> keys = new HashSet<>(16);
            StringBuilder inserts = new StringBuilder();
            for (Row row : rows) {
                String key = toSqlValue(row.get(columns[0]));
                // For rows with keys 1, 1 and 2, this writes two DELETEs (for 1 and 2) and three
                // INSERTs.
                if (keys.add(key)) {
                    script.append("DELETE FROM ").append(tableName).append(" WHERE ").append(columns[0]).append(" = ")
                            .append(key).append(";\n");
                }
                StringBuilder values = new StringBuilder();
                for (String column : columns) {
                    values.append(values.length() == 0 ? "" : ", ").append(toSqlValue(row.get(column)));
                }
                inserts.append("INSERT INTO ").append(tableName).append(" (").append(String.join(", ", columns))
                        .append(") VALUES (").append(values).append(");\n");
            }
            // All INSERTs for this table are appended after its DELETEs.
            script.append(inserts);
        }
    }

    /**
     * 查询语句 from 后的表名
     */
    private static String getTableName(String select) {
        // Splits on whitespace and returns the word after the first "from" in any case. For
        // "select * from t_xxx where fid = ?" it returns t_xxx. A from joined to other text, as in
        // "*from", is not found.
        String[] words = select.trim().split("\\s+");
        for (int i = 0; i < words.length - 1; i++) {
            if ("from".equals(words[i].toLowerCase(Locale.ROOT))) {
                return words[i + 1];
            }
        }
        throw new IllegalArgumentException("no table in: " + select);
    }

    /**
     * Numbers go unquoted and booleans become '1' or '0'. Dates are formatted to the second in the
     * JVM's default time zone. Any other value is quoted with each single quote doubled, so it's
     * becomes 'it''s'.
     */
    private static String toSqlValue(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "'1'" : "'0'";
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
