/*
 * Data upgrade routines that write straight to the scm database route. updateQuoteStrategy adds
 * use-scope rows to T_plat_QuoteStrategy_u for quote strategies with ctrlstrategy 7, a nonzero
 * creating org and no existing row, using the creating org as the using org too. updateQuoteFactor
 * fills an empty price position on quote factors, first from QuoteHelper's default for the bill
 * and otherwise from where the factor fields sit in the bill metadata. It writes with a batch SQL
 * update and then clears the entity cache it read from. The two methods share no state beyond the
 * logger and can run in either order.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报价方案升级助手
 *
 */
public class UpgradeQuoteSchemeHelper {

    private static final Log LOGGER = LogFactory.getLog(UpgradeQuoteSchemeHelper.class);

    public static void updateQuoteStrategy(){
        LOGGER.info("start update T_plat_QuoteStrategy_u......");

        // IDs that already have a use-scope row; skipping them lets the upgrade rerun without
        // inserting duplicates.
        Set<Object> ids = new HashSet<>();

        // 已有使用范围记录的数据ID
        try (DataSet quoteStrategy_u = DB.queryDataSet("UpgradeQuoteSchemeHelper", DBRoute.of("scm"), "select fdataid from T_plat_QuoteStrategy_u");) {
            for (Row row : quoteStrategy_u) {
                // Stored as Long so the later contains check against a Long id matches.
                ids.add(row.getLong("fdataid"));
            }
        }

        List<Object[]> updateParamsList = new LinkedList<>();

        QFilter filter = QFilter.of("1=1");

        // 控制策略为7的报价策略
        filter.and(new QFilter("ctrlstrategy", "=", "7"));

        try (DataSet salDataSet = QueryServiceHelper.queryDataSet("UpgradeQuoteSchemeHelper",
                "plat_quotestrategy", "id, createorg", new QFilter[]{filter}, null);) {
            for (Row row : salDataSet) {
                Long id = row.getLong("id");
                Long orgID = row.getLong("createorg");
                // Strategies with a null or zero creating org get no row.
                if(orgID != null && !orgID.equals(Long.valueOf("0"))
                        && !ids.contains(id)){
                    // Parameter order matches the insert columns: the strategy id, then the
                    // creating org as both create and use org.
                    Object[] updateObjectParam = new Object[]{id, orgID, orgID};
                    updateParamsList.add(updateObjectParam);
                }
            }
        }
        // An empty list skips the batch call entirely.
        if(updateParamsList.isEmpty()){
            LOGGER.info("don't have init quoteStrategy_u");
        }else{
            DB.executeBatch(DBRoute.of("scm"),"insert into T_plat_QuoteStrategy_u(fdataid,fcreateorgid,fuseorgid) values(?,?,?)",updateParamsList);
            LOGGER.info("init success");
        }
    }


    /**
     * 为未设置价格位置的报价因子补全价格位置
     */
    public static void updateQuoteFactor(){
        String selector = "id,quotebill,priceposition,entryentity.quotefactornumber";
        // Loads every quote factor, but only the selector fields, from the business data cache.
        Map<Object, DynamicObject> quoteFactorMap = BusinessDataServiceHelper.loadFromCache("plat_quotefactor", selector, new QFilter[]{QFilter.of("1=1")});
        List<DynamicObject> quoteFactors = new ArrayList<>(quoteFactorMap.size());
        quoteFactorMap.forEach((key,value) -> {
            // Only factors with a blank price position, a quote bill and at least one entry row
            // need updating.
            if (StringUtils.isEmpty(value.getString("priceposition")) &&
                    value.getDynamicObject("quotebill") != null &&
                    value.getDynamicObjectCollection("entryentity") != null &&
                    value.getDynamicObjectCollection("entryentity").size() > 0) {
                quoteFactors.add(value);
            }
        });
        if (quoteFactors.size() > 0) {
            List<Object[]> updateParamsList = new ArrayList<>(quoteFactors.size());
            for (DynamicObject quoteFactor : quoteFactors) {
                String billType = quoteFactor.getDynamicObject("quotebill").getString("number");
                String position = QuoteHelper.getDefaultPricePosition(billType, false);
                // Metadata is consulted only when QuoteHelper gives no default for this bill type.
                if (StringUtils.isEmpty(position)) {
                    MainEntityType billEntity = EntityMetadataCache.getDataEntityType(billType);
                    DynamicObjectCollection entrys = quoteFactor.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        String quoteField = entry.getString("quotefactornumber");
                        if (StringUtils.isNotEmpty(quoteField)) {
                            IDataEntityProperty property = billEntity.getAllFields().get(quoteField);
                            if (property != null) {
                                // The first factor field found on an entry sets the entry name and
                                // ends the loop; head fields set "headposition" but the loop goes
                                // on, so fields [head, entry on "entryentity"] yield
                                // "entryentity". Fields missing from the bill are only logged.
                                if (property.getParent() instanceof EntryType) {
                                    position = property.getParent().getName();
                                    break;
                                } else {
                                    // 在其他所有非分录的情况下，认为是在单头上
                                    position = "headposition";
                                }
                            } else {
                                LOGGER.info(new StringBuilder(billEntity.getName()).append("'factor property=")
                                        .append(quoteField).append(" is null").toString());
                            }
                        }
                    }
                }
                // Factors whose position could not be resolved are left unchanged.
                if (StringUtils.isNotEmpty(position)) {
                    // Order matches the statement: new position for the SET, factor id for the
                    // WHERE.
                    Object[] updateObjectParam = new Object[]{position, quoteFactor.get("id")};
                    updateParamsList.add(updateObjectParam);
                }
            }
            if (updateParamsList.isEmpty()) {
                LOGGER.info("don't have update quoteFactor");
            } else {
                DB.executeBatch(DBRoute.of("scm"),"update t_plat_quotefactor set fpriceposition=? where fid = ?",updateParamsList);
                LOGGER.info("update quoteFactor success");
                // The factors were read through the cache, so both cached entries and cached
                // filter results are dropped to stop later reads returning the old blank
                // positions.
                DataEntityCacheManager cacheManager = new DataEntityCacheManager("plat_quotefactor");
                cacheManager.removeByDt();
                cacheManager.removeByFilterDt();
            }
        }
    }
}
