/*
 * Releases reservations for given bills, in this order. First it narrows the ids by service
 * configuration. Then, in a transaction of its own, it collects matching release records, either
 * without a rule or per release rule after grouping bills with getValidateReleaseIdListMap. It
 * releases all collected records in one call. Only after that transaction has closed does it write
 * the compensation record for a failure.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.record.RecordReleaseModle;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * 出库预留释放：按预留服务配置过滤单据，按预留释放规则（msmod_release_rule，没有时按分录关联关系）
 * 匹配上游预留记录，释放相应数量。失败时回滚并记释放操作记录（RELEASE）待轮询补偿。
 */
public class ReleaseHelper {

    private static final Log logger = LogFactory.getLog(ReleaseHelper.class);

    private ReleaseHelper() {
    }

    /**
     * @param billName 释放单据
     * @param ids      单据 id（Long 的 JSON 数组）
     * @param option   保留参数（调用方传 null）
     * @param group    服务分组
     * @param opName   操作（null 时不按操作过滤）
     * @param byEntry  是否只释放 entryIds 给出的分录
     * @param entryIds 分录 id（Long 的 JSON 数组）
     */
    public static OperationResult reserveReleaseByBill(String billName, String ids, Object option, String group,
            String opName, boolean byEntry, String entryIds) {
        OperationResult result = new OperationResult();
        // Sets the operation type only when the thread has none, so a type set by an outer caller
        // is kept.
        if (ThreadCache.get("ReserveOpType") == null) {
            ThreadCache.put("ReserveOpType", "release");
        }
        // ids must be a JSON array of Long; malformed JSON makes the parser throw before any work
        // starts.
        Long[] idArr = JSON.parseObject(ids, Long[].class);
        List<Object> idList = ReserveServiceCfgFilterHelper.canReserveBillIds(group, idArr, billName, opName);
        // 同时配置了预留转移服务的单据由转移服务处理
        if (!idList.isEmpty() && "ReleaseReserved".equals(group)) {
            // Works on a copy, so removeAll does not change the list returned by the helper.
            idList = new ArrayList<>(idList);
            idList.removeAll(ReserveServiceCfgFilterHelper.canReserveBillIds("ReserveReplace", idArr, billName, opName));
        }
        // With no bill left, the method returns at once without opening a transaction or writing a
        // record.
        if (idList.isEmpty()) {
            return result;
        }
        // Entry ids are parsed only when byEntry is true and entryIds is given; otherwise null is
        // passed on to the matching.
        List<Object> entryIdList = byEntry && entryIds != null ? Arrays.asList((Object[]) JSON.parseObject(entryIds, Long[].class)) : null;
        // requiresNew gives this work its own transaction, so markRollback below undoes only the
        // release writes, not the caller's.
        try (TXHandle tx = TX.requiresNew("ReleaseHelper.reserveReleaseByBill")) {
            try {
                Map<Object, DynamicObject> ruleMap = BusinessDataServiceHelper.loadFromCache("msmod_release_rule",
                        new QFilter("release_bill", "=", billName).and("enable", "=", "1").toArray());
                List<DynamicObject> releaseList = new ArrayList<>(16);
                // No enabled rule for this bill means the records are matched with a null rule and
                // a null rule DataSet.
                if (ruleMap == null || ruleMap.isEmpty()) {
                    releaseList.addAll(RecordReleaseModle.getInstance(billName, idList, null, entryIdList)
                            .matchReleaseRecord(null));
                } else {
                    // Full bills are loaded so each rule's condition can be checked against them.
                    DynamicObject[] bills = BusinessDataServiceHelper.load(idList.toArray(),
                            kd.bos.entity.EntityMetadataCache.getDataEntityType(billName));
                    for (Map.Entry<Object, List<Object>> entry : getValidateReleaseIdListMap(Arrays.asList(bills), ruleMap).entrySet()) {
                        // A rule that matched no bill still has an entry in the map, so it is
                        // skipped here.
                        if (entry.getValue().isEmpty()) {
                            continue;
                        }
                        // Reads the release types and priorities of the current rule and passes
                        // them to the matcher for that rule's bills.
                        DataSet releaseRuleDataSet = QueryServiceHelper.queryDataSet(ReserveService.class.getName(),
                                "msmod_release_rule", "entryentity.releasetype as releasetype,entryentity.priority as priority",
                                new QFilter("id", "=", entry.getKey()).toArray(), null);
                        releaseList.addAll(RecordReleaseModle.getInstance(billName, entry.getValue(),
                                ruleMap.get(entry.getKey()), entryIdList).matchReleaseRecord(releaseRuleDataSet));
                    }
                }
                // Releases every record collected across all rules in a single call, inside the
                // same transaction.
                ReserveRecordHandler.reserveReleaseQty(releaseList);
            } catch (RuntimeException e) {
                logger.error("预留释放失败", e);
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("预留释放失败，", "MpsReserveService_0", "mpscmm-mscommon-reserve")
                        + e.getMessage());
            }
        }
        // Runs after the try-with-resources has closed the transaction, so the operation record
        // and the compensation call are not undone by the rollback.
        if (!result.isSuccess()) {
            DynamicObject opRecord = ReserveService.buildReleaseOpRecord(billName, ids, "RELEASE");
            ReserveService.releaseReserveRollBack(opRecord.getLong("id"), billName, ids);
        }
        return result;
    }

    /**
     * 各释放规则适用的单据：规则的过滤条件（condition，空为全部）符合的单据，每张单据归第一个符合的规则（按编码）
     */
    public static Map<Object, List<Object>> getValidateReleaseIdListMap(List<DynamicObject> bills,
            Map<Object, DynamicObject> rules) {
        // Rules are sorted by number as strings, so "R10" comes before "R9". A rule with no number
        // sorts as the text "null".
        List<DynamicObject> ruleList = new ArrayList<>(rules.values());
        ruleList.sort((a, b) -> String.valueOf(a.getString("number")).compareTo(String.valueOf(b.getString("number"))));
        // LinkedHashMap keeps the sorted rule order. Every rule gets an entry, even when its list
        // is empty.
        Map<Object, List<Object>> result = new LinkedHashMap<>(rules.size());
        List<Object> assigned = new ArrayList<>(bills.size());
        for (DynamicObject rule : ruleList) {
            List<Object> ruleBills = new ArrayList<>(bills.size());
            for (DynamicObject bill : bills) {
                Object pk = bill.getPkValue();
                // Once a bill is assigned to a rule, later rules skip it, so each bill lands under
                // at most one rule.
                if (assigned.contains(pk)) {
                    continue;
                }
                String billName = bill.getDataEntityType().getName();
                // The condition is parsed again for each bill and rule pair.
                QFilter filter = FilterParser.parseFilter(rule.getString("condition"), billName);
                // Each test is a separate exists query that combines the rule filter with the
                // bill's id; with R rules and B bills this is up to R×B queries.
                if (QueryServiceHelper.exists(billName, new QFilter[] {filter, new QFilter("id", "=", pk)})) {
                    ruleBills.add(pk);
                    assigned.add(pk);
                }
            }
            result.put(rule.getPkValue(), ruleBills);
        }
        return result;
    }
}
