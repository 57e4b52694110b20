/*
 * Builds release rows for msmod_release_record, each drawing down one reserve record in
 * msmod_reserve_record against one entry of the releasing bill identified by formId and ids. The
 * first public match call runs initModel, which fills entryList with one model per bill entry and
 * reads the optional rule's match and sort maps. matchReleaseRecord queries the linked reserve
 * records, splits them into detail, aggregate and forecast sets, joins each with its supply data
 * for sorting, then lets createReleaseRecord consume them entry by entry. matchUnReleaseRecord
 * rebuilds rows from existing release rows, matchTransReleaseRecord starts from
 * msmod_reservetrans, and matchReleaseRecordForCheck repeats the matching while filling a form.
 * Entry quantities, record quantities and ruleMatchKeyMap are mutable state shared by these steps.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

public class RecordReleaseModle {

    /**
     * Entity number of the releasing bill; it is the form queried for entries and also the
     * bill_obj written on every release row and RecordData.
     */
    private String formId;
    /**
     * Optional release rule. When it is null no match or sort keys are read, mergeReleaseRecord
     * and mergeReleaseRecordForAgg return their input unchanged, and the reserve record queries
     * alias s_materiel, s_unit and s_baseunit directly so unit data is still present.
     */
    private DynamicObject releaseRule;
    /**
     * Bill primary keys. They are copied with toArray(new Long[...]) in several places, so every
     * element must be a Long or an ArrayStoreException is thrown.
     */
    private Collection<Object> ids;
    /**
     * Null keeps every entry of the bills; otherwise only entries whose id is contained are
     * loaded. The test uses a Long read from the row, so the collection must hold Long values to
     * match.
     */
    private Collection<Object> entryIds;
    /**
     * Also serves as the initialised flag: each public match method calls initModel only while
     * this is still null.
     */
    private ColsMap colsMap;
    /**
     * Filled once by initModel. createReleaseRecord moves the quantities of these models toward
     * zero in place, so a later call on the same instance sees only what is left.
     */
    private List<RecordBillEntryModel> entryList = new ArrayList<>(16);
    /**
     * 规则匹配字段映射
     */
    private Map<String, String> ruleMatchKeyMap;
    /**
     * 字段排序
     */
    private Map<String, String> ruleSortKeyMap;
    /**
     * 预留释放规则排序
     */
    private Map<String, String> ruleObjSortKeyMap;
    /**
     * Bill field paths taken from the rule's objresentity rows by recordSelectFields; while it is
     * null selectReleaseObjList returns null and no reserve-object lookup happens.
     */
    private Set<String> selectKey;

    /**
     * Converts a released base quantity back into the record's own unit in the partial-release
     * paths, using the record's material, unit and base unit ids.
     */
    private ConvRateContext convRate = new ConvRateContext();

    /**
     * Appended to every supply select unless already chosen as a match or sort key, so rows built
     * after the join can still read materiel, baseunit and unit.
     */
    private final static String[] unitKeys = {"materiel", "baseunit", "unit"};

    private static Log logger = LogFactory.getLog(RecordReleaseModle.class);

    /**
     * Only stores arguments; no query runs until one of the match methods triggers initModel.
     */
    private RecordReleaseModle(String formId, Collection<Object> ids, DynamicObject releaseRule, Collection<Object> entryIds) {
        super();
        this.formId = formId;
        this.ids = ids;
        this.releaseRule = releaseRule;
        this.entryIds = entryIds;
    }

    /**
     * Restricts the release to the given entry ids of the bills.
     */
    public static RecordReleaseModle getInstance(String formId, Collection<Object> ids, DynamicObject releaseRule, Collection<Object> entryIds) {
        return new RecordReleaseModle(formId, ids, releaseRule, entryIds);
    }

    /**
     * Passes null entry ids, so every entry of the bills takes part.
     */
    public static RecordReleaseModle getInstance(String formId, Collection<Object> ids, DynamicObject releaseRule) {
        return new RecordReleaseModle(formId, ids, releaseRule, null);
    }

    /**
     * Loads one RecordBillEntryModel per bill entry. colsMap and both rule maps must be built
     * first because getBillCols4Select reads colsMap and ruleMatchKeyMap to assemble the select
     * list.
     */
    private void initModel() {
        colsMap = ColsMapHelper.findReleaseBillColMap(formId);

        String algoKey = this.getClass().getName() + ":initModel";

        initRuleMatchKeyMap();

        initRuleSortKeyMap();

        // Each returned row is one entry of one bill, since the select list includes the entry id
        // aliased as entryid.
        DataSet billDatas = QueryServiceHelper.queryDataSet(algoKey, formId, getBillCols4Select(), new QFilter("id", "in", ids).toArray(), null);
        while (billDatas.hasNext()) {
            Row next = billDatas.next();

            Long enrtyId = next.getLong("entryid");
            // Entries outside the requested set are skipped before a model is created, so they
            // never reach entryList or the matching.
            if (entryIds != null && !entryIds.contains(enrtyId)) {
                continue;
            }

            RecordBillEntryModel entry = new RecordBillEntryModel();

            entry.setBillId(next.getLong("billid"));
            entry.setEntryId(enrtyId);
            entry.setBillNo(next.getString("billNum"));
            // Missing quantities become zero, so createReleaseRecord can call abs() on them; an
            // entry with zero base quantity releases nothing.
            entry.setBaseQty(next.getBigDecimal("baseqty") == null ? BigDecimal.ZERO : next.getBigDecimal("baseqty"));
            entry.setQty(next.getBigDecimal("qty") == null ? BigDecimal.ZERO : next.getBigDecimal("qty"));
            entry.setQty2nd(next.getBigDecimal("qty2nd") == null ? BigDecimal.ZERO : next.getBigDecimal("qty2nd"));
            Map<String, Object> params = entry.getParams();
            if (params == null) {
                params = new HashMap<>(ruleMatchKeyMap.size());
            }
            // Params are keyed by the standard inventory field name. For baseqty, qty and qty2nd
            // the value comes from the release quantity columns, because getBillCols4Select
            // selects those under the same aliases.
            for (String ruleMatchKey : ruleMatchKeyMap.keySet()) {
                params.put(ruleMatchKey, next.get(ruleMatchKey));
            }
            entry.setParams(params);
            entryList.add(entry);
        }
    }

    /**
     * Maps sort_field_no to sort_way as written in the rule. A repeated field number keeps the
     * last row, and sort keys are later applied in this HashMap's iteration order rather than the
     * order of the rule rows.
     */
    private void initRuleSortKeyMap() {
        ruleSortKeyMap = new HashMap<>(16);
        if (releaseRule == null) {
            return;
        }
        DynamicObjectCollection sortEntry = releaseRule.getDynamicObjectCollection("sort_entry");
        for (DynamicObject rule : sortEntry) {
            ruleSortKeyMap.put(rule.getString("sort_field_no"), rule.getString("sort_way"));
        }
    }

    /**
     * Maps std_inv_col_no (the alias shared by bill, reserve and supply rows) to release_col_no
     * (the bill column path). A repeated standard field keeps the last row; without a rule the map
     * stays empty and no field takes part in matching.
     */
    private void initRuleMatchKeyMap() {
        ruleMatchKeyMap = new HashMap<>(16);
        if (releaseRule == null) {
            return;
        }
        DynamicObjectCollection ruleEntry = releaseRule.getDynamicObjectCollection("rule_entry");
        for (DynamicObject rule : ruleEntry) {
            ruleMatchKeyMap.put(rule.getString("std_inv_col_no"), rule.getString("release_col_no"));
        }
    }

    /**
     * Turns the joined and sorted rows into RecordData in dataset order, which becomes the order
     * createReleaseRecord consumes them. A non-null aggregateField limits params to aggregate
     * fields; the record's quantities are read from base_qty, qty and qty2nd.
     */
    private List<RecordData> buildReleaseRecordData(DataSet recordDatas, List<String> aggregateField) {
        List<RecordData> records = new ArrayList<>(16);
        Field reserveobj = recordDatas.getRowMeta().getField("reserveobj");
        while (recordDatas.hasNext()) {
            Row next = recordDatas.next();

            Long entryId = next.getLong("billentry_id");

            RecordData record = new RecordData();
            record.setPkValue(next.getLong("id"));
            record.setBillId(next.getLong("bill_id"));
            record.setEntryId(entryId);
            record.setBillObjId(formId);

            record.setBaseQty(next.getBigDecimal("base_qty"));
            record.setQty(next.getBigDecimal("qty"));
            record.setQty2nd(next.getBigDecimal("qty2nd"));

            // These columns come from the supply join through unitKeys or, without a rule, from
            // the s_ aliases of the reserve record query.
            record.setMaterialId(next.getLong("materiel"));
            record.setBaseUnitId(next.getLong("baseunit"));
            record.setUnitId(next.getLong("unit"));

            record.setReserveMethod(next.getString("reservemethod"));

            record.setBalObj(next.getString("bal_obj"));
            record.setBalId(next.getLong("bal_id"));
            record.setAggregateId(next.getLong("aggregateid"));
            record.setPredict(next.getBoolean("ispredict"));

            // 数据集不一定带预留对象字段
            if (reserveobj != null) {
                record.setReserveObjId(next.getLong("reserveobj"));
            }

            Map<String, Object> params = record.getParams();
            if (params == null) {
                params = new HashMap<>(ruleMatchKeyMap.size());
            }
            for (String ruleMatchKey : ruleMatchKeyMap.keySet()) {
                // 聚合时只取聚合字段
                if (aggregateField != null && !aggregateField.contains(ruleMatchKey)) {
                    continue;
                }
                params.put(ruleMatchKey, next.get(ruleMatchKey));
            }

            record.setParams(params);
            records.add(record);
        }
        return records;
    }

    /**
     * Builds the select list for the releasing bill. With ruleMatchKeyMap {materiel -> a material
     * column}, the result is "id AS billid,<material column> AS materiel,<entry>.id AS
     * entryid,<qty col> AS qty,<baseqty col> AS baseqty,<qty2nd col> AS qty2nd,<billno col> AS
     * billNum".
     */
    private String getBillCols4Select() {
        StringBuilder srcSelectCols = new StringBuilder();
        Map<String, String> billColMap = colsMap.getBalColMap();

        // 基础字段
        srcSelectCols.append("id").append(" AS ").append("billid");

        // 动态字段
        for (Map.Entry<String, String> ruleMatch : ruleMatchKeyMap.entrySet()) {
            // 排除数量字段
            if (!"baseqty".equals(ruleMatch.getKey()) && !"qty".equals(ruleMatch.getKey()) && !"qty2nd".equals(ruleMatch.getKey())) {
                // The three quantity keys are skipped here because they are selected below under
                // the same aliases, which would otherwise appear twice.
                srcSelectCols.append(',').append(ruleMatch.getValue()).append(" AS ").append(ruleMatch.getKey());
            }
        }

        // 释放字段
        srcSelectCols.append(',').append(billColMap.get("entryentity")).append('.').append("id").append(" AS ").append("entryid");
        srcSelectCols.append(',').append(billColMap.get(MsmodReleasebillEntryConst.getEntryField("qty"))).append(" AS ").append("qty");
        srcSelectCols.append(',').append(billColMap.get(MsmodReleasebillEntryConst.getEntryField("baseqty"))).append(" AS ").append("baseqty");
        srcSelectCols.append(',').append(billColMap.get(MsmodReleasebillEntryConst.getEntryField("qty2nd"))).append(" AS ").append("qty2nd");

        // 单据关键字
        srcSelectCols.append(',').append(billColMap.get("billno")).append(" AS ").append("billNum");
        return srcSelectCols.toString();
    }

    /**
     * Runs initModel on first use and returns an empty list when no entry qualifies. Reserve
     * records are released in three passes (detail, aggregate, forecast), and because entry
     * quantities shrink after each pass, earlier passes take precedence. Example: entry base 10,
     * detail record 6, aggregate record 8 gives releases of 6 and 4 and nothing for forecast
     * records.
     */
    public List<DynamicObject> matchReleaseRecord(DataSet releaseRuleDataSet) {
        if (colsMap == null) {
            initModel();
        }
        if (entryList.isEmpty()) {
            return new ArrayList<>(entryList.size());
        }
        // Entry ids of the loaded entries, passed to getBotpUpPath4EntryId to build bOTPEntryIdMap
        // for matching.
        Set<Long> outEntryIDset = new HashSet<>(entryList.size());
        Map<String, String> balColMap = colsMap.getBalColMap();
        String entryName = balColMap.get("entryentity");
        for (RecordBillEntryModel recordBillEntryModel : entryList) {
            outEntryIDset.add(recordBillEntryModel.getEntryId());
        }
        // Reserve records are searched by the ids that getBotpLinkBillIds returns for these bills,
        // and only records with a positive base quantity remain.
        Set<Object> srcIds = ReserveHelper.getBotpLinkBillIds(formId, ids.toArray(new Long[ids.size()]));
        QFilter recordFilter = new QFilter("bill_id", "in", srcIds);
        recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));

        String selectCols = "id,bal_obj,bal_id,bill_id,billentry_id,base_qty,qty,qty2nd,aggregateid,reservemethod,reserveobjtype,bal_entryid,ispredict,reserveobj";
        if (releaseRule == null) {
            // Without a rule there is no supply join, so material and units are aliased from the
            // reserve record itself.
            selectCols += ",s_materiel as materiel,s_unit as unit,s_baseunit as baseunit,s_unit2nd as unit2nd";
        }
        DataSet recordDataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + ":matchReleaseRecord", "msmod_reserve_record",
                selectCols,
                recordFilter.toArray(), "id");

        // recordSelectFields must run before selectReleaseObjList, because it fills selectKey and
        // ruleObjSortKeyMap.
        if (releaseRule != null) {
            // 读取规则的预留对象排序和选择字段
            recordSelectFields(releaseRule);

            // 预留单据有数据时才查询按对象预留的记录
            DataSet hasReserveBill = QueryServiceHelper.queryDataSet(
                    this.getClass().getName() + ":msmod_reservebill", "msmod_reservebill",
                    "id", null, null).top(1);
            // Records reserved against an object are searched only when msmod_reservebill has at
            // least one row, which spares the object lookup otherwise.
            if (hasReserveBill.hasNext()) {
                // Besides returning the object ids, this call attaches them to the entry models,
                // which later use them in isMatch.
                List<Long> reserveObjList = selectReleaseObjList(entryList);
                QFilter objFilter = null;
                if (reserveObjList != null && reserveObjList.size() != 0) {
                    // Adds records with reservemethod 2 for the collected objects, regardless of
                    // bill_id, and unions them with the bill-linked records.
                    objFilter = new QFilter("reservemethod", "=", "2");
                    objFilter.and("reserveobj", "in", reserveObjList).and(new QFilter("base_qty", ">", BigDecimal.ZERO));
                }
                if (objFilter != null) {
                    DataSet objRecordDataSet = QueryServiceHelper.queryDataSet(
                            this.getClass().getName() + ":matchReleaseRecord", "msmod_reserve_record",
                            selectCols,
                            objFilter.toArray(), "id");
                    if (objRecordDataSet.hasNext()) {
                        recordDataSet = recordDataSet.union(objRecordDataSet);
                    }
                }
            }
        }
        List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
        // No reserve records at all means nothing to release and no upstream path lookup.
        if (!recordDataSet.hasNext()) {
            return releaseList;
        }
        // 有效上游单据，BOTP追溯上游表体主键
        Map<Object, List<Object>> bOTPEntryIdMap = ReserveHelper.getBotpUpPath4EntryId(formId, entryName,
                outEntryIDset.toArray(new Long[outEntryIDset.size()]), ids.toArray(new Long[ids.size()]));
        // Detail pass: records tied to a supply row (bal_id not zero) that are not forecasts.
        DataSet detailRecordDataSet =
                recordDataSet.copy().filter("bal_id != 0 and ispredict = false ");
        if (releaseRuleDataSet == null) {
            // A copy of the rule dataset is passed so the original can still be joined in the
            // aggregate and forecast passes.
            releaseList = dealReleaseList(null, detailRecordDataSet, bOTPEntryIdMap, null);
        } else {
            releaseList = dealReleaseList(releaseRuleDataSet.copy(), detailRecordDataSet, bOTPEntryIdMap, null);
        }
        // Records with bal_id zero are keyed by aggregateid; forecast records without a supply id
        // are handled in this pass.
        DataSet aggRecordDataSet = recordDataSet.copy().filter("bal_id ==0");
        // Snapshot of the full match keys so they can be restored after the narrowing below.
        Map<String, String> fullMatchKeyMap = new HashMap<>(ruleMatchKeyMap);
        if (aggRecordDataSet.hasNext()) {
            List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
            // When aggregation is on, rule fields outside the aggregate field list are removed, so
            // isMatch, getAggregateDataSet and buildReleaseRecordData see only aggregate fields.
            // Example: rule keys {materiel, lot} with aggregate fields [materiel] leaves only
            // materiel.
            if (ReserveAggregateHelper.isAggregate() && releaseRule != null) {
                DynamicObjectCollection ruleEntry = releaseRule.getDynamicObjectCollection("rule_entry");
                for (DynamicObject rule : ruleEntry) {
                    if (!aggregateField.contains(rule.getString("std_inv_col_no"))) {
                        // 非聚合字段不参与匹配
                        ruleMatchKeyMap.keySet().removeIf(key -> key.equals(rule.getString("std_inv_col_no")));
                    }
                }
            }

            if (releaseRuleDataSet == null) {
                releaseList.addAll(dealAggReleaseList(null, aggRecordDataSet, bOTPEntryIdMap, null));
            } else {
                releaseList.addAll(dealAggReleaseList(releaseRuleDataSet.copy(), aggRecordDataSet, bOTPEntryIdMap, null));
            }
            // Restores the full key set for the forecast pass; the restore happens only when the
            // aggregate set had rows, which is also the only case in which keys were removed.
            ruleMatchKeyMap = fullMatchKeyMap;
        }
        // Forecast records are released last, after detail and aggregate records. Forecast records
        // without a source id went with the aggregate records above.
        DataSet predictRecordDataSet = recordDataSet.copy().filter(" ispredict = true and bal_id != 0 ");
        if (releaseRuleDataSet == null) {
            releaseList.addAll(dealReleaseList(null, predictRecordDataSet, bOTPEntryIdMap, null));
        } else {
            releaseList.addAll(dealReleaseList(releaseRuleDataSet, predictRecordDataSet, bOTPEntryIdMap, null));
        }

        // The caller's rule dataset is closed here, so it cannot be reused after this call.
        if (releaseRuleDataSet != null) {
            releaseRuleDataSet.close();
        }
        return releaseList;
    }

    /**
     * Groups the records by bal_obj and bal_id, joins and sorts them with their supply data, turns
     * them into RecordData and lets each entry consume matches in entryList order. All entries
     * share one recordDatas list, so a record drained by one entry is gone for the next.
     */
    private List<DynamicObject> dealReleaseList(DataSet releaseRuleDataSetCopy, DataSet recordDataSet,
                                                Map<Object, List<Object>> bOTPEntryIdMap, List<RecordData> showRecordList) {
        List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
        // 获取来源字段集合
        Set<String> supplierIdSet = new HashSet<>(16);
        // Runs on a copy because reading the dataset consumes it, and the original is merged
        // afterwards.
        Map<String, Set<Object>> balIdMap = getReleaseBalIdMap(recordDataSet.copy(), supplierIdSet);
        // An empty set means the dataset had no rows, so no query or metadata lookup is done.
        if (supplierIdSet.isEmpty()) {
            return releaseList;
        }
        // 动态加载对应库存信息、货源信息
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        DataSet recordDetailDataSet = mergeReleaseRecord(recordDataSet.copy(), supplierIdSet, balIdMap, releaseRule, releaseRuleDataSetCopy);
        List<RecordData> recordDatas = buildReleaseRecordData(recordDetailDataSet, null);

        logger.info("matchReleaseRecord=====recordMap.size()==" + recordDatas.size());
        // Does nothing unless showRecordList is given, which only the check path does.
        getCanReleaseRecordList(bOTPEntryIdMap, showRecordList, recordDatas);
        for (RecordBillEntryModel entry : this.entryList) {
            createReleaseRecord(releaseList, entry, dt, recordDatas, bOTPEntryIdMap);
        }
        return releaseList;
    }

    /**
     * Adds each record that matches at least one entry to showRecordList once, using recordMap to
     * skip records already added. No quantity changes here, so the list shows candidates before
     * consumption.
     */
    private void getCanReleaseRecordList(Map<Object, List<Object>> bOTPEntryIdMap, List<RecordData> showRecordList,
                                         List<RecordData> recordDatas) {
        if (showRecordList != null) {
            Map<Long, Integer> recordMap = new HashMap<>(16);
            for (RecordBillEntryModel entry : this.entryList) {
                Iterator<RecordData> it = recordDatas.iterator();
                Map<String, IDataEntityProperty> invFieldMap = MetadataServiceHelper
                        .getDataEntityType("msmod_std_inv_field").getAllFields();
                while (it.hasNext()) {
                    RecordData record = it.next();

                    long recordId = record.getPkValue();
                    if (recordMap.get(recordId) == null && entry.isMatch(ruleMatchKeyMap.keySet(),
                            entry.getEntryId(), record, bOTPEntryIdMap, invFieldMap)) {
                        showRecordList.add(record);
                        recordMap.put(recordId, 1);
                    }
                }
            }
        }
    }

    /**
     * Same flow as dealReleaseList for aggregate records. The bal id map is discarded; only the
     * non-empty check on supplierIdSet is used, because supply rows are found through aggregateid
     * in getAggregateDataSet.
     */
    private List<DynamicObject> dealAggReleaseList(DataSet releaseRuleDataSet, DataSet recordDataSet,
                                                   Map<Object, List<Object>> bOTPEntryIdMap, List<RecordData> showRecordList) {
        // 获取来源字段集合
        List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
        Set<String> supplierIdSet = new HashSet<>(16);
        getReleaseBalIdMap(recordDataSet.copy(), supplierIdSet);
        if (supplierIdSet.isEmpty()) {
            return releaseList;
        }
        // 动态加载对应库存信息、货源信息
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
        DataSet recordDetailDataSet = mergeReleaseRecordForAgg(recordDataSet.copy(), aggregateField, releaseRule, releaseRuleDataSet);
        List<RecordData> recordDatas = buildReleaseRecordData(recordDetailDataSet, aggregateField);

        logger.info("matchReleaseRecord=====recordMap.size()==" + recordDatas.size());
        getCanReleaseRecordList(bOTPEntryIdMap, showRecordList, recordDatas);
        for (RecordBillEntryModel entry : this.entryList) {
            createReleaseRecord(releaseList, entry, dt, recordDatas, bOTPEntryIdMap);
        }
        return releaseList;
    }

    /**
     * Loads the bills with the selectKey fields and collects the ids of the referenced reserve
     * objects, attaching them to the entry models as it goes. Returns null when selectKey is null.
     * Example: selectKey {"entryentity.proj"} and an entry pointing at project 7 gives that entry
     * ids [0, 7] and a result of [7].
     */
    private List<Long> selectReleaseObjList(List<RecordBillEntryModel> entryList) {
        List<Long> billIdList = new ArrayList<>(entryList.size());
        Map<Long, RecordBillEntryModel> entryMap = new HashMap<>(entryList.size());
        for (RecordBillEntryModel recordBillEntryModel : entryList) {
            billIdList.add(recordBillEntryModel.getBillId());
            entryMap.put(recordBillEntryModel.getEntryId(), recordBillEntryModel);
        }
        List<Long> reserveObjList = null;
        if (selectKey != null) {
            String[] objects = new String[selectKey.size()];
            selectKey.toArray(objects);
            String selectKeyString = StringUtils.join(objects, ",");
            QFilter filter = new QFilter("id", "in", billIdList);
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
                    .loadFromCache(this.formId, selectKeyString, filter.toArray());
            reserveObjList = new ArrayList<>(dynamicObjectMap.size());
            long pkValue = 0L;
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(this.formId);
            for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : dynamicObjectMap.entrySet()) {
                DynamicObject bill = dynamicObjectEntry.getValue();
                for (String select : selectKey) {
                    String[] split = select.split("\\.");

                    // A dotted path whose first part is an entry property is read per entry row;
                    // any other dotted path is read as one value on the bill and collected without
                    // being attached to entries.
                    if (split.length > 1) {
                        IDataEntityProperty prop = entityType.findProperty(split[0]);
                        String entrySel = select.replace(split[0] + ".", "");
                        if (prop instanceof EntryProp) {
                            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(split[0]);
                            for (DynamicObject entry : entrys) {
                                DynamicObject entryObj = entry.getDynamicObject(entrySel);
                                // Entry rows skipped by the entryIds filter have no model and are
                                // ignored.
                                RecordBillEntryModel entryModel = entryMap.get(entry.getPkValue());
                                if (entryModel == null) {
                                    continue;
                                }
                                // The 0 is added only while the list is still empty, so it appears
                                // once per entry and before any real object id.
                                if (entryModel.getReserveObjIds().isEmpty()) {
                                    // 作为空，默认当前单据，无对象约束的预留记录，物料、基本单位、单位
                                    entryModel.addReserveObjIds(0L);
                                }
                                if (entryObj != null) {
                                    pkValue = ((Long) entryObj.getPkValue()).longValue();
                                    entryModel.addReserveObjIds(pkValue);
                                    reserveObjList.add(pkValue);
                                }
                            }
                        } else {
                            DynamicObject reserveObjDyn = bill.getDynamicObject(select);
                            if (reserveObjDyn != null) {
                                pkValue = ((Long) reserveObjDyn.getPkValue()).longValue();
                                reserveObjList.add(pkValue);
                            }
                        }
                    } else {
                        // A plain path is a header field; its object applies to every loaded entry
                        // of the same bill.
                        DynamicObject reserveObjDyn = bill.getDynamicObject(select);
                        if (reserveObjDyn != null) {
                            pkValue = ((Long) reserveObjDyn.getPkValue()).longValue();
                            reserveObjList.add(pkValue);
                            // 单据头上的预留对象对本单据所有分录生效
                            for (RecordBillEntryModel eModel : entryList) {
                                // Ids are compared as strings so a Long bill id matches the loaded
                                // pk regardless of its boxed type.
                                if (String.valueOf(eModel.getBillId()).equals(String.valueOf(bill.getPkValue()))) {
                                    eModel.addReserveObjIds(pkValue);
                                }
                            }
                        }
                    }
                }
            }
        }
        return reserveObjList;
    }

    /**
     * Rebuilds both structures on each call: ruleObjSortKeyMap maps releasetype to priority from
     * entryentity rows, and selectKey collects releasebillfield_no from objresentity rows. A
     * repeated release type keeps the last priority.
     */
    private void recordSelectFields(DynamicObject releaseRule) {
        DynamicObjectCollection sortEntry = releaseRule.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection matObjEntry = releaseRule.getDynamicObjectCollection("objresentity");
        ruleObjSortKeyMap = new HashMap<>(sortEntry.size());
        selectKey = new HashSet<>(matObjEntry.size());
        if (sortEntry.size() > 0) {
            for (DynamicObject rule : sortEntry) {
                ruleObjSortKeyMap.put(rule.getString("releasetype"), rule.getString("priority"));
            }
        }
        if (matObjEntry.size() > 0) {
            for (DynamicObject matObj : matObjEntry) {
                selectKey.add(matObj.getString("releasebillfield_no"));
            }
        }
    }

    /**
     * With a rule, joins the records to their supply rows and orders them; without one the input
     * returns unchanged. Example: resTypeSort "1" and sort {qty -> desc} give sortArray
     * ["reservemethod asc","invqty desc","id asc"] and resPriority ["reservemethod asc","priority
     * asc","invqty desc","id asc"].
     */
    private DataSet mergeReleaseRecord(DataSet recordDataSet, Set<String> supplierIdSet, Map<String, Set<Object>> balIdMap,
                                       DynamicObject releaseRule, DataSet releaseRuleDataSet) {
        if (releaseRule != null) {
            DataSet supplierDataSet = getReleaseSupplierDataSet(supplierIdSet, balIdMap);
            supplierDataSet = supplierDataSet.distinct();
            String resTypeSort = releaseRule.getString("reservetyperelord");
            String[] sortArray = new String[ruleSortKeyMap.size() + 2];
            String[] resPriority = new String[ruleSortKeyMap.size() + 3];
            // Any value other than "1" orders by reservemethod descending.
            if ("1".equals(resTypeSort)) {
                sortArray[0] = "reservemethod asc";
                resPriority[0] = "reservemethod asc";
            } else {
                sortArray[0] = "reservemethod desc";
                resPriority[0] = "reservemethod desc";
            }
            // Slot 1 is filled under the same condition that later uses resPriority, so the array
            // is complete whenever it is used.
            if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
                resPriority[1] = "priority asc";
            }
            int i = 0;
            for (Map.Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
                String key = ruleSortEntry.getKey();
                // Supply quantity columns were aliased with an inv prefix in
                // getReleaseSupplierDataSet, so the sort targets those rather than the record's
                // own quantities.
                if ("qty".equals(key) || "base_qty".equals(key) || "qty2nd".equals(key)) {
                    key = "inv" + key;
                }
                sortArray[i + 1] = key + " " + ruleSortEntry.getValue();
                resPriority[i + 2] = key + " " + ruleSortEntry.getValue();
                i++;
            }
            // id is the final key, so rows that tie on every rule key keep a stable order.
            sortArray[ruleSortKeyMap.size() + 1] = "id asc";
            resPriority[ruleSortKeyMap.size() + 2] = "id asc";
            // The inner join drops reserve records whose bal_entryid has no supply row in the
            // query result, so they cannot be released in this pass.
            recordDataSet = recordDataSet.join(supplierDataSet, JoinType.INNER)
                    .on("bal_entryid", "barId").select(recordDataSet.getRowMeta().getFieldNames(),
                            supplierDataSet.getRowMeta().getFieldNames())
                    .finish().orderBy(sortArray);
            if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
                // The left join keeps records whose reserveobjtype has no rule row; those rows
                // carry no priority value.
                recordDataSet = recordDataSet.join(releaseRuleDataSet, JoinType.LEFT)
                        .on("reserveobjtype", "releasetype").select(recordDataSet.getRowMeta().getFieldNames(),
                                releaseRuleDataSet.getRowMeta().getFieldNames())
                        .finish().orderBy(resPriority);
            }
        }
        return recordDataSet;
    }

    /**
     * Aggregate counterpart of mergeReleaseRecord: it joins on aggregateid against
     * msmod_reserveaggre and sorts only by rule keys that are aggregate fields, with no inv prefix
     * since aggregate columns are selected under their own names.
     */
    private DataSet mergeReleaseRecordForAgg(DataSet recordDataSet, List<String> aggregateField,
                                             DynamicObject releaseRule, DataSet releaseRuleDataSet) {
        if (releaseRule != null) {
            String balNum = "msmod_reserveaggre";
            DataSet supplierDataSet = getAggregateDataSet(recordDataSet.copy(), aggregateField, balNum);
            String resTypeSort = releaseRule.getString("reservetyperelord");
            List<String> sortArray = new ArrayList<>(16);
            List<String> resPriority = new ArrayList<>(16);
            if ("1".equals(resTypeSort)) {
                sortArray.add("reservemethod asc");
                resPriority.add("reservemethod asc");
            } else {
                sortArray.add("reservemethod desc");
                resPriority.add("reservemethod desc");
            }
            if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
                resPriority.add("priority asc");
            }
            // 只按聚合字段排序
            for (Map.Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
                if (aggregateField.contains(ruleSortEntry.getKey())) {
                    sortArray.add(ruleSortEntry.getKey() + " " + ruleSortEntry.getValue());
                    resPriority.add(ruleSortEntry.getKey() + " " + ruleSortEntry.getValue());
                }
            }
            sortArray.add("id asc");
            resPriority.add("id asc");
            recordDataSet = recordDataSet.join(supplierDataSet, JoinType.INNER)
                    .on("aggregateid", "barId")
                    .select(recordDataSet.getRowMeta().getFieldNames(), supplierDataSet.getRowMeta().getFieldNames())
                    .finish().orderBy(sortArray.toArray(new String[sortArray.size()]));
            if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
                recordDataSet = recordDataSet.join(releaseRuleDataSet, JoinType.LEFT)
                        .on("reserveobjtype", "releasetype").select(recordDataSet.getRowMeta().getFieldNames(),
                                releaseRuleDataSet.getRowMeta().getFieldNames())
                        .finish().orderBy(resPriority.toArray(new String[resPriority.size()]));
            }
        }
        return recordDataSet;
    }

    /**
     * Builds one select for msmod_reserveaggre: id as barId, aggregate match keys, unit keys not
     * already selected, and aggregate sort keys that are not match keys. Example: match
     * {materiel}, no sort, aggregate [materiel] gives "id as barId,<materiel col> as
     * materiel,<baseunit col> as baseunit,<unit col> as unit".
     */
    private DataSet getAggregateDataSet(DataSet recordDataSet, List<String> aggregateField, String balNum) {
        Map<String, String> billSelectSqlMap = new HashMap<>(16);
        ColsMap colsMap = ColsMapHelper.findBillColMaps(balNum, "msmod_std_inv_field");
        StringBuilder supplierSelectField = new StringBuilder();
        supplierSelectField.append("id as barId");
        for (String matchKey : ruleMatchKeyMap.keySet()) {
            if (aggregateField.contains(matchKey)) {
                supplierSelectField.append(',').append(colsMap.getByBalCol(matchKey)).append(" as ").append(matchKey);
            }
        }

        for (String unitKey : unitKeys) {
            if (!ruleMatchKeyMap.containsKey(unitKey) && !ruleSortKeyMap.containsKey(unitKey)) {
                supplierSelectField.append(',').append(colsMap.getByBalCol(unitKey)).append(" as ").append(unitKey);
            }
        }
        for (Map.Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
            String sortKey = ruleSortEntry.getKey();
            if (!ruleMatchKeyMap.containsKey(sortKey) && aggregateField.contains(sortKey)) {
                supplierSelectField.append(',').append(colsMap.getByBalCol(sortKey)).append(" as ").append(sortKey);
            }
        }

        billSelectSqlMap.put(balNum, supplierSelectField.toString());
        // Ids come from the records' aggregateid values, so only aggregate rows referenced by
        // these records are loaded.
        Map<String, Set<Object>> balIdMap = getAggregateBalIdMap(recordDataSet, balNum);
        return ReserveHelper.queryObjData(this.getClass().getName() + ":getReleaseSupplierDataSet", balIdMap, billSelectSqlMap);
    }

    /**
     * Collects non-zero aggregateid values under the single key balNum; duplicates collapse in the
     * set, and no rows give an empty map.
     */
    private Map<String, Set<Object>> getAggregateBalIdMap(DataSet recordDataSet, String balNum) {
        Map<String, Set<Object>> balIdMap = new HashMap<>(16);
        while (recordDataSet.hasNext()) {
            Row next = recordDataSet.next();
            if (next.get("aggregateid") == null || next.getLong("aggregateid") == 0) {
                continue;
            }
            Set<Object> balIds = balIdMap.get(balNum);
            if (balIds == null) {
                balIds = new HashSet<>(16);
                balIdMap.put(balNum, balIds);
            }
            balIds.add(next.get("aggregateid"));
        }
        return balIdMap;
    }

    /**
     * 按货源单据标识归集货源主键，并收集货源单据标识
     *
     * @param recordSetCopy
     * @param supplierIdSet
     */
    private Map<String, Set<Object>> getReleaseBalIdMap(DataSet recordSetCopy, Set<String> supplierIdSet) {
        // Every row adds its bal_obj to supplierIdSet, even when its bal_id repeats, so the set
        // lists each supply form exactly once.
        Map<String, Set<Object>> balIdMap = new HashMap<>(16);
        while (recordSetCopy.hasNext()) {
            Row next = recordSetCopy.next();
            String balNum = next.getString("bal_obj");
            supplierIdSet.add(balNum);
            Set<Object> balIds = balIdMap.get(balNum);
            if (balIds == null) {
                balIds = new HashSet<>(16);
                balIdMap.put(balNum, balIds);
            }
            balIds.add(next.get("bal_id"));
        }
        return balIdMap;
    }

    /**
     * Builds one select per supply form and queries them through queryObjData with the collected
     * ids. barId is the entry id when the form has the billentry property, else the header id,
     * which lines up with the records' bal_entryid in the join.
     */
    private DataSet getReleaseSupplierDataSet(Set<String> supplierIdSet, Map<String, Set<Object>> balIdMap) {
        Map<String, ColsMap> supplierColsMap = ColsMapHelper.findBillColMaps(supplierIdSet, "msmod_std_inv_field");
        Map<String, String> billSelectSqlMap = new HashMap<>(16);
        for (Map.Entry<String, ColsMap> entry : supplierColsMap.entrySet()) {
            String formId = entry.getKey();
            ColsMap colsMap = entry.getValue();
            StringBuilder supplierSelectField = new StringBuilder();
            if (MetadataServiceHelper.getDataEntityType(formId).getProperty(colsMap.getBalColMap()
                    .get("billentry")) == null) {
                supplierSelectField.append("id as barId");
            } else {
                supplierSelectField.append(colsMap.getBalColMap().get("billentry") + ".id"
                        + " as barId");
            }
            for (String matchKey : ruleMatchKeyMap.keySet()) {
                // Quantity keys take an inv prefix so they do not collide with the reserve
                // record's own base_qty, qty and qty2nd after the join.
                if ("qty".equals(matchKey) || "base_qty".equals(matchKey) || "qty2nd".equals(matchKey)) {
                    supplierSelectField.append(',').append(colsMap.getByBalCol(matchKey)).append(" as ")
                            .append("inv" + matchKey);
                } else {
                    supplierSelectField.append(',').append(colsMap.getByBalCol(matchKey)).append(" as ")
                            .append(matchKey);
                }
            }
            for (Map.Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
                String sortKey = ruleSortEntry.getKey();
                // Sort keys already selected as match keys are skipped to avoid a repeated alias.
                if (!ruleMatchKeyMap.containsKey(sortKey)) {
                    if ("qty".equals(sortKey) || "base_qty".equals(sortKey) || "qty2nd".equals(sortKey)) {
                        supplierSelectField.append(',').append(colsMap.getByBalCol(sortKey)).append(" as ")
                                .append("inv" + sortKey);
                    } else {
                        supplierSelectField.append(',').append(colsMap.getByBalCol(sortKey)).append(" as ")
                                .append(sortKey);
                    }
                }
            }
            // 增加单位信息
            for (String unitKey : unitKeys) {
                if (!ruleMatchKeyMap.containsKey(unitKey) && !ruleSortKeyMap.containsKey(unitKey)) {
                    supplierSelectField.append(",").append(colsMap.getByBalCol(unitKey)).append(" as ").append(unitKey);
                }
            }
            billSelectSqlMap.put(formId, supplierSelectField.toString());
        }
        return ReserveHelper.queryObjData(this.getClass().getName() + ":getReleaseSupplierDataSet", balIdMap,
                billSelectSqlMap);
    }

    /**
     * Consumes matching records in list order until the entry's base quantity is used up. Example:
     * entry base 10, record A base 6 and record B base 8. A gives 6, is fully used and removed; B
     * gives min(8, 4) = 4 and keeps 4; the next pass returns.
     */
    private void createReleaseRecord(List<DynamicObject> releaseRecordList, RecordBillEntryModel entry, MainEntityType dt,
                                     List<RecordData> recordDatas, Map<Object, List<Object>> bOTPEntryIdMap) {
        // Work is done on absolute values; the entry's own quantities keep their sign and are
        // moved toward zero below.
        BigDecimal baseQty = entry.getBaseQty().abs();
        BigDecimal qty = entry.getQty().abs();
        BigDecimal qty2nd = entry.getQty2nd().abs();
        // 行级释放
        Iterator<RecordData> it = recordDatas.iterator();
        Map<String, IDataEntityProperty> invFieldMap = MetadataServiceHelper
                .getDataEntityType("msmod_std_inv_field").getAllFields();
        while (it.hasNext()) {
            RecordData record = it.next();

            // Checked at the top of the loop, so the last partial record is still written before
            // the method stops.
            if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            // 判断上下游单据的匹配
            if (!entry.isMatch(ruleMatchKeyMap.keySet(), entry.getEntryId(), record, bOTPEntryIdMap, invFieldMap)) {
                continue;
            }

            Long releaseId = record.getReleaseId();
            // A row is created and added only after a match, so each matched record yields one
            // release row.
            DynamicObject releaseRecord = (DynamicObject) dt.createInstance();
            releaseRecordList.add(releaseRecord);
            if (releaseId != null) {
                releaseRecord.set("id", releaseId);
            }
            //预留记录id
            releaseRecord.set("reserve_record", record.getPkValue());
            //释放类型
            releaseRecord.set("release_type", "release");
            //单据标识
            releaseRecord.set("bill_obj", record.getBillObjId());
            //释放单号id
            releaseRecord.set("billid", entry.getBillId());
            // 释放单子分录id
            releaseRecord.set("entryid", entry.getEntryId());
            releaseRecord.set("billno", entry.getBillNo());
            //货源单据标识
            releaseRecord.set("balobj", record.getBalObj());
            //货源单据id
            releaseRecord.set("balid", record.getBalId());
            //汇总表id
            releaseRecord.set("aggregateid", record.getAggregateId());

            //释放类型的操作流程
            releaseRecord.set("op", ThreadCache.get("ReserveOpName"));

            BigDecimal reserveBaseQty = record.getBaseQty();
            BigDecimal reserveQty = record.getQty();
            BigDecimal reserveQty2nd = record.getQty2nd();
            //释放数量
            BigDecimal baseSubQty = setReleaseQty(baseQty, releaseRecord, reserveBaseQty,
                    "base_qty");

            // A positive entry quantity is reduced and a zero or negative one is increased, so
            // either sign moves toward zero. Example: -10 with 4 released becomes -6.
            if (BigDecimal.ZERO.compareTo(entry.getBaseQty()) < 0) {
                entry.setBaseQty(entry.getBaseQty().subtract(baseSubQty));
            } else {
                entry.setBaseQty(entry.getBaseQty().add(baseSubQty));
            }
            // 业务单据剩余未分配数量
            baseQty = baseQty.subtract(baseSubQty);
            reserveBaseQty = reserveBaseQty.subtract(baseSubQty);
            // When the record's base quantity is fully used, its own qty and qty2nd are written
            // unchanged instead of a converted amount, so no conversion rounding is left on the
            // record.
            if (reserveBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                // 单据释放数量
                releaseRecord.set("qty", reserveQty);
                releaseRecord.set("qty2nd", reserveQty2nd);
                qty = qty.subtract(reserveQty);
                qty2nd = qty2nd.subtract(reserveQty2nd);
                if (BigDecimal.ZERO.compareTo(entry.getQty()) < 0) {
                    entry.setQty(entry.getQty().subtract(reserveQty));
                } else {
                    entry.setQty(entry.getQty().add(reserveQty));
                }
                if (BigDecimal.ZERO.compareTo(entry.getQty2nd()) < 0) {
                    entry.setQty2nd(entry.getQty2nd().subtract(reserveQty2nd));
                } else {
                    entry.setQty2nd(entry.getQty2nd().add(reserveQty2nd));
                }
                // 基本记录已经释放完毕，需要从匹配集合中移除
                it.remove();
                continue;
            }

            // Partial use: the released base amount is converted into the record's unit, and the
            // written qty is capped by what the record still holds.
            BigDecimal subQty = convRate.getSrcQty(baseSubQty, record.getMaterialId(), record.getUnitId(),
                    record.getBaseUnitId());
            if (reserveQty == null) {
                reserveQty = BigDecimal.ZERO;
            }
            if (reserveQty.compareTo(subQty) <= 0) {
                releaseRecord.set("qty", reserveQty);
            } else {
                releaseRecord.set("qty", subQty);
            }
            if (reserveQty2nd == null) {
                reserveQty2nd = BigDecimal.ZERO;
            }
            // The second-unit amount is the lesser of the entry's remaining qty2nd and the
            // record's qty2nd, with no unit conversion.
            BigDecimal subQty2nd = setReleaseQty(qty2nd, releaseRecord, reserveQty2nd, "qty2nd");
            if (reserveQty2nd.compareTo(subQty2nd) <= 0) {
                releaseRecord.set("qty2nd", reserveQty2nd);
            } else {
                releaseRecord.set("qty2nd", subQty2nd);
            }
            // 预留记录的剩余预留数量
            record.setBaseQty(reserveBaseQty);
            BigDecimal remainQty = reserveQty.subtract(subQty);
            // 负数不考虑，不能随便负数
            if (BigDecimal.ZERO.compareTo(remainQty) > 0) {
                remainQty = BigDecimal.ZERO;
            }
            record.setQty(remainQty);
            BigDecimal remainQty2nd = reserveQty2nd.subtract(subQty2nd);
            if (BigDecimal.ZERO.compareTo(remainQty2nd) > 0) {
                remainQty2nd = BigDecimal.ZERO;
            }
            record.setQty2nd(remainQty2nd);
            // 业务单据剩余未分配数量
            qty = qty.subtract(subQty);
            qty2nd = qty2nd.subtract(subQty2nd);
            if (BigDecimal.ZERO.compareTo(entry.getQty()) < 0) {
                entry.setQty(entry.getQty().subtract(subQty));
            } else {
                entry.setQty(entry.getQty().add(subQty));
            }
            if (BigDecimal.ZERO.compareTo(entry.getQty2nd()) < 0) {
                entry.setQty2nd(entry.getQty2nd().subtract(subQty2nd));
            } else {
                entry.setQty2nd(entry.getQty2nd().add(subQty2nd));
            }
        }
    }

    /**
     * Builds release rows from the release rows already stored for these bills, grouped by entry
     * id, reusing their ids. The stored rows are queried before the empty check, and entries
     * without stored rows produce nothing.
     */
    public List<DynamicObject> matchUnReleaseRecord() {
        if (colsMap == null) {
            initModel();
        }

        Map<Long, List<RecordData>> recordMap = getReleaseRecord4Entry();

        List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
        if (entryList.isEmpty()) {
            return releaseList;
        }

        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");

        for (RecordBillEntryModel entry : this.entryList) {
            createUnReleaseRecord(releaseList, entry, dt, recordMap);
        }

        logger.info("RecordReleaseModle createUnReleaseRecord==releaseList.size()===" + releaseList.size());
        return releaseList;
    }

    /**
     * Walks the entry's stored release rows in query order until its base quantity is used up,
     * writing each row's existing id and the fixed op "audit". Unlike createReleaseRecord it does
     * not change the entry model's quantities and applies no match check, since rows are already
     * keyed by entry.
     */
    private void createUnReleaseRecord(List<DynamicObject> releaseRecordList, RecordBillEntryModel entry,
                                       MainEntityType dt, Map<Long, List<RecordData>> recordMap) {
        BigDecimal baseQty = entry.getBaseQty().abs();
        BigDecimal qty = entry.getQty() == null ? BigDecimal.ZERO : entry.getQty().abs();
        BigDecimal qty2nd = entry.getQty2nd() == null ? BigDecimal.ZERO : entry.getQty2nd().abs();

        // 行级释放
        List<RecordData> records = recordMap.get(entry.getEntryId());
        if (records == null) {
            return;
        }
        Iterator<RecordData> it = records.iterator();
        while (it.hasNext()) {
            RecordData record = it.next();

            // Checked before each row, so a zero base quantity releases nothing and the last
            // partial row is still written.
            if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            Long releaseId = record.getReleaseId();
            DynamicObject releaseRecord = (DynamicObject) dt.createInstance();
            releaseRecordList.add(releaseRecord);
            releaseRecord.set("id", releaseId);
            //预留记录id
            releaseRecord.set("reserve_record", record.getPkValue());
            //释放类型
            releaseRecord.set("release_type", "release");
            //单据标识
            releaseRecord.set("bill_obj", record.getBillObjId());
            //释放单号id
            releaseRecord.set("billid", entry.getBillId());
            // 释放单子分录id
            releaseRecord.set("entryid", entry.getEntryId());
            releaseRecord.set("op", "audit");

            releaseRecord.set("billno", entry.getBillNo());
            //货源单据标识
            releaseRecord.set("balobj", record.getBalObj());
            //货源单据id
            releaseRecord.set("balid", record.getBalId());
            //汇总表id
            releaseRecord.set("aggregateid", record.getAggregateId());

            BigDecimal reserveBaseQty = record.getBaseQty();
            BigDecimal reserveQty = record.getQty();
            BigDecimal reserveQty2nd = record.getQty2nd();
            //释放数量
            BigDecimal baseSubQty = setReleaseQty(baseQty, releaseRecord, reserveBaseQty,
                    "base_qty");
            // 业务单据剩余未分配数量
            baseQty = baseQty.subtract(baseSubQty);
            reserveBaseQty = reserveBaseQty.subtract(baseSubQty);
            // A fully used row takes its own qty and qty2nd unchanged and is removed from the
            // entry's list.
            if (reserveBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                // 单据释放数量
                releaseRecord.set("qty", reserveQty);
                releaseRecord.set("qty2nd", reserveQty2nd);
                qty = qty.subtract(reserveQty);
                qty2nd = qty2nd.subtract(reserveQty2nd);
                it.remove();
                continue;
            }

            BigDecimal subQty = convRate.getSrcQty(baseSubQty, record.getMaterialId(), record.getUnitId(),
                    record.getBaseUnitId());
            releaseRecord.set("qty", subQty);
            BigDecimal subQty2nd = setReleaseQty(qty2nd, releaseRecord, reserveQty2nd, "qty2nd");

            // 预留记录的剩余预留数量
            record.setBaseQty(reserveBaseQty.subtract(baseSubQty));
            record.setQty(reserveQty.subtract(subQty));
            record.setQty2nd(reserveQty2nd.subtract(subQty2nd));
            // 业务单据剩余未分配数量
            qty = qty.subtract(subQty);
            qty2nd = qty2nd.subtract(subQty2nd);
        }
    }

    /**
     * Reads stored release rows of formId for these bills with a positive base quantity. pkValue
     * holds reserve_record and releaseId holds the release row id, so createUnReleaseRecord writes
     * the same reserve link and row id back.
     */
    private Map<Long, List<RecordData>> getReleaseRecord4Entry() {
        Map<Long, List<RecordData>> recordMap = new HashMap<>(16);
        QFilter recordFilter = new QFilter("billid", "in", ids);
        recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
        recordFilter = recordFilter.and(new QFilter("bill_obj", "=", formId));
        DataSet recordDatas =
                QueryServiceHelper.queryDataSet(this.getClass().getName() + ":getReleaseRecord4Entry", "msmod_release_record",
                        "id,reserve_record,entryid,base_qty,qty,qty2nd,bill_obj,billid,billno,balobj,balid,aggregateid",
                        recordFilter.toArray(), null);
        while (recordDatas.hasNext()) {
            Row next = recordDatas.next();

            Long entryId = next.getLong("entryid");

            List<RecordData> records = recordMap.get(entryId);
            if (records == null) {
                records = new ArrayList<>(16);
                recordMap.put(entryId, records);
            }

            RecordData record = new RecordData();
            record.setPkValue(next.getLong("reserve_record"));
            record.setReleaseId(next.getLong("id"));
            record.setEntryId(entryId);
            record.setBillObjId(formId);

            record.setBaseQty(next.getBigDecimal("base_qty"));
            record.setQty(next.getBigDecimal("qty"));
            record.setQty2nd(next.getBigDecimal("qty2nd"));

            record.setBalObj(next.getString("balobj"));
            record.setBalId(next.getLong("balid"));
            record.setAggregateId(next.getLong("aggregateid"));

            records.add(record);
        }
        return recordMap;
    }

    /**
     * 取两数量中较小者写入释放记录的指定字段
     *
     * @param qty
     * @param releaseRecord
     * @param reserveBaseQty
     * @param releaseQty
     * @return 写入的数量
     */
    private static BigDecimal setReleaseQty(BigDecimal qty, DynamicObject releaseRecord, BigDecimal reserveBaseQty,
                                            String releaseQty) {
        // Writes and returns the smaller amount. Example: remaining 10 and record 6 write 6;
        // remaining 4 and record 8 write 4. The receiver must not be null, and a null qty also
        // throws NullPointerException inside compareTo.
        BigDecimal subQty = reserveBaseQty.min(qty);
        releaseRecord.set(releaseQty, subQty);
        return subQty;
    }

    /**
     * Releases reserve records named by msmod_reservetrans rows (afrecordid) of the bills returned
     * by getBotpLinkBillIds. Forecast records are left out, and detail and aggregate merges both
     * run over the same record dataset, with no bal_id split.
     */
    public List<DynamicObject> matchTransReleaseRecord(DataSet releaseRuleDataSet) {
        if (colsMap == null) {
            initModel();
        }

        List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
        if (entryList.isEmpty()) {
            return releaseList;
        }

        // 有效上游单据，BOTP追溯上游表体主键
        Set<Long> outEntryIDset = new HashSet<>(entryList.size());
        Map<String, String> balColMap = colsMap.getBalColMap();
        String entryName = balColMap.get("entryentity");
        for (RecordBillEntryModel recordBillEntryModel : entryList) {
            outEntryIDset.add(recordBillEntryModel.getEntryId());
        }

        Set<Object> srcIds = ReserveHelper.getBotpLinkBillIds(formId, ids.toArray(new Long[ids.size()]));
        Map<Object, List<Object>> bOTPEntryIdMap =
                ReserveHelper.getBotpUpPath4EntryId(formId, entryName,
                        outEntryIDset.toArray(new Long[outEntryIDset.size()]), ids.toArray(new Long[ids.size()]));

        QFilter transFilter = new QFilter("billid", "in", srcIds);
        DataSet trans = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":matchTransReleaseRecord",
                "msmod_reservetrans", "afrecordid", transFilter.toArray(), null);
        Set<Long> reserveIds = new HashSet<>(16);
        // Reading the dataset consumes it; an empty id set ends the method before any reserve
        // record query.
        trans.forEach(v -> reserveIds.add(v.getLong("afrecordid")));
        if (reserveIds.isEmpty()) {
            return releaseList;
        }

        // 读取规则的预留对象排序和选择字段
        if (releaseRule != null) {
            recordSelectFields(releaseRule);
        }

        List<Long> reserveObjList = selectReleaseObjList(entryList);
        QFilter recordFilter = new QFilter("id", "in", reserveIds);
        recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
        // 预测预留不参与释放
        recordFilter = recordFilter.and(new QFilter("ispredict", "=", false));
        if (reserveObjList != null && reserveObjList.size() != 0) {
            recordFilter.or("reserveobj", "in", reserveObjList).and("reservemethod", "=", "2");
        }

        DataSet recordDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName() + ":matchReleaseRecord", "msmod_reserve_record",
                        "id,bal_obj,bal_id,bill_id,billentry_id,base_qty,qty,qty2nd,aggregateid,reservemethod,reserveobjtype,bal_entryid,ispredict,reserveobj"
                                + (releaseRule == null ? ",s_materiel as materiel,s_unit as unit,s_baseunit as baseunit,s_unit2nd as unit2nd" : ""),
                        recordFilter.toArray(), null);

        // 获取来源字段集合
        Set<String> supplierIdSet = new HashSet<>(16);
        // The record dataset is read through copies because each read consumes it, and it is
        // merged twice below.
        Map<String, Set<Object>> balIdMap = getReleaseBalIdMap(recordDataSet.copy(), supplierIdSet);
        if (supplierIdSet.isEmpty()) {
            return releaseList;
        }
        // 动态加载对应库存信息、货源信息
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        DataSet recordDetailDataSet = mergeReleaseRecord(recordDataSet.copy(), supplierIdSet, balIdMap, releaseRule, releaseRuleDataSet);
        List<RecordData> recordDatas = buildReleaseRecordData(recordDetailDataSet, null);
        // With aggregation on, records are also joined on aggregateid, and those rows are appended
        // after the detail rows, so detail rows are consumed first.
        if (ReserveAggregateHelper.isAggregate()) {
            List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
            DataSet recordAggDataSet = mergeReleaseRecordForAgg(recordDataSet.copy(), aggregateField, releaseRule, releaseRuleDataSet);
            recordDatas.addAll(buildReleaseRecordData(recordAggDataSet, aggregateField));
        }
        logger.info("matchReleaseRecord=====recordMap.size()==" + recordDatas.size());
        for (RecordBillEntryModel entry : this.entryList) {
            createReleaseRecord(releaseList, entry, dt, recordDatas, bOTPEntryIdMap);
        }
        return releaseList;
    }

    // 检测释放匹配结果并展示到页面
    public List<DynamicObject> matchReleaseRecordForCheck(IFormView formView) {
        // Runs the same detail and aggregate matching as matchReleaseRecord and shows the outcome
        // on formView: reserve records in entryentity, usable candidates in entryentity1 and
        // release results in matchentry. Here forecast records with a supply id stay in the detail
        // pass and there is no separate forecast pass.
        if (colsMap == null) {
            initModel();
        }

        if (entryList.isEmpty()) {
            return new ArrayList<>(0);
        }

        // 有效上游单据，BOTP追溯上游表体主键
        Set<Long> outEntryIDset = new HashSet<>(entryList.size());
        Map<String, String> balColMap = colsMap.getBalColMap();
        String entryName = balColMap.get("entryentity");
        for (RecordBillEntryModel recordBillEntryModel : entryList) {
            outEntryIDset.add(recordBillEntryModel.getEntryId());
        }

        DataSet releaseRuleDataSet = null;
        if (releaseRule != null) {
            // Loads the rule's releasetype and priority rows as a dataset shaped for the left join
            // and priority sort in mergeReleaseRecord.
            Object pkValue = releaseRule.getPkValue();
            QFilter qFilter = new QFilter("id", "=", pkValue);
            releaseRuleDataSet = QueryServiceHelper.queryDataSet(ReserveService.class.getName(), "msmod_release_rule",
                    "entryentity.releasetype as releasetype,entryentity.priority as priority",
                    qFilter.toArray(), null);
        }

        Map<Long, Map<String, Object>> recordMap = new HashMap<>(16);
        // Fills the first table and recordMap (record id to all of its columns); a null result
        // means no linked records were found.
        DataSet recordDataSet = getRecordDataSet(formView, recordMap);
        List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
        if (recordDataSet != null && recordDataSet.hasNext()) {
            Map<Object, List<Object>> bOTPEntryIdMap =
                    ReserveHelper.getBotpUpPath4EntryId(formId, entryName,
                            outEntryIDset.toArray(new Long[outEntryIDset.size()]), ids.toArray(new Long[ids.size()]));

            // Unlike matchReleaseRecord, this filter keeps forecast records that have a supply id.
            DataSet detailRecordDataSet = recordDataSet.copy().filter("bal_id != 0");
            List<RecordData> showRecordList = new ArrayList<>(16);
            if (releaseRuleDataSet == null) {
                releaseList = dealReleaseList(null, detailRecordDataSet, bOTPEntryIdMap, showRecordList);
            } else {
                releaseList = dealReleaseList(releaseRuleDataSet.copy(), detailRecordDataSet, bOTPEntryIdMap, showRecordList);
            }
            DataSet aggRecordDataSet = recordDataSet.copy().filter("bal_id ==0");
            if (aggRecordDataSet.hasNext()) {
                List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
                if (ReserveAggregateHelper.isAggregate() && releaseRule != null) {
                    DynamicObjectCollection ruleEntry = releaseRule.getDynamicObjectCollection("rule_entry");
                    for (DynamicObject rule : ruleEntry) {
                        if (!aggregateField.contains(rule.getString("std_inv_col_no"))) {
                            // 非聚合字段不参与匹配
                            ruleMatchKeyMap.keySet().removeIf(key -> key.equals(rule.getString("std_inv_col_no")));
                        }
                    }
                }
                releaseList.addAll(dealAggReleaseList(releaseRuleDataSet, aggRecordDataSet, bOTPEntryIdMap, showRecordList));
            }
            formView.setVisible(true, "userecordflex");

            // With no usable candidates, an empty list is returned even if releaseList already
            // holds rows, and the match table is not filled.
            if (showRecordList.size() == 0) {
                formView.setVisible(false, "entryentity1");

                formView.getModel().setValue("recordinfo1",
                        ResManager.loadKDString("没有可用预留记录。", "ReleaseCheckToolPlugin_17",
                                "mpscmm-mscommon-reserve", new Object[0]));
                formView.setVisible(true, "entryentity21");
                return new ArrayList<>(0);
            } else {
                formView.setVisible(true, "entryentity1");
                formView.setVisible(false, "entryentity21");
            }

            AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
            // The data entity is loaded before deleteEntryData so the old candidate rows can be
            // cleared.
            model.getDataEntity(true);
            model.deleteEntryData("entryentity1");
            // 构造行数据
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i < showRecordList.size(); i++) {
                RecordData recordData = showRecordList.get(i);
                Map<String, Object> record = recordMap.get(recordData.getPkValue());
                // Only ids present in recordMap get a row, which holds for records that came from
                // getRecordDataSet's query.
                if (record != null) {
                    vs.addField("recordid2", new Object[]{record.get("id")});
                    vs.addField("bill_no1", new Object[]{record.get("bill_no")});
                    vs.addField("billentry_seq1", new Object[]{record.get("billentry_seq")});
                    vs.addField("s_materiel1", new Object[]{record.get("s_materiel.number")});
                    vs.addField("s_materialname1", new Object[]{record.get("s_materiel.name")});
                    vs.addField("s_unit1", new Object[]{record.get("s_unit")});
                    vs.addField("qty2", new Object[]{record.get("qty")});
                    vs.addField("s_baseunit1", new Object[]{record.get("s_baseunit")});
                    vs.addField("base_qty2", new Object[]{record.get("base_qty")});
                    vs.addField("s_unit2nd1", new Object[]{record.get("s_unit2nd")});
                    vs.addField("qty2nd2", new Object[]{record.get("qty2nd")});
                    vs.addField("create_date1", new Object[]{record.get("create_date")});
                    vs.addField("bal_obj1", new Object[]{record.get("bal_obj")});
                    vs.addField("bal_id1", new Object[]{record.get("bal_id")});
                    vs.addField("s_billnum1", new Object[]{record.get("s_billnum")});
                    vs.addField("s_entryseq1", new Object[]{record.get("s_entryseq")});
                    vs.addField("aggregateid1", new Object[]{record.get("aggregateid")});
                    vs.addField("reservemethod1", new Object[]{record.get("reservemethod")});
                }
            }
            model.batchCreateNewEntryRow("entryentity1", vs);
            formView.updateView("entryentity1");

            // 预留释放匹配结果
            formView.setVisible(true, "releaseflex");
            String matchEntryName = "matchentry";
            if (releaseList.size() == 0) {
                formView.setVisible(false, matchEntryName);
                formView.getModel().setValue("matchinfo",
                        ResManager.loadKDString("没有预留释放匹配结果。", "ReleaseCheckToolPlugin_14",
                                "mpscmm-mscommon-reserve", new Object[0]));
                formView.setVisible(true, "matchentry3");
                return new ArrayList<>(0);
            } else {
                formView.setVisible(true, matchEntryName);
                formView.setVisible(false, "matchentry3");
            }

            AbstractFormDataModel model1 = (AbstractFormDataModel) formView.getModel();
            model1.getDataEntity(true);
            model1.deleteEntryData(matchEntryName);

            // 构造行数据
            TableValueSetter vs1 = new TableValueSetter();
            // One match table row per release row, with the reserve record, the released
            // quantities and the releasing bill and entry ids.
            for (DynamicObject obj : releaseList) {
                vs1.addField("recordid1", new Object[]{obj.getLong("reserve_record")});
                vs1.addField("qty1", new Object[]{obj.get("qty")});
                vs1.addField("base_qty1", new Object[]{obj.get("base_qty")});
                vs1.addField("qty2nd1", new Object[]{obj.get("qty2nd")});
                vs1.addField("billid", new Object[]{obj.getLong("billid")});
                vs1.addField("entryid", new Object[]{obj.getLong("entryid")});
            }
            model1.batchCreateNewEntryRow(matchEntryName, vs1);
            formView.updateView(matchEntryName);
            return releaseList;
        }
        // Reached when getRecordDataSet found no records; releaseList is still the empty list
        // created above.
        return releaseList;
    }

    /**
     * 查询关联的预留记录并填充到页面分录
     *
     * @param formView
     * @param recordMap
     * @return 预留记录数据集，无记录时返回null
     */
    private DataSet getRecordDataSet(IFormView formView, Map<Long, Map<String, Object>> recordMap) {
        // Uses the same filter and object union as matchReleaseRecord, plus display columns such
        // as bill_no, s_materiel.number and create_date, so the shown records are the ones
        // matching will use.
        Set<Object> srcIds = ReserveHelper.getBotpLinkBillIds(formId, ids.toArray(new Long[ids.size()]));

        QFilter recordFilter = new QFilter("bill_id", "in", srcIds);
        recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));

        String recordSelectCols =
                "id,bal_obj,bal_id,bill_id,billentry_id,base_qty,qty,qty2nd,aggregateid,reservemethod,reserveobjtype,bal_entryid,bill_no,billentry_seq,s_materiel.number,s_materiel.name,s_unit,s_baseunit,s_unit2nd,create_date,s_billnum,s_entryseq,ispredict,reserveobj";
        if (releaseRule == null) {
            recordSelectCols += ",s_materiel as materiel,s_unit as unit,s_baseunit as baseunit,s_unit2nd as unit2nd";
        }
        DataSet recordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":matchReleaseRecord",
                "msmod_reserve_record", recordSelectCols, recordFilter.toArray(), "id");

        if (releaseRule != null) {
            // 读取规则的预留对象排序和选择字段
            recordSelectFields(releaseRule);

            // 预留单据有数据时才查询按对象预留的记录
            DataSet hasReserveBill = QueryServiceHelper.queryDataSet(
                    this.getClass().getName() + ":msmod_reservebill", "msmod_reservebill",
                    "id", null, null).top(1);
            if (hasReserveBill.hasNext()) {
                List<Long> reserveObjList = selectReleaseObjList(entryList);
                QFilter objFilter = null;
                if (reserveObjList != null && reserveObjList.size() != 0) {
                    objFilter = new QFilter("reservemethod", "=", "2");
                    objFilter.and("reserveobj", "in", reserveObjList).and(new QFilter("base_qty", ">", BigDecimal.ZERO));
                }
                if (objFilter != null) {
                    DataSet objRecorddDataSet = QueryServiceHelper.queryDataSet(
                            this.getClass().getName() + ":matchReleaseRecord", "msmod_reserve_record",
                            recordSelectCols,
                            objFilter.toArray(), "id");
                    if (objRecorddDataSet.hasNext()) {
                        recordDataSet = recordDataSet.union(objRecorddDataSet);
                    }
                }
            }
        }

        String recordEntryName = "entryentity";
        // A copy is read for display and recordMap, so the returned dataset stays unread for the
        // matching passes.
        if (recordDataSet.hasNext()) {
            formView.setVisible(true, "recordflex");
            formView.setVisible(true, recordEntryName);
            DataSet recordDataSetCopy = recordDataSet.copy();
            AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
            model.getDataEntity(true);
            model.deleteEntryData(recordEntryName);
            // 构造行数据
            TableValueSetter vs = new TableValueSetter();
            String[] fieldNameArray = recordDataSetCopy.getRowMeta().getFieldNames();
            while (recordDataSetCopy.hasNext()) {
                Row row = recordDataSetCopy.next();
                long recordId = row.getLong("id");
                Map<String, Object> valMap = new HashMap<>(32);
                // Every selected column is stored under its field name, so the candidate table can
                // later show a record without another query.
                for (int i = 0; i < fieldNameArray.length; i++) {
                    valMap.put(fieldNameArray[i], row.get(fieldNameArray[i]));
                }
                recordMap.put(recordId, valMap);

                vs.addField("recordid", new Object[]{recordId});
                vs.addField("bill_no", new Object[]{row.getString("bill_no")});
                vs.addField("billentry_seq", new Object[]{row.get("billentry_seq")});
                vs.addField("s_materiel", new Object[]{row.get("s_materiel.number")});
                vs.addField("s_materialname", new Object[]{row.get("s_materiel.name")});
                vs.addField("s_unit", new Object[]{row.get("s_unit")});
                vs.addField("qty", new Object[]{row.get("qty")});
                vs.addField("s_baseunit", new Object[]{row.get("s_baseunit")});
                vs.addField("base_qty", new Object[]{row.get("base_qty")});
                vs.addField("s_unit2nd", new Object[]{row.get("s_unit2nd")});
                vs.addField("qty2nd", new Object[]{row.get("qty2nd")});
                vs.addField("create_date", new Object[]{row.get("create_date")});
                vs.addField("bal_obj", new Object[]{row.get("bal_obj")});
                vs.addField("bal_id", new Object[]{row.get("bal_id")});
                vs.addField("s_billnum", new Object[]{row.get("s_billnum")});
                vs.addField("s_entryseq", new Object[]{row.get("s_entryseq")});
                vs.addField("aggregateid", new Object[]{row.get("aggregateid")});
                vs.addField("reservemethod", new Object[]{row.getString("reservemethod")});
            }
            model.batchCreateNewEntryRow(recordEntryName, vs);
            formView.updateView(recordEntryName);
            // entryentity2 holds the "no linked reserve record" message and is hidden whenever
            // records exist.
            formView.setVisible(false, "entryentity2");
            return recordDataSet;
        } else {
            formView.setVisible(false, recordEntryName);

            formView.getModel().setValue("recordinfo",
                    ResManager.loadKDString("没有关联预留记录。", "ReleaseCheckToolPlugin_13",
                            "mpscmm-mscommon-reserve", new Object[0]));
            formView.setVisible(true, "entryentity2");
            return null;
        }
    }
}
