/*
 * Finds balances whose lock quantity is inconsistent and returns them to the scheduler as custom
 * feedback data. It reads the balance form and quantity type from the task parameters and runs two
 * SQL queries on the scm route against the balance table and its "_a" table. The first finds locks
 * that are negative or exceed the balance quantity, and the second finds locks that differ from
 * the summed reserve records. Both results merge into one map keyed by balance id, and each listed
 * balance then gets its non-zero reserve records attached as sub-entries.
 */
package kd.mpscmm.mscommon.mservice.common.reserve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.QueryTimeout;

/**
 * 获取不一致的绑定数据
 */
public class LoadFailReserveDataTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(LoadFailReserveDataTask.class);

    private static final String LOAD_BAL_TIMEOUT = "loadbaltimeout";

    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("ReserveAutoreleaseTask begin====");
        // Both parameters are cast to strings. If either is missing or blank, an empty map is sent
        // back instead of an error.
        String balFormId = (String)map.get("balFormId");
        String qtyType = (String)map.get("qtyType");
        Map<Long, Map<String, Object>> failData = loadFailData(balFormId, qtyType);

        Map<String, Object> result = new HashMap(1);

        // The failing balances are sent under this task's id. An empty map is still sent when
        // nothing is found.
        result.put(taskId, failData);

        feedbackCustomdata(result);
    }

    private Map<Long, Map<String, Object>> loadFailData(String balFormId, String qtyType) {

        int timeOut = getTimeOut();

        // 最后的结果集，key为余额ID,value值为余额和订单的预留汇总和数量差额，里面包含预留明细entry
        Map<Long, Map<String, Object>> entryMap = new HashMap(16);

        if (StringUtils.isBlank(balFormId) || StringUtils.isBlank(qtyType)) {
            return entryMap;
        }

        // Base quantity columns are the default; any quantityType other than "qty" or "qty2nd"
        // compares base quantities.
        String lockQtyTb = "flockbaseqty";
        String qtyTb = "fbaseqty";
        String reQtyTb = "f_base_qty";
        // Each case switches all three column names together: the lock column on the "_a" table,
        // the quantity column on the balance table and the summed reserve column. This keeps every
        // comparison in one unit. Example: "qty2nd" compares flockqty2nd with fqty2nd and with the
        // sum of f_qty2nd.
        switch (qtyType) {
            case "qty":
                lockQtyTb = "flockqty";
                qtyTb = "fqty";
                reQtyTb = "f_qty";
                break;
            case "qty2nd":
                lockQtyTb = "flockqty2nd";
                qtyTb = "fqty2nd";
                reQtyTb = "f_qty2nd";
                break;
            default:
                break;
        }

        DBRoute scmRoute = new DBRoute("scm");
        // The physical table name is the alias of the balance form's entity. Its lock columns sit
        // in the table named by that alias plus "_a", joined on fid.
        MainEntityType balEntity = MetadataServiceHelper.getDataEntityType(balFormId);
        String balTb = balEntity.getAlias();

        String algo = this.getClass().getName() + ".loadFailData";

        // 锁定数量为负数或超过余额数量的余额
        StringBuilder lesSb =
            new StringBuilder("SELECT  b.fid , b.fkeycol,b.fqty,b.fbaseqty,b.fqty2nd,a.flockqty,a.flockbaseqty,a.flockqty2nd FROM ");
        // A positive lock is listed here only when the balance quantity is also positive. Example:
        // lock 5 with qty 3 is listed, but lock 5 with qty 0 is not, though it may still appear
        // through the second query.
        lesSb.append(balTb).append(" AS  b inner join ").append(balTb).append("_a AS  a ON a.fid = b.fid where a.")
            .append(lockQtyTb).append(" < 0 ").append(" or ( a.").append(lockQtyTb).append(" > b.").append(qtyTb).append(" and b.").append(qtyTb)
            .append(" > 0 )");

        DataSet lesData;
        // Each query runs inside its own timeout scope, which try-with-resources closes once the
        // data set is returned. Its rows are read after that.
        try (QueryTimeout queryTimeout = DB.timeout(timeOut)) {
            lesData = DB.queryDataSet(algo, scmRoute, lesSb.toString());
        }
        while (lesData.hasNext()) {
            Row row = lesData.next();
            Long id = row.getLong("fid");
            // A balance can match both queries. Its map is created once and reused, and only
            // second-query matches get the sub difference keys.
            Map<String, Object> balMap = entryMap.get(id);
            if (balMap == null) {
                balMap = new HashMap(16);
                entryMap.put(id, balMap);
            }
            balMap.put("balid", id);
            balMap.put("keycol", row.get("fkeycol"));
            balMap.put("qty", row.get("fqty"));
            balMap.put("baseqty", row.get("fbaseqty"));
            balMap.put("qty2nd", row.get("fqty2nd"));
            balMap.put("lockqty", row.get("flockqty"));
            balMap.put("lockbaseqty", row.get("flockbaseqty"));
            balMap.put("lockqty2nd", row.get("flockqty2nd"));
        }

        // 锁定数量与预留明细汇总数量不一致的余额
        StringBuilder failSb = new StringBuilder(
            "SELECT  b.fid , b.fkeycol,b.fqty,b.fbaseqty,b.fqty2nd,a.flockqty,"
                + "a.flockbaseqty,a.flockqty2nd , COALESCE(SUM(r.f_base_qty), 0) as frebaseqty, COALESCE(SUM(r.f_qty), 0) as freqty , COALESCE(SUM(r.f_qty2nd), 0) as freqty2nd FROM ");
        // The left join keeps balances with no reserve records; their SUM is taken as zero, so a
        // positive lock without records is listed. Negative locks are left to the
        // first query.
        failSb.append(balTb).append(" AS  b inner join ").append(balTb).append("_a AS  a ON a.fid = b.fid ")
            .append(" left join t_msmod_reserverecord r on r.f_bal_id = a.fid ").append(" where a.").append(lockQtyTb).append(" >= 0")
            .append(" group by b.fid , b.fkeycol,b.fqty,b.fbaseqty,b.fqty2nd,a.flockqty,a.flockbaseqty,a.flockqty2nd  ")
            .append("having  a.").append(lockQtyTb).append(" <> COALESCE(SUM(r.").append(reQtyTb).append("), 0)");

        DataSet failData;
        try (QueryTimeout queryTimeout = DB.timeout(timeOut)) {
            failData = DB.queryDataSet(algo, scmRoute, failSb.toString());
        }
        while (failData.hasNext()) {
            Row row = failData.next();
            Long id = row.getLong("fid");
            Map<String, Object> balMap = entryMap.get(id);
            if (balMap == null) {
                balMap = new HashMap(16);
                entryMap.put(id, balMap);
            }

            // Grouping gives one row per balance. Lock values for all three units are read,
            // although only the chosen unit decided the mismatch.
            BigDecimal lockbaseqty = row.getBigDecimal("flockbaseqty");
            BigDecimal lockqty = row.getBigDecimal("flockqty");
            BigDecimal lockqty2nd = row.getBigDecimal("flockqty2nd");

            balMap.put("balid", id);
            balMap.put("keycol", row.get("fkeycol"));
            balMap.put("qty", row.get("fqty"));
            balMap.put("baseqty", row.get("fbaseqty"));
            balMap.put("qty2nd", row.get("fqty2nd"));
            balMap.put("lockqty", lockqty);
            balMap.put("lockbaseqty", lockbaseqty);
            balMap.put("lockqty2nd", lockqty2nd);

            // 保存预留明细和余额的数量差额
            balMap.put("subqty", lockqty.subtract(row.getBigDecimal("freqty")));
            // Each difference is the lock minus the summed reserves. Example: a lock base qty of
            // 10 with records summing to 7 gives subbaseqty 3, and a balance with no records keeps
            // its whole lock as the difference.
            balMap.put("subbaseqty", lockbaseqty.subtract(row.getBigDecimal("frebaseqty")));
            balMap.put("subqty2nd", lockqty2nd.subtract(row.getBigDecimal("freqty2nd")));
        }

        // With no balances, the reserve query is skipped, which also avoids an "in" filter over an
        // empty key set.
        if (entryMap.isEmpty()) {
            return entryMap;
        }

        // Reserve records are read through the ORM entity, limited to the listed balances and to
        // records with a non-zero base quantity. No timeout scope wraps this query.
        DataSet reData = QueryServiceHelper.queryDataSet(algo,
            "msmod_reserve_record", "id,bal_id,bill_no,bill_id,billentry_id,s_materiel,qty,base_qty,qty2nd",
            new QFilter("bal_id", "in", entryMap.keySet()).and("base_qty", "!=", BigDecimal.ZERO).toArray(), null);
        while (reData.hasNext()) {
            Row row = reData.next();
            Long balId = row.getLong("bal_id");
            Map<String, Object> balMap = entryMap.get(balId);
            // Records whose balance id is not a key of the map are ignored.
            if (balMap == null) {
                continue;
            }

            // The record list is created on first use, so balances without non-zero records have
            // no "subentryentity" key.
            List<Map<String, Object>> subEntrys = (List<Map<String, Object>>)balMap.get("subentryentity");
            if (subEntrys == null) {
                subEntrys = new ArrayList(16);
                balMap.put("subentryentity", subEntrys);
            }

            Map<String, Object> reMap = new HashMap(16);
            reMap.put("reserveid", row.get("id"));
            reMap.put("balid", balId);
            reMap.put("rebillno", row.get("bill_no"));
            reMap.put("billid", row.get("bill_id"));
            reMap.put("billentryid", row.get("billentry_id"));
            reMap.put("material", row.get("s_materiel"));
            reMap.put("reqty", row.get("qty"));
            reMap.put("rebaseqty", row.get("base_qty"));
            reMap.put("reqty2nd", row.get("qty2nd"));
            subEntrys.add(reMap);

        }

        return entryMap;
    }

    private int getTimeOut() {
        // Reads the timeout from the im_invdbparam row keyed loadbaltimeout. A missing or blank
        // value gives 1000, and a non-numeric value makes parseInt throw NumberFormatException,
        // which fails the task.
        DynamicObject queryOne = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter("key", "=", LOAD_BAL_TIMEOUT).toArray());
        if (queryOne != null && !StringUtils.isBlank(queryOne.getString("value"))) {
            return Integer.parseInt(queryOne.getString("value"));
        }
        return 1000;
    }
}
