/*
 * Provides reserve helpers: reading supply-chain and inventory parameters, and registering an
 * asynchronous transaction record per thread. getScmParam caches each parameter's enabled flag in
 * the thread cache, so a thread queries the database once per parameter code. When the INV0007
 * parameter is enabled, dealHighHotInfo creates the T_RESERVE_ASYNC_INFO table, its primary key
 * and its index if needed on the bill's database route. It then inserts one row and caches the
 * transaction id, which blocks a second registration on the same thread.
 */
package kd.mpscmm.msbd.reserve.business;

import java.io.Serializable;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预留通用公共方法类
 */
public class ReserveCommonHelper {
	private static final Log logger = LogFactory.getLog(ReserveCommonHelper.class);

	private static String[] highHotCreateSql = new String[]{
            "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_RESERVE_ASYNC_INFO') CREATE TABLE T_RESERVE_ASYNC_INFO ( FID BIGINT NOT NULL DEFAULT '0',FTRANSID BIGINT NOT NULL DEFAULT '0') ",
            "EXEC P_ALTERPK 'PK_T_RESERVE_ASYNC_INFO', 'T_RESERVE_ASYNC_INFO', 'FID', '1' ",
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_RESERVE_ASYNC_TRANSID') CREATE INDEX IDX_RESERVE_ASYNC_TRANSID ON T_RESERVE_ASYNC_INFO ( FTRANSID) " };

    /**
     * 描述：根据参数编码，获取供应链参数是否启用；结果放入线程缓存，再次调用时从缓存获取
     *
     * @param paramNumber 参数编码
     * @return 参数是否启用
     */
    public static boolean getScmParam(String paramNumber) {
        String cacheKeyName = "Reserve_" + paramNumber;
        boolean isEnable = false;
        // The cache key is "Reserve_" plus the code, so each parameter has its own entry; a null
        // entry means this thread has not queried it yet.
        if (ThreadCache.get(cacheKeyName) == null) {
            QFilter qFilter = new QFilter("number", "=", paramNumber);

            DynamicObject scmParam = QueryServiceHelper.queryOne("sbs_scmcapplevelparam",
                    "enable", qFilter.toArray());

            if (scmParam != null) {
                isEnable = scmParam.getBoolean("enable");
            }
            // Stores false as well when no row matches, so a missing parameter is not queried
            // again on this thread.
            ThreadCache.put(cacheKeyName, isEnable);
        } else {
            // The value was put as a boxed boolean above, so the cast holds.
            isEnable = (Boolean) ThreadCache.get(cacheKeyName);
        }

        return isEnable;
    }

    /**
     * 描述：根据参数编码，获取参数值；参数值为1时返回true，否则为false；
     *
     * @param paramKey 参数编码
     * @return 参数是否开启
     */
    public static boolean isOpenInvDbParam(String paramKey) {
        QFilter qFilter = new QFilter("key", "=", paramKey);
        // Only the exact value "1" counts as open; a missing key or a value such as "0" yields
        // false.
        qFilter.and("value", "=", "1");
        return QueryServiceHelper.exists("im_invdbparam", qFilter.toArray());
    }

    /**
     * 高热点模式下，为当前线程登记一条异步事务记录，事务id放入线程缓存
     */
    public static void dealHighHotInfo(String billName){
        if(billName == null){
            return;
        }

        boolean isHighHot = ReserveCommonHelper.getScmParam("INV0007");

        // The cached id makes registration happen at most once per thread while high-hot mode is
        // on.
        if(isHighHot && ThreadCache.get("reserveHighHotTransId") == null){
            // Two ids are drawn: the first becomes the row's FID, the second the FTRANSID kept in
            // the cache.
            long[] transIds = DB.genLongIds("T_RESERVE_ASYNC_INFO", 2);

            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(billName);

            // The table is written on the same route as the bill entity's data.
            DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
            String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_RESERVE_ASYNC_INFO') CREATE TABLE T_RESERVE_ASYNC_INFO ( FID BIGINT NOT NULL DEFAULT '0',FTRANSID BIGINT NOT NULL DEFAULT '0') ";
            String pkSql = "EXEC P_ALTERPK 'PK_T_RESERVE_ASYNC_INFO', 'T_RESERVE_ASYNC_INFO', 'FID', '1' ";
            String indexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_RESERVE_ASYNC_TRANSID') CREATE INDEX IDX_RESERVE_ASYNC_TRANSID ON T_RESERVE_ASYNC_INFO ( FTRANSID) ";
            // The table must exist before the primary key and index statements run; the create and
            // index statements skip when the object already exists.
            executeSql(route, createTableSql);
            executeSql(route, pkSql);
            executeSql(route, indexSql);

            String insertSql = StringUtils.join(new Serializable[]{"insert into T_RESERVE_ASYNC_INFO(FID,FTRANSID) values(",
                    Long.valueOf(transIds[0]), ",", Long.valueOf(transIds[1]), ")"});
            executeSql(route, insertSql);
            // Caches the same id as FTRANSID, so later callers on this thread can read it.
            ThreadCache.put("reserveHighHotTransId", transIds[1]);
        }
    }

    private static void executeSql(DBRoute db, String sql) {
        DB.execute(db, sql);
    }
}
