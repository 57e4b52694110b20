package kd.mpscmm.msbd.reserve.business.check;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.NegativeTipHelper;
import kd.mpscmm.msbd.reserve.common.constant.ReserveIgnoreCfgConst;

import org.apache.commons.lang3.StringUtils;

/**
 * Every field is a static final constant and every method is static, so the checker keeps no state
 * between calls; each check builds its own maps and data sets.
 */
public class NegativeChecker {

 /**
  * Columns read from the balance table on the ordinary path; getBalDataDataSet uses the lock
  * columns to work out the available quantity and to run the lock checks.
  */
 private static final String[] SELECT_COLS = new String[] {"id", "keycol", "warehouse", "material", "org", "baseqty", "qty", "qty2nd",
    "lockbaseqty", "lockqty", "lockqty2nd"};
 
 /**
  * Columns read on the period path, which has no lock quantities; getPerBalDataDataSet also
  * selects baseqty_bal, qty_bal and qty2nd_bal from the returned data.
  */
 private static final String[] SELECT_PER_COLS = {"id", "keycol", "warehouse", "material", "org", "baseqty", "qty", "qty2nd"};
 
 /**
  * Logical field keys that checkIsAllowOut maps through the bill's column map to build the
  * out-bill query. The selected columns follow this order, and the bill id and entry id are
  * appended after them.
  */
 private static final String[] outBillQtyArr = {"entryentity.baseqty", "entryentity.qty", "entryentity.qty2nd", "org"};
 
 public static final String ENTITY_MATERIALINVINFO = "bd_materialinventoryinfo";
 /**
  * Application id passed to getAppParameter, with view "05", to read the three per-organization
  * negative-inventory switches declared below.
  */
 public static final String IMAPP_ID = "=9Q86DR2P+Q";
 /**
  * 库存数量不允许为负数
  */
 public static final String CHECKQTYNEGIV = "ckqtynegiv";
 /**
  * 库存基本数量不允许为负数
  */
 public static final String CHECKBASEQTYNEGIV = "ckbaseqtynegiv";
 /**
  * 库存辅助数量不允许为负数
  */
 public static final String CHECKTNDQTYNEGIV = "cktndqtynegiv";
 
 /**
  * Balance number that switches to the period path: period data selection, no lock or release
  * checks, and messages that include the period.
  */
 public static final String IM_INV_PERIODBALANCE = "im_inv_periodbalance";
 
 // 参数是否控制可用数不能为负
 private static final String INV_AVBQTY_LESS_ZERO = "INV_AVBQTY_LESS_ZERO";
 
 // 参数是否控制预占值校验
 private static final String LOCKQTY_VALIDATE = "LOCKQTY_VALIDATE";

 /**
  * Returns normally when nothing fails. Otherwise it ends with the KDInteractionException from
  * throwNegativeException, so a caller must treat the throw as rejection of the update.
  */
 public static void check4Update(BalanceUpdateArgs args) {
  check(args);
 }

 private static void check(BalanceUpdateArgs args) {
  DataSet balData = getNegativeBalance(args);
  // getNegativeBalance can return null on the period path when the rule yields no rows, so both
  // null and an empty set mean there is nothing to reject.
  if (balData == null || !balData.hasNext()) {
   return;
  }
  checkNegative(args, balData);
 }

 /**
  * Sorts failing balance rows into reported results or held candidates, merges in held candidates
  * whose material forbids negative stock, lets checkOutQty clear rows on ordinary balances, and
  * throws if any row remains.
  */
 private static void checkNegative(BalanceUpdateArgs args, DataSet balData) {
  // Final results keyed by record id; a second result with the same id replaces the first.
  Map<Long, NegativeResult> results = new HashMap<>(1024);
  Long currentOrgId = null;
  NegativeFlag neginvParams = null;
  NegativeResult result = null;
  // Candidates from warehouses that allow partial negative stock, grouped by organization so
  // checkMaterial can query material settings within each organization's scope.
  Map<Long, List<NegativeResult>> maybeNotNec = new HashMap<>(1024);
  List<NegativeResult> negativeResults = null;
  Map<Long, NegativeFlag> neginvParamsMap = new HashMap<>(64);
  Map<Long, Long> balIdOrgMap = new HashMap<>(16);
  // The loop reads a copy so that balData can still be read later by checkOutQty.
  DataSet balDataCopy = balData.copy();
  for (Row row : balDataCopy) {
     // The flags for the row's organization come from getNeginvParams and decide which of base,
     // main and secondary quantity must not go negative.
     currentOrgId = row.getLong("forgid");
      neginvParams = neginvParamsMap.get(currentOrgId);
      if (neginvParams == null) {
       neginvParamsMap.put(currentOrgId, neginvParams);
       neginvParams = getNeginvParams(currentOrgId);
      }
      // Lets checkIsAllowOut find the organization of a balance id without another query; ids
      // missing from this map fall back to the org column of the out bill.
      balIdOrgMap.put(row.getLong("fid"), row.getLong("forgid"));
      result = new NegativeResult(neginvParams, row);
      boolean isInvQtyCheck = false, isLockQtyCheck = false;
      // Period rows carry no inv or lock columns, so for them needCheck alone decides whether the
      // row fails.
      if (!IM_INV_PERIODBALANCE.equals(args.getRule().getBalanceNo())) {
          result.setInvBaseQty(row.getBigDecimal("invbaseqty"));
          result.setInvQty(row.getBigDecimal("invqty"));
          result.setInvQty2nd(row.getBigDecimal("invqty2nd"));
          result.setLockBaseQty(row.getBigDecimal("lockbaseqty"));
          result.setLockQty(row.getBigDecimal("lockqty"));
          result.setLockQty2nd(row.getBigDecimal("lockqty2nd"));
          isInvQtyCheck = result.isInvQtyCheck(neginvParams);
          isLockQtyCheck = result.isLockQtyCheck(neginvParams);
      }
      // A failing row goes to the held list when its warehouse allows partial negative stock, and
      // is reported at once otherwise.
      if (result.needCheck() || isInvQtyCheck || isLockQtyCheck) {
       // A null flag, for example when no warehouse setup row matched in the left join, counts as
       // not allowed, so the row is reported directly.
       if (row.get("isallowpartialneginv") != null && row.getBoolean("isallowpartialneginv")) {
        negativeResults = maybeNotNec.get(currentOrgId);
        if (negativeResults == null) {
         negativeResults = new ArrayList<>();
         maybeNotNec.put(currentOrgId, negativeResults);
        }
        negativeResults.add(result);
       } else {
        results.put(result.getRecordId(), result);
       }
      }

     }
     // 判断 仓库允许部分负库存状态为true的物料是否开启了 允许负库存 
     checkMaterial(args, maybeNotNec, results);
     // Held candidates accepted by checkMaterial are already in results here, so the outbound
     // check and the exception treat them like any other row.
     if (!results.isEmpty()) {
         // Only ordinary balances can be cleared by the outbound check; period results are
         // reported unchanged.
         if (!IM_INV_PERIODBALANCE.equals(args.getRule().getBalanceNo())) {
             checkOutQty(args, balData, results, balIdOrgMap);
         }
         // checkOutQty only removes entries, so this second test stops the exception when it
         // cleared every result.
         if (!results.isEmpty()) {
          throwNegativeException(args, results);
         }
     }

    }

 
 /**
  * 根据关键字 获取出库单信息
  *
  * @param args
  * @param balData
  * @return
  */
 private static DataSet getOutBillData(BalanceUpdateArgs args, DataSet balData) {
     // Distinct key values of the failing balance rows; a key shared by several rows is requested
     // only once.
     Set<Object> outBillSet = new HashSet<>(8);
     DataSet copyInvInfo = balData.copy();
     while (copyInvInfo.hasNext()) {
         Row row1 = copyInvInfo.next();
         outBillSet.add(row1.getString("fkeycol"));
     }
    
     String[] keyStr = outBillSet.toArray(new String[outBillSet.size()]);
     // Updated bill snapshot rows for those keys. The bill id and key are renamed to outbillid and
     // keycol so checkOutQty can join on keycol without clashing with balData's fkeycol.
     DataSet updatedSnapData =
                             args.getUpdatedSnapData(new String[] {"fbillid as outbillid", "fentryid", "fkeycol as keycol", "fbillno", "fentryseq"},
                                                     new String[] {"baseqty", "qty", "qty2nd"}, keyStr);

     return updatedSnapData;
 }

 /**
  * 校验出库单数量是否小于库存数量 如果小于则去掉
  * 
  * @param args
  * @param balData
  * @param results
  * @param balIdOrgMap
  */
 private static void checkOutQty(BalanceUpdateArgs args, DataSet balData, Map<Long, NegativeResult> results, Map<Long, Long> balIdOrgMap) {
  // A result is removed only when its end quantities pass and either its bill is ignore-listed or
  // checkIsAllowOut approves its balance id.
  NegativeResult tempResult;
  Long currentOrgId = null;
  NegativeFlag neginvParams = null;
  Map<Long, NegativeFlag> neginvParamsMap = new HashMap<>(64);
  // Bill ids that match the ignore-reservation configuration; results for these bills can be
  // cleared without the release check.
  List<Long> checkIsIgnoreReserve = checkIsIgnoreReserve(args);

  // 获取当前正在操作的出库单信息 用关键字关联
  DataSet updatedSnapData = getOutBillData(args, balData);
  // Field names are captured before the join so the joined set keeps balData's columns plus
  // outbillid and fentryid. The inner join drops balance rows with no updated entry, and a key
  // touched by two entries yields two rows.
  String[] fieldNames = balData.getRowMeta().getFieldNames();
  // 根据keycol关联余额表
  balData = balData.join(updatedSnapData, JoinType.INNER).on("fkeycol", "keycol")
                   .select(fieldNames, new String[] { "outbillid", "fentryid" }).finish();
  // 判断可用量是否允许负库存过账存在参数控制，需要进一步判断
  Set<Long> canOutSet = new HashSet<>(16);
  // When the database parameter is off, canOutSet stays empty, and only ignore-listed bills can
  // clear a result.
  if(ReserveCommonHelper.isOpenInvDbParam(INV_AVBQTY_LESS_ZERO)) {
      // 判断当前数据可用量是否允许负库存过账
      canOutSet.addAll(checkIsAllowOut(args, balIdOrgMap, balData.copy()));
  }
  for (Row row : balData) {
      // Only rows still in results matter; an id removed through an earlier joined row gives null
      // and is skipped.
      tempResult = results.get(row.getLong("fid"));
      if (tempResult != null) {
          currentOrgId = row.getLong("forgid");
          neginvParams = neginvParamsMap.get(currentOrgId);
          if (neginvParams == null) {
              neginvParamsMap.put(currentOrgId, neginvParams);
              neginvParams = getNeginvParams(currentOrgId);
          }
          // Any single joined row that passes is enough to remove the result, even if another
          // entry on the same balance would not pass.
          if (isOutQtyLessThanInvQty(neginvParams, row) && 
                  (checkIsIgnoreReserve.contains(row.getLong("outbillid")) || canOutSet.contains(row.getLong("fid")))) {
              results.remove(row.getLong("fid"));
          }
      }
  }
 }

 /**
  * 判断可用量是否允许负库存过账
  * 判断逻辑：出库单关联的预占解锁量大于等于出库单量，或负库存设置不校验（基本\数量\辅助）时可过账
  * @param args
  * @param balIdOrgMap 库存与组织对应关系
  * @param balData
  * @return
  */
 private static Set<Long> checkIsAllowOut(BalanceUpdateArgs args, Map<Long, Long> balIdOrgMap, DataSet balData) {
     // Returns ids approved by the release check minus ids that any entry failed, so approval
     // needs every entry touching a balance to pass.
     Set<Long> canOutSet = new HashSet<>(8);
     // 预占解锁单
     Set<Long> reserveRecordId = new HashSet<>(16);
     // Release records are limited to the bills being updated.
     QFilter reserveReleaseQFilter = new QFilter("billid", "in", args.getCtx().getBillIds());
     QFilter reserveRecordQFilter = new QFilter("id", "in", reserveRecordId);
     // A release qualifies if it points to a reservation on the failing balances or carries a
     // non-zero aggregateid. With no such reservations, only the aggregateid condition remains.
     Set<Long> reserveIds = getReserveIds(balData);
     if (!reserveIds.isEmpty()) {
         QFilter qFilter = new QFilter("reserve_record", "in", reserveIds).or("aggregateid", "!=", 0L);
         reserveReleaseQFilter.and(qFilter);
     } else {
         reserveReleaseQFilter.and("aggregateid", "!=", 0L);
     }
     DataSet reserveReleaseDataSet = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(),
                                                                     "msmod_release_record",
                                                                     "reserve_record,billid,entryid,base_qty as releasebaseqty,qty as releaseqty,qty2nd as releaseqty2nd",
                                                                     reserveReleaseQFilter.toArray(), null);
     DataSet resveReleaseCopy = reserveReleaseDataSet.copy();
     // With no release for these bills, nothing is approved, and the caller can then clear results
     // only through the ignore list.
     if (!resveReleaseCopy.hasNext()) {
         return canOutSet;
     }
     // Collects the reservation ids referenced by the releases; reserveRecordId backs the filter
     // of the reservation query that follows.
     while (resveReleaseCopy.hasNext()) {
         Row releaseRow = resveReleaseCopy.next();
         Long reserve_record = releaseRow.getLong("reserve_record");
         reserveRecordId.add(reserve_record); 
     }
     DataSet reserveRecordDataSet = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(),
                       "msmod_reserve_record",
                       "id as recordid,bal_id,aggregateid,base_qty as recordbaseqty,qty as recordqty,qty2nd as recordqty2nd",
                       reserveRecordQFilter.toArray(),
                       null);
     // The inner join keeps only reservation records that have a release for these bills, giving
     // one row per release.
     JoinDataSet joinData = reserveRecordDataSet.join(reserveReleaseDataSet, JoinType.INNER).on("recordid", "reserve_record");
     reserveRecordDataSet = joinData.select(new String[] {"recordid", "aggregateid", "bal_id", "billid", "entryid", "releasebaseqty", "releaseqty",
             "releaseqty2nd",
             "recordbaseqty", "recordqty", "recordqty2nd"}).finish();
     // invInfoDataSet keeps the per-release rows for their aggregateid and bal_id, while
     // groupDataSet totals the releases per bill entry; for example, releases of 4 and 6 on one
     // entry give releasebaseqty 10.
     DataSet invInfoDataSet = reserveRecordDataSet.copy();
     DataSet groupDataSet = reserveRecordDataSet.groupBy(new String[] {"billid", "entryid"}).sum("releasebaseqty").sum("releaseqty").sum("releaseqty2nd").finish();
     // The column map translates release-bill logical fields into this bill entity's field names.
     // Without a map the outbound quantities cannot be read, so nothing is approved.
     ColsMap colsMap = ColsMapHelper.findBillColMap(args.getCtx().getEntityNumber(), "msmod_releasebill");
     if (colsMap == null) {
         return canOutSet;
     }
     Map<String, String> balColMap = colsMap.getBalColMap();
     String entryentity = balColMap.get("entryentity");
     StringBuilder builder = new StringBuilder();
     for (String col : outBillQtyArr) {
         builder.append(balColMap.get(col));
         builder.append(",");
     }
     // The query string is the mapped quantity and org fields, then id and the entry's id, so the
     // query returns one row per bill entry.
     builder.append("id,").append(entryentity).append(".id");
     QFilter billQFilter = new QFilter("id", "in", args.getCtx().getBillIds());
     // 查询预占解锁关联出库单
     DataSet outBillDataSet = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(),
                     args.getCtx().getEntityNumber(), builder.toString(), billQFilter.toArray(), null);
     String[] leftCols = groupDataSet.getRowMeta().getFieldNames();
     // Each release row is paired with its entry's totals. Only aggregateid and bal_id come from
     // the left side, so the release quantities in the result are the summed ones.
     DataSet outBillAndRecordDataSet = invInfoDataSet.join(groupDataSet, JoinType.INNER)
                     .on("billid", "billid")
                     .on("entryid", "entryid")
                     .select(new String[] { "aggregateid", "bal_id" }, leftCols).finish();

     String[] outBillRecordCols = outBillAndRecordDataSet.getRowMeta().getFieldNames();

     // The left join keeps every out-bill entry; entries without releases get null totals, which
     // isNeedReleaseQtyCheck reads as zero.
     outBillAndRecordDataSet = outBillDataSet.join(outBillAndRecordDataSet, JoinType.LEFT).on("id", "billid")
                        .on(entryentity + ".id", "entryid").select(outBillDataSet.getRowMeta().getFieldNames(), outBillRecordCols).finish();
     // 查询一次当前出库单关联的预占单及库存单
     outBillAndRecordDataSet = outBillAndRecordDataSet.join(balData, JoinType.INNER)
                        .on(entryentity + ".id", "fentryid")
                        .select(outBillAndRecordDataSet.getRowMeta().getFieldNames(), new String[] { "fid as supId" }).finish();
     // After the inner join with balData above, each row is an out-bill entry tied to the failing
     // balance row it updated, with that row's fid as supId. The row repeats once per release on
     // that entry.
     Long currentOrgId = null;
     NegativeFlag neginvParams = null;
     // 按组织缓存负库存参数
     Map<Long, NegativeFlag> neginvParamsMap = new HashMap<>(64);
     Set<Long> canNotOutSet = new HashSet<>(8);
     while(outBillAndRecordDataSet.hasNext()) {
         Row row = outBillAndRecordDataSet.next();
         // On the aggregate balance the candidate id is the reservation's aggregateid, otherwise
         // its bal_id; both are null for entries that have no release.
         Long supId = null;
         // 判断是按组织、是否聚合
         if ("msmod_reserveaggre".equals(args.getRule().getBalanceNo())) {
             supId = row.getLong("aggregateid");
         } else {
             supId = row.getLong("bal_id");
         }
         // The organization comes from balIdOrgMap when supId is a failing balance id, and
         // otherwise from the out bill's mapped org column.
         if (balIdOrgMap.get(supId) == null) {
             currentOrgId = row.getLong(balColMap.get("org"));
         } else {
             currentOrgId = balIdOrgMap.get(supId);
         }
         neginvParams = neginvParamsMap.get(currentOrgId);
         if (neginvParams == null) {
             neginvParamsMap.put(currentOrgId, neginvParams);
             neginvParams = getNeginvParams(currentOrgId);
         }
         // Example: an out-bill base quantity of -10, taken as 10, against released 12 passes;
         // against released 6 it fails when base quantity is checked, and the id is blocked.
         if (isNeedReleaseQtyCheck(neginvParams, row, balColMap)) {
             canOutSet.add(supId);
         } else {
             // An entry without a release has a null supId, so it is charged to the balance row it
             // updates, and that balance cannot be approved.
             if (supId == null) {
                 supId = row.getLong("supId");
             }
             canNotOutSet.add(supId);
         }
     }
     // A balance passes only if no entry touching it failed, even if another entry on it passed.
     canOutSet.removeAll(canNotOutSet);
     return canOutSet;
 }
 
 /**
  * Maps the failing rows' key values to ids in im_inv_realbalance, then maps those ids to
  * reservation records; returns an empty set if either step finds nothing.
  */
 private static Set<Long> getReserveIds(DataSet balData) {
     Set<Long> balIds = new HashSet<>(8);
     Set<Long> reserveIds = new HashSet<>(8);
     Set<Object> outBillSet = new HashSet<>(8);
     DataSet copyInvInfo = balData.copy();
     while (copyInvInfo.hasNext()) {
         Row row1 = copyInvInfo.next();
         outBillSet.add(row1.getString("fkeycol"));
     }
     // With no keys there is nothing to look up, so no query runs.
     if (outBillSet.isEmpty()) {
         return reserveIds;
     }
     DataSet balDataSet = QueryServiceHelper.queryDataSet("kd.mpscmm.msbd.reserve.business.check.NegativeChecker.getBalUpdIds", "im_inv_realbalance",
                                             "id", new QFilter("keycol", "in", outBillSet).toArray(),
                                             null);
     while (balDataSet.hasNext()) {
         Row row = balDataSet.next();
         balIds.add(row.getLong("id"));
     }
     if (!balIds.isEmpty()) {
         DataSet reserveDataSet = QueryServiceHelper.queryDataSet("kd.mpscmm.msbd.reserve.business.check.NegativeChecker.getBalUpdIds", "msmod_reserve_record",
                                                                  "id", new QFilter("bal_id", "in", balIds).toArray(),
                                                                  null);
         while(reserveDataSet.hasNext()) {
             Row row = reserveDataSet.next();
             reserveIds.add(row.getLong("id"));
         }
     }
     return reserveIds;
 }

 /**
  * 判断当前出库数量是否小于可用数量
  * @param neginvParams
  * @param row
  * @return
  */
 private static boolean isOutQtyLessThanInvQty(NegativeFlag neginvParams, Row row) {
     // The end quantities are the raw balance quantities after the update, selected as baseqty as
     // fendbaseqty and so on, so lock and reserve deductions play no part here; null reads as
     // zero.
     BigDecimal fendbaseqty = row.getBigDecimal("fendbaseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("fendbaseqty");
     BigDecimal fendqty = row.getBigDecimal("fendqty") == null ? BigDecimal.ZERO : row.getBigDecimal("fendqty");
     BigDecimal fendqty2nd = row.getBigDecimal("fendqty2nd") == null ? BigDecimal.ZERO : row.getBigDecimal("fendqty2nd");
     // A dimension passes when its check is off or its end quantity is at least 0; for example,
     // with qty checked, fendqty -1 fails even if fendbaseqty is 5.
     boolean baseQty = !neginvParams.isCheckBaseQty() || fendbaseqty.compareTo(BigDecimal.ZERO) >= 0;
     boolean qty = !neginvParams.isCheckQty() || fendqty.compareTo(BigDecimal.ZERO) >= 0;
     boolean qty2nd = !neginvParams.isCheckTndQty() || fendqty2nd.compareTo(BigDecimal.ZERO) >= 0;
     return baseQty && qty && qty2nd;
 }
 
 /**
  * 判断预占解锁量大于等于出库单量
  * @param neginvParams
  * @param row
  * @return
  */
 private static boolean isNeedReleaseQtyCheck(NegativeFlag neginvParams, Row row, Map<String, String> balColMap) {
     // Release totals may be null for entries without releases and are then taken as zero, so such
     // an entry passes only on dimensions whose check is off.
     BigDecimal releasebaseqty = row.getBigDecimal("releasebaseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("releasebaseqty");
     BigDecimal releaseqty = row.getBigDecimal("releaseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("releaseqty");
     BigDecimal releaseqty2nd = row.getBigDecimal("releaseqty2nd") == null ? BigDecimal.ZERO : row.getBigDecimal("releaseqty2nd");
     // Out-bill quantities are compared by absolute value, so an outbound quantity of -10 counts
     // as 10, while release totals are used as they are.
     BigDecimal outBillBaseQty = row.getBigDecimal(balColMap.get("entryentity.baseqty")) == null ? BigDecimal.ZERO : row.getBigDecimal(balColMap.get("entryentity.baseqty")).abs();
     BigDecimal outBillQty = row.getBigDecimal(balColMap.get("entryentity.qty")) == null ? BigDecimal.ZERO : row.getBigDecimal(balColMap.get("entryentity.qty")).abs();
     BigDecimal outBillQty2nd = row.getBigDecimal(balColMap.get("entryentity.qty2nd")) == null ? BigDecimal.ZERO : row.getBigDecimal(balColMap.get("entryentity.qty2nd")).abs();
     // 参数负库存控制预占解锁量
     boolean baseQty = !neginvParams.isCheckBaseQty() || releasebaseqty.compareTo(outBillBaseQty) >= 0;
     boolean qty = !neginvParams.isCheckQty() || releaseqty.compareTo(outBillQty) >= 0;
     boolean qty2nd = !neginvParams.isCheckTndQty() || releaseqty2nd.compareTo(outBillQty2nd) >= 0;
     return baseQty && qty && qty2nd;
 }
 
 /**
  * Runs isIgnoreId for each bill of the update and returns the ids whose bill matches the ignore
  * configuration; each id is cast to Long.
  */
 private static List<Long> checkIsIgnoreReserve(BalanceUpdateArgs args) {
  // 不需要校验的单据
  List<Long> ignoreBillList = new ArrayList<>(8);
  // <单据实体，<筛选条件，高级筛选>>
  Map<String, Map<QFilter, String>> ignoreCft = getIgnoreCft();
  // 转换成单据，判断分录id
  String entityNumber = args.getCtx().getEntityNumber();
  // The rule's entry name selects the entry collection whose rows are tested against the
  // configured expression.
  String entryName = args.getRule().getEntryName();
  Set<Object> billIds = args.getCtx().getBillIds();
  for (Object billId : billIds) {
   boolean ignoreId = isIgnoreId(entityNumber, ignoreCft, billId, entryName);
   if (ignoreId) {
    ignoreBillList.add((Long) billId);
   }
  }
  return ignoreBillList;
 }

 private static boolean isIgnoreId(String entityNumber, Map<String, Map<QFilter, String>> ignoreCft, Object billId, String entryentity) {
  QFilter chain = null;
  // getIgnoreCft keys the map by entity number, so at most one key matches this entity, and that
  // key decides the outcome; other entities fall through to false.
  for (Map.Entry<String, Map<QFilter, String>> stringQFilterEntry : ignoreCft.entrySet()) {
    if (StringUtils.equals(stringQFilterEntry.getKey(), entityNumber)) {
      String highFilter = "";
      Map<QFilter, String> filtAndHighFilter = stringQFilterEntry.getValue();
      if (filtAndHighFilter != null) {
        // getIgnoreCft puts at most one filter per entity, so chain and highFilter end up holding
        // that one filter and its expression.
        for (Map.Entry<QFilter, String> qFilterStringEntry : filtAndHighFilter.entrySet()) {
          QFilter qFilter = qFilterStringEntry.getKey();
          // The bill must have this id and also meet the configured filter; if loadSingle finds
          // nothing, the bill is not ignored.
          chain = new QFilter("id", "=", billId);
          chain.and(qFilter);
          highFilter = qFilterStringEntry.getValue();
        }
        DynamicObject autoBill = null;
        if (chain != null) {
          autoBill = BusinessDataServiceHelper.loadSingle(entityNumber, chain.toArray());
          if (autoBill == null) {
           return false;
          }
          DynamicObjectCollection entryCollection = autoBill.getDynamicObjectCollection(entryentity);
          MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
          boolean flag = false;
          if (entryCollection != null) {
            for (DynamicObject entryDynamic : entryCollection) {
              // Without an expression every entry counts. With one, flag is reassigned for each
              // entry, so the last entry's result decides, and a bill with no entries is not
              // ignored.
              if (StringUtils.isEmpty(highFilter)) {
                flag = true;
                continue;
              }
              flag = StringUtils.isNotEmpty(highFilter) && checkHighCondition(highFilter, entryDynamic, dataEntityType);
            }
          }
          return flag;
        }
        continue;
      }
      // A null map marks an enabled entity with no condition, so every bill of that entity is
      // ignored.
      return true;
    }
  }
  return false;
 }

 /**
  * 查询忽略预留取值公式 单据实体，筛选条件，高级筛选条件
  *
  * @return Map<entity, <qfilter, highcondition>>
  */
 private static Map<String, Map<QFilter, String>> getIgnoreCft() {
  // Reads the single configuration record whose id is fixed in ReserveIgnoreCfgConst.
  DynamicObject reserveIgnoreCfg = BusinessDataServiceHelper.loadSingle("msmod_ignorereserve_cfg",
                                                                        new QFilter("id", "=", ReserveIgnoreCfgConst.ID).toArray());
  DynamicObjectCollection billCfgEntry = reserveIgnoreCfg.getDynamicObjectCollection("entryentity");
  Map<String, Map<QFilter, String>> billFilter = new HashMap<>(billCfgEntry.size());
  for (DynamicObject billCfg : billCfgEntry) {
   DynamicObject bizEntry = billCfg.getDynamicObject("bizentity");
   if (bizEntry == null) {
    continue;
   }
   String number = bizEntry.getString("number");
   String condition = billCfg.getString("condition");
   String conJson = billCfg.getString("conditionjson_tag");
   boolean enable = billCfg.getBoolean("entryenable");
   // Rows with an empty entity number or with the enable flag off add nothing. A later row for the
   // same entity replaces the earlier one in billFilter.
   if (StringUtils.isNotEmpty(number)) {
    Map<QFilter, String> highFilterMap = new HashMap<>(billCfgEntry.size());
    // A row with condition text but no JSON is skipped. A row with no condition text is stored as
    // null whether or not it has JSON.
    if (StringUtils.isNotEmpty(condition) && StringUtils.isNotEmpty(conJson) && enable) {
     // 构造bd级过滤条件
     MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
     // The JSON tag holds a serialized CRCondition. Its filter part becomes a QFilter for loading
     // the bill, and its expression is kept for checkHighCondition on each entry.
     CRCondition crCondition = SerializationUtils.fromJsonString(conJson, CRCondition.class);
     FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, crCondition.getFilterCondition());
     filterBuilder.buildFilter();
     QFilter filter = filterBuilder.getQFilter();
     highFilterMap.put(filter, crCondition.getExpression());
     billFilter.put(number, highFilterMap);
    } else if (StringUtils.isEmpty(condition) && enable) {
     // 表示没有筛选条件及高级筛选条件
     billFilter.put(number, null);
    }
   }

  }
  return billFilter;
 }

 /**
  * Always throws. The form id tells the client which result form shows the JSON held under "msg",
  * and the simple message is derived from the same text by NegativeTipHelper.
  */
 private static void throwNegativeException(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
  String negativeMsg = null;
  InteractionContext ctx = new InteractionContext();
  // The aggregate and ordinary balances share the same message builder and differ only in the
  // result form; the period balance has its own builder.
  if ("msmod_reserveaggre".equals(args.getRule().getBalanceNo())) {
   ctx.setCustShowFormId("mscommon_bal_opresult");
   negativeMsg = getNegativeDetail(args, msgs);
  } else if (IM_INV_PERIODBALANCE.equals(args.getRule().getBalanceNo())) {
   ctx.setCustShowFormId("im_per_bal_opresult");
   negativeMsg = getPerBalNegativeDetail(args, msgs);
  } else {
   ctx.setCustShowFormId("im_bal_opresult");
   negativeMsg = getNegativeDetail(args, msgs);
  }
  ctx.getCustShowParameter().put("msg", negativeMsg);
  ctx.setSimpleMessage(NegativeTipHelper.dealSimpleMsg(negativeMsg));
  throw new KDInteractionException("", ctx);
 }

 private static DataSet getNegativeBalance(BalanceUpdateArgs args) {
  // 当前更新前余额表 存在负数的数据集合
  DataSet balData = null;
  // Both selectors return only rows where at least one checked figure is negative, with renamed
  // f-prefixed columns that the rest of the class relies on.
  balData = IM_INV_PERIODBALANCE.equals(args.getRule().getBalanceNo()) ? getPerBalDataDataSet(args): getBalDataDataSet(args);
  if (balData == null || !balData.hasNext()) {
   return balData;
  }
  
  // On the aggregate balance, when warehouse is not an aggregation field, there is no warehouse
  // lookup: every row gets isallowpartialneginv "0" and no row is dropped for warehouse settings.
  if ("msmod_reserveaggre".equals(args.getRule().getBalanceNo())) {
      // 按组织，先默认都设置为不允许部分负库存 
      List<String> aggField = ReserveAggregateHelper.getAggregateField();
      if (!aggField.contains("warehouse")) {
          balData = balData.addField("0", "isallowpartialneginv");
          return balData;
      }
  }

  // 关联库存数据对应的仓库设置，用于按仓库的负库存设置过滤
  DataSet forWarehouseData = balData.copy();
  Set<Long> orgIdSet = new HashSet<>(8);
  Set<Long> wareHouseIdSet = new HashSet<>(8);
  // Field indexes are resolved once, so the loop reads each row by position.
  Integer[] rowKeyIndexArray = new Integer[2];
  rowKeyIndexArray[0] = forWarehouseData.getRowMeta().getFieldIndex("forgid");
  rowKeyIndexArray[1] = forWarehouseData.getRowMeta().getFieldIndex("fwarehouseid");
  while (forWarehouseData.hasNext()) {
   Row row = forWarehouseData.next();
   final Long forgid = row.getLong(rowKeyIndexArray[0]);
   final Long wareHouseid = row.getLong(rowKeyIndexArray[1]);
   orgIdSet.add(forgid);
   wareHouseIdSet.add(wareHouseid);
  }
  // The query fetches setup rows for every organization and every warehouse seen, including pairs
  // that never occur together; the two-column join below keeps only the exact organization and
  // warehouse pairs.
  QFilter fs = new QFilter("org", "in", orgIdSet);
  fs.and("warehouse", "in", wareHouseIdSet);
  DataSet warehouseData = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), "im_warehousesetup",
                                                          "org,warehouse,isallowpartialneginv,isallowallneginv", fs.toArray(), null);
  // The left join keeps balance rows that have no setup row; their setup columns are null.
  String[] leftCols = balData.getRowMeta().getFieldNames();
  String[] rightCols = warehouseData.getRowMeta().getFieldNames();
  balData = balData.leftJoin(warehouseData).on("forgid", "org").on("fwarehouseid", "warehouse")
                   .select(leftCols, rightCols).finish();
  // 过滤掉仓库设置面板上允许所有负库存场景 只保留允许部分负库存和都不允许的负库存情况 
  balData = balData.copy().filter(new FilterFunction() {
       @Override
       public boolean test(Row row) {
           // A row is kept when isallowallneginv is null or false, so a warehouse that allows all
           // negative stock drops out here.
           Boolean isAllowAllNeg = row.getBoolean("isallowallneginv");
           if (null == isAllowAllNeg || !isAllowAllNeg) {
               return true;
           }
           return false;
       }
  });

  return balData;
 }

 /**
  * 获取库存余额表中存在负数的数据
  *
  * @param args
  * @return
  */
 private static DataSet getBalDataDataSet(BalanceUpdateArgs args) {
     long s = System.currentTimeMillis();
     DataSet balData = args.getBalData4NegativeCheck(SELECT_COLS);
     long e = System.currentTimeMillis();
     // With INV0007 on, reserve-balance quantities from msmod_reserve_bal_sp are summed per invid
     // and subtracted from both the available and the inventory figures below.
     if (ReserveCommonHelper.getScmParam("INV0007")) {
         // 记录库存余额表id集合
         DataSet balDataCopy = balData.copy();
         List<Long> invIdList = new ArrayList<>(16);
         while(balDataCopy.hasNext()) {
             Row row = balDataCopy.next();
             invIdList.add(row.getLong("id"));
         }
         QFilter spFilter = new QFilter("invid", "in", invIdList);
         // The query is keyed by the ids of the rows returned for the update.
         DataSet spReserveDataSet = QueryServiceHelper.queryDataSet("NegativeChecker.getBalDataDataSet",
                                                                    "msmod_reserve_bal_sp",
                                                                    "invid,baseqty as spbaseqty,qty as spqty,qty2nd as spqty2nd",
                                                                    spFilter.toArray(), null);
         // 库存余额单独查询预留余额表数据（预留余额表invid与更新后库存余额表id）
         if (spReserveDataSet.hasNext()) {
             // 按照invid分组处理
             spReserveDataSet = spReserveDataSet.groupBy(new String[] {"invid"}).sum("spbaseqty").sum("spqty").sum("spqty2nd").finish();
             // 关联更新后库存余额表
             balData = balData.leftJoin(spReserveDataSet).on("id", "invid").
                              select(balData.getRowMeta().getFieldNames(), 
                                     new String[] {"case when spbaseqty is null then 0 else spbaseqty end as spbaseqty",
                                                   "case when spqty is null then 0 else spqty end as spqty",
                                                   "case when spqty2nd is null then 0 else spqty2nd end as spqty2nd"})
                              .finish();
         } else {
             // With no reserve-balance rows, the sp columns are set to zero so the same formulas
             // can be applied.
             balData = balData.addField("0", "spbaseqty").addField("0", "spqty").addField("0", "spqty2nd");
         }
         // 可用量（含预留扣减） 
         balData = balData.addFields(new String[]{"baseqty-lockbaseqty-spbaseqty", "qty-lockqty-spqty", "qty2nd-lockqty2nd-spqty2nd"}, new String[] {"fbaseqty", "fqty", "fqty2nd"});
         // 可用量
         balData = balData.addFields(new String[]{"baseqty-spbaseqty", "qty-spqty", "qty2nd-spqty2nd"}, new String[] {"invbaseqty", "invqty", "invqty2nd"});
     } else {
         // 可用量（含预留扣减） 
         balData = balData.addFields(new String[]{"baseqty-lockbaseqty", "qty-lockqty", "qty2nd-lockqty2nd"}, new String[] {"fbaseqty", "fqty", "fqty2nd"});
         // 可用量
         balData = balData.addFields(new String[]{"baseqty", "qty", "qty2nd"}, new String[] {"invbaseqty", "invqty", "invqty2nd"});
     }
     // Example with INV0007 on: baseqty 10, lockbaseqty 4 and spbaseqty 8 give fbaseqty -2 and
     // invbaseqty 2, while fendbaseqty stays 10; the row passes the filter below because fbaseqty
     // is negative.
     balData = balData.select(new String[]{"id as fid", "keycol as fkeycol", "warehouse as fwarehouseid", "material as fmaterialid", "org as forgid",
             "fbaseqty", "fqty", "fqty2nd", "invbaseqty", "invqty", "invqty2nd", 
             "lockqty", "lockbaseqty", "lockqty2nd", "baseqty as fendbaseqty", "qty as fendqty", "qty2nd as fendqty2nd"});
     // Lock columns are zeroed only after fbaseqty and its peers were computed, so locks still
     // reduce the available quantity but can no longer fail the lock checks or the filter on their
     // own.
     if (!ReserveCommonHelper.isOpenInvDbParam(LOCKQTY_VALIDATE)) {
         // 不开启预占值校验时，预占量直接置为0
         balData = balData.updateFields(new String[] {"lockqty", "lockbaseqty", "lockqty2nd"}, new String[] {"0", "0", "0"});
     }
     // A row is kept if any of the nine figures is negative; all other rows leave the check here.
     balData = balData.filter("fbaseqty < 0 or fqty < 0 or fqty2nd < 0 or invbaseqty < 0 or invqty < 0 or invqty2nd < 0 or lockqty < 0 or lockbaseqty < 0 or lockqty2nd < 0 ");
     return balData;
 }
 
 /**
  * Unlike the ordinary path, this returns null when there are no rows. fbaseqty and its peers come
  * from the *_bal columns, while baseqty stays as the end quantity.
  */
 private static DataSet getPerBalDataDataSet(BalanceUpdateArgs args) {
  DataSet balData = args.getBalData4NegativeCheck(SELECT_PER_COLS);
  if (balData == null || !balData.hasNext()) {
   return null;
  } else {
   balData = balData.select(new String[]{"id as fid", "keycol as fkeycol", "warehouse as fwarehouseid",
           "material as fmaterialid", "org as forgid", "baseqty", "baseqty_bal as fbaseqty", "qty",
           "qty_bal as fqty", "qty2nd", "qty2nd_bal as fqty2nd", "baseqty as fendbaseqty",
           "qty as fendqty", "qty2nd as fendqty2nd"});
   // 先过滤出存在负数的
   balData = balData.filter("fbaseqty < 0 or fqty < 0 or fqty2nd < 0");
   return balData;
  }

 }

 /**
  * Each switch is on only when its parameter's string form equals "true", ignoring case; a missing
  * value leaves the switch off.
  */
 private static NegativeFlag getNeginvParams(Long currentOrgId) {
  NegativeFlag flag = new NegativeFlag();
  // 库存基本数量不能为负
  Object ckBaseQty = getAppParameter(IMAPP_ID, "05", currentOrgId, CHECKBASEQTYNEGIV);
  // 库存数量不能为负
  Object ckQty = getAppParameter(IMAPP_ID, "05", currentOrgId, CHECKQTYNEGIV);
  // 库存辅助数量不能为负
  Object cktndQty = getAppParameter(IMAPP_ID, "05", currentOrgId, CHECKTNDQTYNEGIV);
  flag.setCheckBaseQty(ckBaseQty != null && "true".equalsIgnoreCase(ckBaseQty.toString()));
  flag.setCheckQty(ckQty != null && "true".equalsIgnoreCase(ckQty.toString()));
  flag.setCheckTndQty(cktndQty != null && "true".equalsIgnoreCase(cktndQty.toString()));
  return flag;
 }

 /**
  * Collects the distinct material ids of one organization's held candidates for the in-filter in
  * checkMaterial.
  */
 private static Map<Object, NegativeResult> getMaterialIdMap(List<NegativeResult> results) {
  Map<Object, NegativeResult> materialIdMap = new HashMap<>(results.size());
  for (NegativeResult result : results) {
   // When two results share a material, the later one overwrites the earlier. The caller uses the
   // keys only, and reports every result whose material matches.
   materialIdMap.put(result.getMaterialId(), result);
  }
  return materialIdMap;
 }

 /**
  * For each organization, a held candidate is reported only if its material's inventory info
  * within that organization's base-data scope has isallowneginv "0". Candidates whose material
  * allows negative stock, or that have no such info row, are dropped.
  */
 private static void checkMaterial(BalanceUpdateArgs args, Map<Long, List<NegativeResult>> maybeNotNec, Map<Long, NegativeResult> msgs) {
  QFilter fs = null;
  Map<Object, NegativeResult> materialIdMap = null;
  for (Map.Entry<Long, List<NegativeResult>> result : maybeNotNec.entrySet()) {
   materialIdMap = getMaterialIdMap(result.getValue());
   // The base-data filter limits the query to the material inventory info visible to that
   // organization.
   fs = BaseDataServiceHelper.getBaseDataFilter(ENTITY_MATERIALINVINFO, result.getKey());
   fs.and("masterid", "in", materialIdMap.keySet());
   fs.and("isallowneginv", "=", "0");
   DataSet datas = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), ENTITY_MATERIALINVINFO, "masterid", fs.toArray(), null);
   Set<Object> forbidMaterialIds = new HashSet<>(8);
   for (Row row : datas) {
    forbidMaterialIds.add(row.getLong("masterid"));
   }
   for (NegativeResult held : result.getValue()) {
    if (forbidMaterialIds.contains(held.getMaterialId())) {
     msgs.put(held.getRecordId(), held);
    }
   }
  }
 }
 
 /**
  * 获取更新后的分录数据
  *
  * @param args
  * @param msgMap
  * @return
  */
 private static DataSet getSpData(BalanceUpdateArgs args, Map<Long, NegativeResult> msgMap) {
  // One key per result, taken from getKey, is used to request the updated entries.
  String[] keyStr = new String[msgMap.size()];
  int index = 0;
  for (NegativeResult result : msgMap.values()) {
   keyStr[index++] = result.getKey();
  }
  // Period data comes back unfiltered and with fperiod; the period message builders filter by
  // period instead.
  if (IM_INV_PERIODBALANCE.equals(args.getRule().getBalanceNo())) {
      DataSet record = args.getUpdatedSnapData(new String[] {"fentryid", "fkeycol", "fbillno", "fentryseq", "fperiod"}, 
              new String[] {"baseqty", "qty", "qty2nd"}, keyStr);
      return record;
  }
  DataSet record = args.getUpdatedSnapData(new String[] {"fentryid", "fkeycol", "fbillno", "fentryseq"},
                                            new String[] {"baseqty", "qty", "qty2nd"}, keyStr);
  // Only entries with a negative quantity are kept, so a balance row is listed once per such entry
  // in the update.
  record = record.filter("baseqty < 0 or qty < 0 or qty2nd < 0");
  return record;
 }

 /**
  * Example: a base quantity of -2.500 is shown as 2.5 (absolute value, trailing zeros stripped,
  * plain notation). The parts are joined with a full-width comma and end with a full stop, and a
  * result with no flagged part maps to an empty string.
  */
 private static Map<Long, String> getBalQtyMsg(Map<Long, NegativeResult> results) {
  Map<Long, String> msg = new HashMap<>(results.size());
  NegativeResult result = null;
  for (Map.Entry<Long, NegativeResult> entry : results.entrySet()) {
   String oneMsg = "";
   List<String> strs = new ArrayList<>(4);
   result = entry.getValue();
   if (result.isBaseQtyNegative()) {
    strs.add(ResManager.loadKDString("可用基本数量短缺：{0}", "IM-E-008480", "mpscmm-mscommon-reserve",
                                     result.getBaseQty().abs().stripTrailingZeros().toPlainString()));
   }
   if (result.isQtyNegative()) {
    strs.add(ResManager.loadKDString("可用数量短缺：{0}", "IM-E-273587", "mpscmm-mscommon-reserve",
                                     result.getQty().abs().stripTrailingZeros().toPlainString()));
   }
   if (result.isTndQtyNegative()) {
    strs.add(ResManager.loadKDString("可用辅助数量短缺：{0}", "IM-E-070437", "mpscmm-mscommon-reserve",
                                     result.getTndQty().abs().stripTrailingZeros().toPlainString()));
   }
   if (result.isCheckInvBaseQty()) {
    strs.add(ResManager.loadKDString("库存基本数量不能小于0", "IM-E-711458", "mpscmm-mscommon-reserve"));
   }
   if (result.isCheckInvQty()) {
    strs.add(ResManager.loadKDString("库存数量不能小于0", "IM-E-562880", "mpscmm-mscommon-reserve"));
   }
   if (result.isCheckInvQty2nd()) {
    strs.add(ResManager.loadKDString("库存辅助数量不能小于0", "IM-E-270726", "mpscmm-mscommon-reserve"));
   }
   if (result.isCheckLockBaseQty()) {
    strs.add(ResManager.loadKDString("预留基本数量不能小于0", "IM-E-456086", "mpscmm-mscommon-reserve"));
   }
   if (result.isCheckLockQty()) {
    strs.add(ResManager.loadKDString("预留数量不能小于0", "IM-E-587462", "mpscmm-mscommon-reserve"));
   }
   if (result.isCheckLockQty2nd()) {
    strs.add(ResManager.loadKDString("预留辅助数量不能小于0", "IM-E-474037", "mpscmm-mscommon-reserve"));
   }
   if (CollectionUtils.isNotEmpty(strs)) {
    oneMsg = String.join("，", strs) + "。";
   }
   msg.put(entry.getKey(), oneMsg);
  }
  return msg;
 }

 /**
  * getConfigTip returns a JSON array even when it has no rows, so the default message is used only
  * when no tip fields are configured.
  */
 private static String getNegativeDetail(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
  String msg = getConfigTip(args, msgs);
  if (StringUtils.isNotEmpty(msg)) {
   return msg;
  }
  return getDefaultTip(args, msgs);
 }
 
 private static String getConfigTip(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
  List<Map<String, Object>> resultList = new ArrayList<>();
  List<DynamicObject> tipFileds = getConfig(args);
  if (CollectionUtils.isEmpty(tipFileds)) {
   return null;
  }
  List<Map<String, Object>> confFields = new ArrayList<>(tipFileds.size());
  List<String> fields = new ArrayList<>(tipFileds.size());
  // Each configured field is described once, with its position in seq, and the same list is
  // attached to every message row.
  for (int i = 0; i < tipFileds.size(); i++) {
   Map<String, Object> map = new HashMap<>(8);
   map.put("seq", i);
   map.put("field", tipFileds.get(i).getString("balfield"));
   map.put("fieldName", tipFileds.get(i).getString("balfieldname"));
   map.put("showprop", tipFileds.get(i).getString("showprop"));
   map.put("basedataprop", tipFileds.get(i).getString("basedataprop"));
   confFields.add(map);
   fields.add(tipFileds.get(i).getString("balfield"));
  }
  QFilter fs = new QFilter("id", "in", msgs.keySet());
  BalanceTB tb = args.getRule().getBalanceTB();
  // Reads the display columns of the reported balance rows, then joins them on keycol to the
  // negative entries of the update.
  DataSet balData = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), tb.getName(), getBalanceShowCols(tb), fs.toArray(), null);
  DataSet spData = getSpData(args, msgs);
  DataSet data = balData.join(spData, JoinType.INNER).on("keycol", "fkeycol")
                        .select(balData.getRowMeta().getFieldNames(), spData.getRowMeta().getFieldNames()).finish();
  // Ordering by bill number and entry sequence lists the messages in document order.
  data = data.orderBy(new String[] {"fbillno", "fentryseq"});
  Map<Long, String> msgGroup = getBalQtyMsg(msgs);
  String template = ResManager.loadKDString("%1$s，第%2$s行分录", "NegativeChecker_1", "mpscmm-mscommon-reserve");
  for (Row row : data) {
   Map<String, Object> map = new HashMap<>(8);
   map.put("bill", String.format(template, row.getString("fbillno"), row.get("fentryseq")));
   // qty holds the shortage text built by getBalQtyMsg for this balance id.
   map.put("qty", msgGroup.get(row.getLong("id")));
   map.put("balId", row.getLong("id"));
   map.put("balentityname", tb.getName());
   map.put("config", confFields);
   map.put("fields", fields);
   resultList.add(map);
  }
  return JSONArray.toJSONString(resultList);
 }
 
 /**
  * 获取负库存提示配置中需要提示的余额表字段
  *
  * @param args
  * @return
  */
 private static List<DynamicObject> getConfig(BalanceUpdateArgs args) {
  BalanceTB tb = args.getRule().getBalanceTB();
  // Wrapping the number in commas makes the match whole-name: billscope must list entity numbers
  // separated by commas, with commas at both ends, for an entity to match.
  String billNumStr = "," + args.getRule().getEntityNumber() + ",";
  List<DynamicObject> tipColList = null;
  QFilter qFilter = new QFilter("baltb", "=", tb.getName());
  qFilter.and(new QFilter("enable", "=", "1"));
  DynamicObject[] dynamicObjects =
                                 BusinessDataServiceHelper
                                                          .load("im_negative_tip_cf",
                                                                "id,baltb,billscope,entryentity.id,entryentity.balfield,entryentity.balfieldname,entryentity.tipcol,entryentity.showprop,entryentity.basedataprop",
                                                                qFilter.toArray());
  if (dynamicObjects != null) {
   // If several enabled configurations cover this entity, the last one read replaces tipColList.
   for (DynamicObject config : dynamicObjects) {
    String billScope = config.getString("billscope");
    if (!StringUtils.isEmpty(billScope) && billScope.contains(billNumStr)) {
     DynamicObjectCollection collection = config.getDynamicObjectCollection("entryentity");
     tipColList = collection.stream().filter(item -> item.getBoolean("tipcol")).collect(Collectors.toList());
    }
   }
  }
  List<DynamicObject> list = new ArrayList<>();
  if (CollectionUtils.isNotEmpty(tipColList)) {
   for (DynamicObject dyObj : tipColList) {
    // Only fields that are balance key columns, or keycol itself, are kept as tip fields.
    if (tb.getKeyCols().contains(dyObj.getString("balfield")) || "keycol".equals(dyObj.getString("balfield"))) {
     list.add(dyObj);
    }
   }
  }
  return list;
 }

 /**
  * Builds one message per negative bill entry joined to its balance row: bill number, entry
  * sequence, material name and number, plus the lot number when it is not blank.
  */
 private static String getDefaultTip(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
  List<Map<String, Object>> resultList = new ArrayList<>();
  QFilter fs = new QFilter("id", "in", msgs.keySet());
  BalanceTB tb = args.getRule().getBalanceTB();
  DataSet balData = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), tb.getName(), getBalanceShowCols(tb), fs.toArray(), null);
  DataSet spData = getSpData(args, msgs);
  DataSet data = balData.join(spData, JoinType.INNER).on("keycol", "fkeycol")
                        .select(balData.getRowMeta().getFieldNames(), spData.getRowMeta().getFieldNames()).finish();
  data = data.orderBy(new String[] {"fbillno", "fentryseq"});
  String template = ResManager.loadKDString("%1$s，第%2$s行分录，库存不足：物料：%3$s（%4$s）", "NegativeChecker_0", "scmc-im-business");
  String lotnum = ResManager.loadKDString("，批号：%s", "NegativeChecker_4", "scmc-im-business");
  Map<Long, String> msgGroup = getBalQtyMsg(msgs);
  for (Row row : data) {
   StringBuilder msg = new StringBuilder();
   msg.append(String.format(template, row.getString("fbillno"), row.get("fentryseq"), row.get("material.name"), row.get("material.number")));
   if (StringUtils.isNoneBlank(row.getString("lotnum"))) {
    msg.append(String.format(lotnum, row.getString("lotnum")));
   }
   Map<String, Object> map = new HashMap<>(4);
   map.put("bill", msg.toString());
   map.put("qty", msgGroup.get(row.getLong("id")));
   map.put("balentityname", tb.getName());
   map.put("balId", row.getLong("id"));
   resultList.add(map);
  }
  return JSONArray.toJSONString(resultList);
 }

 /**
  * For an ordinary balance the result is "id,material.number,material.name,keycol,lotnum"; the
  * period table uses lotnumber and period instead, and the period builders read both.
  */
 private static String getBalanceShowCols(BalanceTB tb) {
  StringBuilder sb = new StringBuilder();
  sb.append("id");
  sb.append(",material.number");
  sb.append(",material.name");
  sb.append(",keycol");
  if (IM_INV_PERIODBALANCE.equals(tb.getName())) {
   sb.append(",lotnumber");
   sb.append(",period");
  }
  else {
   sb.append(",lotnum");
  }
  return sb.toString();
 }

 /**
  * Evaluates the expression against one entry row, using the row's own type name as the entry key
  * of the row model.
  */
 public static boolean checkHighCondition(String preCondition, DynamicObject checkObj, MainEntityType checkObjMainEntiy) {

  return checkHighCondition(checkObj.getDynamicObjectType().getName(), checkObjMainEntiy, preCondition, checkObj);
 }

 private static boolean checkHighCondition(String entry, MainEntityType type, String preCondition, DynamicObject dynamicObject) {
  RowDataModel rowDataModel = new RowDataModel(entry, type);
  ExpressionParameter preConditionParam = new ExpressionParameter(preCondition, rowDataModel);
  // The platform function library is set so the expression can call its functions.
  preConditionParam.setFcunLib(FunctionManage.get());
  preConditionParam.setActiveRow(dynamicObject);
  // The expression value is cast to Boolean, so the configured condition must evaluate to a
  // boolean.
  return (Boolean) CalcExprParser.getExpressionValue(preConditionParam);
 }
 
 /**
  * 获取应用参数（适用于有组织的情况，类似不区分组织的情况应直接获取appParam变量）
  *
  * @param appId 应用
  * @param entity 视图类型
  * @param orgId 业务组织id
  * @param key 参数键
  * @return 参数值
  *
  */
 private static Object getAppParameter(final String appId, final String entity, final Long orgId, final String key) {
  // The last AppParam argument is fixed at 0L, and the value is read from the parameter cache.
  AppParam appParam = new AppParam(appId, entity, orgId, 0L);
  return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
 }
 
 /**
  * Works like getNegativeDetail for the period balance: the configured form is used when tip
  * fields exist, the default template otherwise.
  */
 private static String getPerBalNegativeDetail(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
  String msg = getPerBalConfigTip(args, msgs);
  if (StringUtils.isNotEmpty(msg)) {
   return msg;
  }
  return getPerBalDefaultTip(args, msgs);
 }

 /**
  * Differs from getConfigTip only in keeping balance periods not earlier than the bill's period,
  * ordering by period last and adding the period to each message.
  */
 private static String getPerBalConfigTip(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
  List<Map<String, Object>> resultList = new ArrayList<>();
  List<DynamicObject> tipFileds = getConfig(args);
  if (CollectionUtils.isEmpty(tipFileds)) {
   return null;
  }
  List<Map<String, Object>> confFields = new ArrayList<>(tipFileds.size());
  List<String> fields = new ArrayList<>(tipFileds.size());
  for (int i = 0; i < tipFileds.size(); i++) {
   Map<String, Object> map = new HashMap<>(8);
   map.put("seq", i);
   map.put("field", tipFileds.get(i).getString("balfield"));
   map.put("fieldName", tipFileds.get(i).getString("balfieldname"));
   map.put("showprop", tipFileds.get(i).getString("showprop"));
   map.put("basedataprop", tipFileds.get(i).getString("basedataprop"));
   confFields.add(map);
   fields.add(tipFileds.get(i).getString("balfield"));
  }
  QFilter fs = new QFilter("id", "in", msgs.keySet());
  BalanceTB tb = args.getRule().getBalanceTB();
  DataSet balData = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), tb.getName(), getBalanceShowCols(tb), fs.toArray(), null);
  DataSet spData = getSpData(args, msgs);
  DataSet data = balData.join(spData, JoinType.INNER).on("keycol", "fkeycol")
                        .select(balData.getRowMeta().getFieldNames(), spData.getRowMeta().getFieldNames()).finish();
  // 只保留余额期间不早于单据期间的数据
  data =data.filter("period >= fperiod");
  // Ordering by period after bill and entry lists the periods of one bill entry in sequence.
  data = data.orderBy(new String[] {"fbillno", "fentryseq", "period"});
  Map<Long, String> msgGroup = getBalQtyMsg(msgs);
  String template = ResManager.loadKDString("%1$s，第%2$s行分录", "NegativeChecker_1", "mpscmm-mscommon-reserve");
  for (Row row : data) {
   Map<String, Object> map = new HashMap<>(8);
   map.put("bill", String.format(template, row.getString("fbillno"), row.get("fentryseq")));
   map.put("qty", msgGroup.get(row.getLong("id")));
   map.put("balId", row.getLong("id"));
   map.put("balentityname", tb.getName());
   map.put("config", confFields);
   map.put("fields", fields);
   // The period is copied into each message so the result form can tell apart rows of the same
   // entry.
   map.put("period", row.getInteger("period"));
   resultList.add(map);
  }
  return JSONArray.toJSONString(resultList);
 }

 /**
  * Period counterpart of getDefaultTip: same period filter and order as the configured form, with
  * the lot number read from lotnumber.
  */
 private static String getPerBalDefaultTip(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
  List<Map<String, Object>> resultList = new ArrayList<>();
  QFilter fs = new QFilter("id", "in", msgs.keySet());
  BalanceTB tb = args.getRule().getBalanceTB();
  DataSet balData = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), tb.getName(), getBalanceShowCols(tb), fs.toArray(), null);
  DataSet spData = getSpData(args, msgs);
  DataSet data = balData.join(spData, JoinType.INNER).on("keycol", "fkeycol")
                        .select(balData.getRowMeta().getFieldNames(), spData.getRowMeta().getFieldNames()).finish();
  // 只保留余额期间不早于单据期间的数据
  data =data.filter("period >= fperiod");
  data = data.orderBy(new String[] {"fbillno", "fentryseq", "period"});
  String template = ResManager.loadKDString("%1$s，第%2$s行分录，库存不足，物料：%3$s（%4$s）", "NegativeChecker_0", "mpscmm-mscommon-reserve");
  String lotnum = ResManager.loadKDString("，批号：%s", "NegativeChecker_4", "scmc-im-business");
  Map<Long, String> msgGroup = getBalQtyMsg(msgs);
  for (Row row : data) {
   StringBuilder msg = new StringBuilder();
   msg.append(String.format(template, row.getString("fbillno"), row.get("fentryseq"), row.get("material.name"), row.get("material.number")));
   // The lot number is appended only when it is not blank, so entries without a lot show just the
   // material.
   if (StringUtils.isNoneBlank(row.getString("lotnumber"))) {
    msg.append(String.format(lotnum, row.getString("lotnumber")));
   }
   Map<String, Object> map = new HashMap<>(4);
   map.put("bill", msg.toString());
   map.put("qty", msgGroup.get(row.getLong("id")));
   map.put("balentityname", tb.getName());
   map.put("balId", row.getLong("id"));
   map.put("period", row.getInteger("period"));
   resultList.add(map);
  }
  return JSONArray.toJSONString(resultList);
 }
}
