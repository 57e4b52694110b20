/*
 * Builds pricing requests from business documents, sends them to the remote quote service, and
 * writes the returned prices back onto the documents. Data moves in three steps. First, a pricing
 * scheme is fetched per organization; it holds header, entry and result field paths and price
 * positions. Next, each document is flattened into one map per entry row, with header values
 * merged in, and these maps are sent to the quote service. Finally, result keys joined by "$$" are
 * split back into document or entry ids and the matching fields are set. Documents and rows
 * lacking a primary key get a fresh global id before being read, so results can be matched to
 * them.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds only static members; the methods share data solely through the maps passed between them,
 * such as the per-organization scheme map and the per-organization result map.
 */
public class FetchPriceHelper {

    private static final Log logger = LogFactory.getLog(FetchPriceHelper.class);

    /**
     * Key in a scheme map whose value is the list of dotted header field paths read from each
     * document, starting at the document itself.
     */
    private static String HEAD_FLAG = "header";

    /**
     * Key in a scheme map whose value is the list of dotted entry field paths; the first segment
     * of each path names the entry collection.
     */
    private static String ENTRY_FLAG = "entry";

    /**
     * Key in a scheme map whose value is the list of result field paths that the quote service
     * fills; autoQuote uses them to decide which rows may be overwritten.
     */
    private static String RESULT_FLAG = "result";

    /**
     * split string
     */
    public static final String SPLIT = "\\.";

    /**
     * separator of result of price
     */
    private static final String QUOTE_RESULT_SEPARATOR = "\\$\\$";

    /**
     * Unescaped form of the result separator, used to build result keys that are looked up
     * directly instead of split.
     */
    private static final String RESULT_SPLIT = "$$";
    /**
     * 是否覆盖key
     */
    private static final String ISCOVER_KEY = "iscover";

    private static final Log LOGGER = LogFactory.getLog(FetchPriceHelper.class);

    /**
     * Key in the caller's parameter map naming the default position to use when the scheme itself
     * has none.
     */
    private static final String APPOINT_DEFAULT_PRICEPOSITION = "appoint_default_priceposition";

    /**
     * Key in the caller's parameter map holding extra positions as a comma-separated string.
     */
    private static final String APPOINT_OTHER_PRICEPOSITION = "appoint_other_priceposition";

    /**
     * Key in a scheme map holding its own default position; other positions appear as nested
     * scheme maps keyed by the position name.
     */
    private static final String PRICE_POSITION_KEY = "priceposition";

    /**
     * 头 取价定位值
     */
    private static final String HEAD_POSITION_VALUE = "headposition";

    /**
     * 获取取价方案
     * 
     * @param orgIds
     * @param entityType
     * @return
     */
    @SdkDeprecated
    public static Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgIds, String entityType) {
        LOGGER.info("fetchquotekey start==" + TimeServiceHelper.now());
        // A fresh empty map is passed, so callers cannot supply extra quote parameters through
        // this overload.
        Map<String, Object> quoteParam = new HashMap<>(16);
        // The organization ids travel as a Long array; the result is cast to a map keyed by
        // organization id, and each value carries a "success" flag plus the field lists.
        Map<Long, Map<String, Object>> priceMapKey = (Map)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "QuoteService", "queryMapKeyIgnoreExp",
            new Object[] {orgIds.toArray(new Long[orgIds.size()]), entityType, quoteParam});
        LOGGER.info("fetchquotekey end==" + TimeServiceHelper.now());
        return priceMapKey;
    }

    public static Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgIds, String entityType,
        Map<String, Object> quoteParam) {
        // A null parameter map is replaced, so the remote service always receives a map.
        if (quoteParam == null) {
            quoteParam = new HashMap<String, Object>();
        }
        LOGGER.info("fetchquotekey start==" + TimeServiceHelper.now());
        Map<Long, Map<String, Object>> priceMapKey = (Map)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "QuoteService", "queryMapKeyIgnoreExp",
            new Object[] {orgIds.toArray(new Long[orgIds.size()]), entityType, quoteParam});
        LOGGER.info("fetchquotekey end==" + TimeServiceHelper.now());
        return priceMapKey;
    }

    /**
     * 获取取价方案
     * 
     * @param orgIds
     * @param entityType
     * @param includeExpInfo true 包含无取价方案的公司；false 不包含无取价方案的公司
     * @return
     */
    public static Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgIds, String entityType,
        boolean includeExpInfo) {
        // Delegates to the two-argument overload, so no caller parameters reach the quote service
        // on this path.
        Map<Long, Map<String, Object>> priceMapKey = fetchPriceConditonKey(orgIds, entityType);
        if (includeExpInfo) {
            return priceMapKey;
        } else {
            // Keys are collected first and removed afterwards, because removing from the map
            // inside its own forEach would throw ConcurrentModificationException.
            List<Long> removeKey = new ArrayList<>(priceMapKey.size());
            priceMapKey.forEach((k, v) -> {
                // An organization is dropped when its "success" value is missing or Boolean.FALSE;
                // any other value, including a non-Boolean, keeps it.
                if (v.get("success") == null || Boolean.FALSE.equals(v.get("success"))) {
                    removeKey.add(k);
                }
            });
            removeKey.forEach(rk -> {
                Map map = priceMapKey.remove(rk);
            });
            LOGGER.info("priceMapKey.size()==" + priceMapKey.size());
            // An empty result becomes null, not an empty map; for example, if organizations 1 and
            // 2 both fail, callers such as integrationFetchPrice get null and stop.
            if (priceMapKey.size() == 0) {
                return null;
            } else {
                return priceMapKey;
            }
        }
    }

    public static Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgIds, String entityType,
        boolean includeExpInfo, Map<String, Object> quoteParam) {
        // Same filtering as the overload above, but the caller's parameter map is forwarded to the
        // remote call.
        Map<Long, Map<String, Object>> priceMapKey = fetchPriceConditonKey(orgIds, entityType, quoteParam);
        if (includeExpInfo) {
            return priceMapKey;
        } else {
            List<Long> removeKey = new ArrayList<>(priceMapKey.size());
            priceMapKey.forEach((k, v) -> {
                if (v.get("success") == null || Boolean.FALSE.equals(v.get("success"))) {
                    removeKey.add(k);
                }
            });
            removeKey.forEach(rk -> {
                Map map = priceMapKey.remove(rk);
            });
            LOGGER.info("priceMapKey.size()==" + priceMapKey.size());
            if (priceMapKey.size() == 0) {
                return null;
            } else {
                return priceMapKey;
            }
        }
    }

    /**
     * 封装取价方案字段的值
     *
     * @param priceMapKey
     * @param billMap
     */
    public static Map<Long, List<Map<String, Object>>> buildMap4Entry(Map<Long, Map<String, Object>> priceMapKey,
        Map<Long, List<DynamicObject>> billMap) {
        // The result is keyed by organization id; each list holds one map per entry row, or one
        // map per document when there are no entry keys or no rows.
        Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<>();
        priceMapKey.forEach((k, v) -> {
            List<Map<String, Object>> parasList = new ArrayList<>();
            // Organizations present in the scheme but absent from billMap still get an empty list.
            List<DynamicObject> bills = billMap.get(k);

            String entryName = "";
            List<String> entryKeys = (List)v.get(ENTRY_FLAG);
            if (entryKeys != null && entryKeys.size() > 0) {
                // Only the collection named by the first entry path is read; for example,
                // "billentry.material.number" selects "billentry", and every entry key is then
                // read from that collection.
                String[] fields = entryKeys.get(0).split(SPLIT);
                entryName = fields[0];
            }
            // 遍历单据
            for (int i = 0; bills != null && i < bills.size(); i++) {
                DynamicObject bill = bills.get(i);

                Map<String, Object> headMap = new HashMap<>();
                if (v.get(HEAD_FLAG) != null) {
                    List<String> headKeys = (List)v.get(HEAD_FLAG);
                    // The document gets a global id first if it has none, so an "id" header path
                    // and the later result keys have a value to refer to.
                    genPKValue(bill);
                    headKeys.forEach(l -> {
                        // Header paths are resolved from index 0 against the document, while entry
                        // paths below start at index 1 because their first segment is the
                        // collection name.
                        headMap.put(l, getValue(l.split(SPLIT), 0, bill));
                    });
                }

                if (StringUtils.isNotEmpty(entryName)) {
                    DynamicObjectCollection col = bill.getDynamicObjectCollection(entryName);
                    if (col != null && col.size() > 0) {
                        // 存在分录行
                        for (int j = 0; col != null && j < col.size(); j++) {
                            Map<String, Object> map = new HashMap<>();
                            DynamicObject entryInfo = (DynamicObject)col.get(j);

                            // Each row also receives an id if missing, so results keyed by entry
                            // id can be matched back to it.
                            genPKValue(entryInfo);
                            entryKeys.forEach(l -> {
                                map.put(l, getValue(l.split(SPLIT), 1, entryInfo));
                            });
                            // 将表头的值赋值到每一行的数据中
                            map.putAll(headMap);
                            parasList.add(map);
                        }
                    } else {
                        // 没有分录行
                        parasList.add(headMap);
                    }
                } else {
                    // With no entry fields in the scheme, each document contributes only its
                    // header map.
                    parasList.add(headMap);
                }

            }
            propertiesMap.put(k, parasList);
        });
        return propertiesMap;
    }

    /**
     * 按调用者指定的取价定位封装取价方案字段的值
     *
     * @param priceMapKey
     * @param billMap
     * @param position
     */
    public static Map<Long, List<Map<String, Object>>> buildMap4EntryByPosition(Map<Long, Map<String, Object>> priceMapKey,
        Map<Long, List<DynamicObject>> billMap, String position) {
        Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<>();
        priceMapKey.forEach((k, value) -> {
            List<Map<String, Object>> parasList = new ArrayList<>();
            List<DynamicObject> bills = billMap.get(k);

            String entryName = "";
            // The scheme section is chosen by position: the whole scheme when its own default
            // position matches, otherwise the nested map stored under the position name.
            Map<String, Object> v = getPriceMapKeyByPosition(value, position);
            // With no section for the position, entryKeys stays null and each document contributes
            // a header map only.
            List<String> entryKeys = v != null ? (List)v.get(ENTRY_FLAG) : null;
            if (entryKeys != null && entryKeys.size() > 0) {
                String[] fields = entryKeys.get(0).split(SPLIT);
                entryName = fields[0];
            }
            // 遍历单据
            for (int i = 0; bills != null && i < bills.size(); i++) {
                DynamicObject bill = bills.get(i);

                Map<String, Object> headMap = new HashMap<>();
                // v can be null when the position is unknown to the scheme; then no header values
                // are read.
                if (v != null && v.get(HEAD_FLAG) != null) {
                    List<String> headKeys = (List)v.get(HEAD_FLAG);
                    genPKValue(bill);
                    headKeys.forEach(l -> {
                        headMap.put(l, getValue(l.split(SPLIT), 0, bill));
                    });
                }

                // entryName comes from this position's section, so another position's collection
                // produces different rows from the same documents.
                if (StringUtils.isNotEmpty(entryName)) {
                    DynamicObjectCollection col = bill.getDynamicObjectCollection(entryName);
                    if (col != null && col.size() > 0) {
                        // 存在分录行
                        for (int j = 0; col != null && j < col.size(); j++) {
                            Map<String, Object> map = new HashMap<>();
                            DynamicObject entryInfo = (DynamicObject)col.get(j);

                            genPKValue(entryInfo);
                            entryKeys.forEach(l -> {
                                map.put(l, getValue(l.split(SPLIT), 1, entryInfo));
                            });
                            // 将表头的值赋值到每一行的数据中
                            map.putAll(headMap);
                            parasList.add(map);
                        }
                    } else {
                        // 没有分录行
                        parasList.add(headMap);
                    }
                } else {
                    parasList.add(headMap);
                }

            }
            propertiesMap.put(k, parasList);
        });
        return propertiesMap;
    }

    /**
     * 执行取价方案
     * 
     * @param entityType
     * @param propertiesMap
     * @return
     */
    public static Map<Long, Map<String, Object>> fetchPrice(String entityType,
        Map<Long, List<Map<String, Object>>> propertiesMap, Map<String, Object> quoteOtherParam) {
        LOGGER.info("fetchPrice start==" + TimeServiceHelper.now());
        // The result is keyed by organization id; each value holds a "success" flag and result
        // entries keyed as ids and field name joined by "$$", which bindDataToModel parses.
        Map<Long, Map<String, Object>> priceMapObj = (Map<Long, Map<String, Object>>)DispatchServiceHelper
            .invokeBizService("mpscmm", "msbd", "QuoteService", "quoteByMapIgnoreExpWithParam",
                new Object[] {propertiesMap, entityType, quoteOtherParam});
        LOGGER.info("fetchPrice end==" + TimeServiceHelper.now());
        return priceMapObj;
    }

    /**
     * 传入单据，自动根据公司和单据类型获取价格
     * 
     * @param billMap key值为公司ID，只能获取默认定位的价格
     * @param entityType 单据类型（实体名）
     * @return
     */
    public static Map<Long, Map<String, Object>> integrationFetchPrice(Map<Long, List<DynamicObject>> billMap,
        String entityType, Map<String, Object> quoteOtherParam) {
        // The keys of billMap serve as the organization ids for the scheme lookup.
        Set<Long> orgIds = billMap.keySet();
        if (quoteOtherParam == null) {
            quoteOtherParam = new HashMap<>();
        }
        // 取价方案
        Map<Long, Map<String, Object>> priceMapKey = fetchPriceConditonKey(orgIds, entityType, false, quoteOtherParam);
        if (priceMapKey == null) {
            return null;
        }
        // 获取单据Map
        Map<Long, List<Map<String, Object>>> propertiesMap = buildMap4Entry(priceMapKey, billMap);
        // 获取取价结果
        Map<Long, Map<String, Object>> result = fetchPrice(entityType, propertiesMap, quoteOtherParam);
        return result;
    }

    /**
     * 按公司逐个自动取价并回写到单据
     * 
     * @param billMap
     * @param entityType
     */
    @SdkDeprecated
    public static Map<Long, Map<String, Object>> updateBillPriceInfo(Map<Long, List<DynamicObject>> billMap,
        String entityType, Map<String, Object> quoteOtherParam) {
        // Merges the per-organization results; each autoQuote result is keyed by its own
        // organization id, so organizations do not overwrite one another.
        Map<Long, Map<String, Object>> result = new HashMap<>();
        billMap.forEach((org, bills) -> {
            // The same quoteOtherParam map is handed to every call, and autoQuote adds entries
            // such as "auto" and the other-position maps to it, so those entries are still present
            // for the next organization.
            Map<Long, Map<String, Object>> subResult = autoQuote(org, bills.toArray(new DynamicObject[bills.size()]), entityType, quoteOtherParam);
            result.putAll(subResult);
        });
        return result;
    }

    /**
     * 自动取价逻辑
     *
     * @param orgID
     * @param bills
     * @param entityType
     */
    private static Map<Long, Map<String, Object>> autoQuote(Long orgID, DynamicObject[] bills, String entityType, Map<String, Object> quoteOtherParam) {
        // A null parameter map is replaced locally only; the caller's variable stays null.
        if (quoteOtherParam == null) {
            quoteOtherParam = new HashMap<>(16);
        }
        LOGGER.info(getLogMsg("\u771f\u6b63\u5f00\u59cb\u81ea\u52a8\u53d6\u4ef7"));
        Set<Long> orgIDSet = new HashSet<>(1);
        orgIDSet.add(orgID);
        // On failure the raw scheme map is returned, so the caller can read the failure entry for
        // this organization.
        Map<Long, Map<String, Object>> priceMapKey = fetchPriceConditonKey(orgIDSet, entityType, quoteOtherParam);
        Map<String, Object> tempKey = priceMapKey != null ? priceMapKey.get(orgID) : null;
        if (tempKey == null || tempKey.get("success") == null || Boolean.FALSE.equals(tempKey.get("success"))) {
            logger.info("quote process has exception");
            return priceMapKey;
        }
        // 默认取取价定位，若无取调用者传入的取价定位
        String defaultPosition = confirmDefaultPostion(tempKey, quoteOtherParam);
        if (StringUtils.isEmpty(defaultPosition)) {
            logger.info("quote defaultPosition not exists");
            return priceMapKey;
        }
        // 取调用者传入的其他取价定位的取价
        Set<String> otherPositions = collectOtherPostions(tempKey, quoteOtherParam);
        // The default position and the caller's extra positions form one set; it drives id
        // assignment and the choice of rows that may be overwritten.
        Set<String> allPositions = new HashSet<>(otherPositions.size() + 1);
        allPositions.add(defaultPosition);
        allPositions.addAll(otherPositions);
        if (allPositions.size() == 0) {
            logger.info("quotePosition not exists");
            return priceMapKey;
        }

        // pkToBill maps document ids to documents, and pkToBillEntry maps row ids to rows across
        // every entry position, so results can be written back by id.
        Map<Long, DynamicObject> pkToBill = new HashMap<>(bills.length);
        Map<Long, DynamicObject> pkToBillEntry = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            // Assigns missing ids to documents and to rows of each entry position before any
            // request is built, so the ids sent and the ids returned match.
            Long pk = setBillPkValue(bill, pkToBillEntry, allPositions);
            pkToBill.put(pk, bill);
        }
        // headQuote maps a document id to true when every decimal header result field is zero,
        // which allows header write-back.
        Map<Long, Boolean> headQuote = new HashMap<>(bills.length);
        // For each entry position, maps a document id to the seq numbers of rows whose price
        // fields are all zero.
        Map<String, Map<Long, List<Integer>>> positionEntryQuoteRows = new HashMap<>(allPositions.size());
        // 按取价定位划分，记录表头及需要取价的分录行号
        for (String position : allPositions) {
            Map<String, Object> subKey = getPriceMapKeyByPosition(tempKey, position);
            if (subKey == null) {
                continue;
            }
            List<String> resultFields = subKey.get(RESULT_FLAG) != null ? (List)subKey.get(RESULT_FLAG) : null;
            if (resultFields == null || resultFields.size() <= 0) {
                continue;
            }
            // The literal "headposition" marks header pricing; any other position name is treated
            // as an entry collection name.
            if (HEAD_POSITION_VALUE.equals(position)) {
                for (DynamicObject bill : bills) {
                    // Ids are already set by setBillPkValue above, so getLong("id") is the same id
                    // that appears in the result keys.
                    headQuote.put(bill.getLong("id"), isHeadQuote(bill, resultFields));
                }
            } else {
                // Only the last segment of multi-segment result paths is kept; for example,
                // "billentry.price" yields "price", while a one-segment path is skipped.
                List<String> priceTotalFields = new ArrayList<>();
                for (int i = 0; i < resultFields.size(); i++) {
                    String r = resultFields.get(i);
                    String[] resultField = r.split(SPLIT);
                    if (resultField.length > 1) {
                        priceTotalFields.add(resultField[resultField.length - 1]);
                    }
                }
                Map<Long, List<Integer>> entryQuoteRows = new HashMap<>();
                for (DynamicObject bill : bills) {
                    // The position name doubles as the collection name whose rows are checked.
                    List<Integer> seqs = getEntryQuoteRows(bill, priceTotalFields, position);
                    entryQuoteRows.put(bill.getLong("id"), seqs);
                }
                positionEntryQuoteRows.put(position, entryQuoteRows);
            }
        }

        LOGGER.info(getLogMsg("\u5f00\u59cb\u53d6\u4ef7"));
        // 封装取价参数
        Map<Long, List<DynamicObject>> billMap = new HashMap<>();
        billMap.put(orgID, Arrays.asList(bills));
        // The default position's rows form the main request, and each other position's rows travel
        // inside quoteOtherParam under the position name.
        Map<Long, List<Map<String, Object>>> propertiesMap = buildMap4EntryByPosition(priceMapKey, billMap, defaultPosition);
        for (String otherPosition : otherPositions) {
            Map<Long, List<Map<String, Object>>> propertiesMap_o = buildMap4EntryByPosition(priceMapKey, billMap, otherPosition);
            quoteOtherParam.put(otherPosition, propertiesMap_o);
        }
        // Marks the request as automatic pricing in the same shared parameter map.
        quoteOtherParam.put("auto", "1");
        // 执行取价
        Map<Long, Map<String, Object>> priceTotalMap = fetchPrice(entityType, propertiesMap, quoteOtherParam);
        // 取价结果
        Map<String, Object> priceMap = priceTotalMap.get(orgID);
        // A missing or failed result for this organization ends processing before any field is
        // written; ids assigned earlier remain on the documents.
        if (priceMap == null || (priceMap != null && Boolean.FALSE.equals(priceMap.get("success")))) {
            LOGGER.info("orgid=" + orgID + " " + getLogMsg("\u53d6\u4ef7\u5f02\u5e38"));
            return priceTotalMap;
        }
        // 执行回写操作
        bindDataToModel(entityType, defaultPosition, pkToBill, pkToBillEntry, headQuote, positionEntryQuoteRows, priceMap);
        for (String otherPositionParam : otherPositions) {
            bindDataToModel(entityType, otherPositionParam, pkToBill, pkToBillEntry, headQuote, positionEntryQuoteRows, priceMap);
        }
        return priceTotalMap;
    }

    /**
     * 绑定取到的取价结果数据至单据，执行回写操作
     * 
     * @param entityType
     * @param pricePosition
     * @param pkToBill
     * @param pkToBillEntry
     * @param headQuote
     * @param positionEntryQuoteRows
     * @param priceMapOrigin
     */
    private static void bindDataToModel(String entityType, String pricePosition, Map<Long, DynamicObject> pkToBill, Map<Long, DynamicObject> pkToBillEntry,
        Map<Long, Boolean> headQuote, Map<String, Map<Long, List<Integer>>> positionEntryQuoteRows, Map<String, Object> priceMapOrigin) {
        // Results for a position may be nested under its name; otherwise the organization's whole
        // result map is used for it.
        Map<String, Object> priceMap = getQuoteResultByPosition(priceMapOrigin, pricePosition);
        if (priceMap == null) {
            return;
        }
        Map<Long, List<Integer>> entryQuoteRows = positionEntryQuoteRows.get(pricePosition);
        LOGGER.info(getLogMsg("\u586b\u5145\u4ef7\u683c"));
        // Field metadata is used to tell base data fields, which take an id wrapped in an object,
        // from plain fields.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        if (!HEAD_POSITION_VALUE.equals(pricePosition)) {
            priceMap.forEach((k, v) -> {
                // Keys split into document id and field, for example "1001$$price", or into
                // document id, row id, seq and field, for example "1001$$2001$$3$$price".
                String[] fileds = k.split(QUOTE_RESULT_SEPARATOR);
                if (fileds.length == 2) {
                    // 表头字段处理：仅在字段为空时赋值
                    Long billID = Long.valueOf(fileds[0]);
                    String resultField = fileds[1];
                    IDataEntityProperty filedProperty = allFields.get(resultField);
                    if (pkToBill.get(billID) != null) {
                        DynamicObject bill = pkToBill.get(billID);
                        // A header field found in entry-position results is filled only while it
                        // is still null; existing values are kept.
                        if (bill.get(resultField) == null) {
                            setPriceValue(filedProperty, bill, resultField, v, mainEntityType);
                        }
                    }
                } else if (fileds.length == 4) {
                    // 分录字段处理：是否覆盖，是否取价合计为0
                    Long billID = Long.valueOf(fileds[0]);
                    Long billEntryID = Long.valueOf(fileds[1]);
                    int seq = Integer.parseInt(fileds[2]);
                    String resultField = fileds[3];
                    IDataEntityProperty filedProperty = allFields.get(resultField);
                    boolean setting = false;
                    // The "iscover" entries are flags, not fields, so they are never written
                    // themselves.
                    if (!ISCOVER_KEY.equals(resultField)) {
                        // 校验取价是否已覆盖本行分录
                        StringBuilder iscover_Key = new StringBuilder(fileds[0]).append(RESULT_SPLIT).append(fileds[1]).append(RESULT_SPLIT).append(fileds[2])
                            .append(RESULT_SPLIT).append(ISCOVER_KEY);
                        // Looks up the row's flag under the matching key, for example
                        // "1001$$2001$$3$$iscover".
                        Object iscover_value = priceMap.get(iscover_Key.toString());
                        // A flag of "B" allows overwriting the row; otherwise only rows recorded
                        // as having all-zero price fields for this position are written.
                        if (iscover_value != null && "B".equals(iscover_value.toString())) {
                            setting = true;
                        } else if (entryQuoteRows.get(billID) != null && entryQuoteRows.get(billID).contains(seq)) {
                            setting = true;
                        }
                    }
                    if (setting) {
                        // Rows whose id is not among the collected rows are skipped.
                        if (pkToBillEntry.get(billEntryID) != null) {
                            DynamicObject entryInfo = pkToBillEntry.get(billEntryID);
                            setPriceValue(filedProperty, entryInfo, resultField, v, mainEntityType);
                        }
                    }
                }
            });
        } else {
            // Only two-part keys are handled for the header position; row-level keys are ignored
            // here.
            priceMap.forEach((k, v) -> {
                // 单据级回写
                String[] fileds = k.split(QUOTE_RESULT_SEPARATOR);
                if (fileds.length == 2) {
                    Long billID = Long.valueOf(fileds[0]);
                    String resultField = fileds[1];
                    boolean setting = false;
                    if (!ISCOVER_KEY.equals(resultField)) {
                        // 校验取价是否已覆盖本单据
                        StringBuilder iscover_Key = new StringBuilder(fileds[0]).append(RESULT_SPLIT).append(ISCOVER_KEY);
                        // The document-level flag key is the document id plus "iscover", for
                        // example "1001$$iscover".
                        Object iscover_value = priceMap.get(iscover_Key.toString());
                        if (iscover_value != null && "B".equals(iscover_value.toString())) {
                            setting = true;
                        } else {
                            // 表头价格合计为0时，字段为空或为0才更新
                            if (pkToBill.get(billID) != null && headQuote.size() > 0) {
                                if (headQuote.get(billID)) {
                                    DynamicObject bill = pkToBill.get(billID);
                                    if (bill.get(resultField) == null) {
                                        setting = true;
                                    } else if (bill.get(resultField) instanceof BigDecimal) {
                                        if (BigDecimal.ZERO.compareTo((BigDecimal)bill.get(resultField)) == 0) {
                                            setting = true;
                                        }
                                    }
                                }
                            }
                        }
                        IDataEntityProperty filedProperty = allFields.get(resultField);
                        if (setting) {
                            // Even with the "B" flag, the write still needs a true headQuote entry
                            // for the document.
                            if (pkToBill.get(billID) != null && headQuote.size() > 0) {
                                if (headQuote.get(billID)) {
                                    DynamicObject bill = pkToBill.get(billID);
                                    setPriceValue(filedProperty, bill, resultField, v, mainEntityType);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 获取默认的取价定位，取不到去调用者放入的map中读，还没有则为空
     * 
     * @param tempKey
     * @param quoteOtherParam
     * @return
     */
    public static String confirmDefaultPostion(Map<String, Object> tempKey, Map<String, Object> quoteOtherParam) {
        // Returns "" when neither the scheme nor the caller names a default position, and
        // autoQuote then stops.
        String defaultPosition = "";
        if (tempKey != null && tempKey.get(PRICE_POSITION_KEY) != null && !"".equals(tempKey.get(PRICE_POSITION_KEY))) {
            defaultPosition = (String)tempKey.get(PRICE_POSITION_KEY);
        }
        // The caller's appointed default is used only as a fallback when the scheme has no default
        // of its own.
        if (StringUtils.isEmpty(defaultPosition) && quoteOtherParam.get(APPOINT_DEFAULT_PRICEPOSITION) != null
            && !"".equals(quoteOtherParam.get(APPOINT_DEFAULT_PRICEPOSITION))) {
            defaultPosition = (String)quoteOtherParam.get(APPOINT_DEFAULT_PRICEPOSITION);
        }
        return defaultPosition;
    }

    /**
     * 获取其他取价定位
     * 
     * @param tempKey
     * @param quoteOtherParam
     * @return
     */
    private static Set<String> collectOtherPostions(Map<String, Object> tempKey, Map<String, Object> quoteOtherParam) {
        // 取调用者传入的其他取价定位的取价
        Set<String> otherPositions = new HashSet<>(4);
        if (quoteOtherParam.get(APPOINT_OTHER_PRICEPOSITION) != null && !"".equals(quoteOtherParam.get(APPOINT_OTHER_PRICEPOSITION))) {
            String otherPricePositionStr = (String)quoteOtherParam.get(APPOINT_OTHER_PRICEPOSITION);
            // Empty pieces are dropped and duplicates collapse; for example, "a,,b,a" gives {a,
            // b}. Pieces are not trimmed, so " b" is kept with its space.
            String[] otherPricePositionStrs = otherPricePositionStr.split(",");
            for (String otherPricePosition : otherPricePositionStrs) {
                if (StringUtils.isNotEmpty(otherPricePosition)) {
                    otherPositions.add(otherPricePosition);
                }
            }
        }
        return otherPositions;
    }

    private static Map<String, Object> getPriceMapKeyByPosition(Map<String, Object> priceMapKey, String position) {
        if (priceMapKey == null) {
            return null;
        }
        // The position must not be null, since equals is called on it; a match on the scheme's own
        // default returns the whole scheme.
        if (position.equals(priceMapKey.get(PRICE_POSITION_KEY))) {
            return priceMapKey;
        } else if (priceMapKey.containsKey(position)) {
            return (Map<String, Object>)priceMapKey.get(position);
        } else {
            return null;
        }
    }

    /**
     * 不同定位下取价结果分别是分开存放，在这获取对应的取价结果
     * 
     * @param priceMapObj
     * @param quotePosition
     * @return
     */
    private static Map<String, Object> getQuoteResultByPosition(Map<String, Object> priceMapObj, String quotePosition) {
        // When no nested map exists for the position, the whole result map is returned, so entries
        // for all positions are considered.
        if (priceMapObj.containsKey(quotePosition)) {
            return (Map<String, Object>)priceMapObj.get(quotePosition);
        }
        return priceMapObj;
    }

    /**
     * priceFileds合计是否为0
     * 
     * @param curObj
     * @param priceFileds
     * @return
     */
    private static boolean isHeadQuote(DynamicObject curObj, List<String> priceFileds) {
        // Returns true when every decimal field is zero; null or non-decimal fields are ignored,
        // so an empty field list also gives true. Any exception is swallowed and the current value
        // is returned.
        boolean needQuote = true;
        try {
            for (String filed : priceFileds) {
                if (curObj.get(filed) instanceof BigDecimal) {
                    if (((BigDecimal)curObj.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
                        needQuote = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {}
        return needQuote;
    }

    /**
     * 获取priceFileds合计为0的分录行号
     * 
     * @param bill
     * @param priceFileds
     * @param entryPosition
     * @return
     */
    private static List<Integer> getEntryQuoteRows(DynamicObject bill, List<String> priceFileds, String entryPosition) {
        // The position name is used as the collection name, and rows are identified by their "seq"
        // value, which also appears in the result keys.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryPosition);
        List<Integer> rows = new ArrayList<>();
        for (DynamicObject entryInfo : entrys) {
            boolean allZero = true;
            for (String filed : priceFileds) {
                if (entryInfo.get(filed) instanceof BigDecimal) {
                    if (((BigDecimal)entryInfo.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
                        allZero = false;
                        break;
                    }
                }
            }
            // An empty field list yields no rows, unlike isHeadQuote, which returns true in that
            // case.
            if (allZero && !priceFileds.isEmpty()) {
                rows.add(entryInfo.getInt("seq"));
            }
        }
        return rows;
    }

    private static void setPriceValue(IDataEntityProperty filedProperty, DynamicObject entryInfo, String resultField, Object v,
        MainEntityType mainEntityType) {
        // Base data fields receive the returned value as an id inside a new object; other fields
        // get the value as is.
        if (filedProperty instanceof BasedataProp) {
            setBaseDataFiled(entryInfo, resultField, v, mainEntityType);
        } else {
            entryInfo.set(resultField, v);
        }
    }

    /**
     * 对应基础资料进行赋值
     *
     * @param curObj
     * @param filed
     * @param value
     * @param tgtMainType
     */
    private static void setBaseDataFiled(DynamicObject curObj, String filed, Object value, EntityType tgtMainType) {
        // The new object carries only its id; no other base data properties are loaded into it.
        BasedataProp prop = (BasedataProp)tgtMainType.findProperty(filed);
        EntityType entityType = (EntityType)prop.getComplexType();
        DynamicObject object = new DynamicObject(entityType);
        object.set("id", value);
        curObj.set(filed, object);
    }

    /**
     * 单据及分录根据定位定主键
     * 
     * @param bill
     * @param pkToBillEntry
     * @param allPositions
     * @return
     */
    private static Long setBillPkValue(DynamicObject bill, Map<Long, DynamicObject> pkToBillEntry, Set<String> allPositions) {
        // Ids are assigned to the document and to the rows of every entry position, but not to
        // header-only positions.
        Long pk = genPKValue(bill);
        allPositions.forEach((entryName) -> {
            // Every non-empty name other than "headposition" is treated as an entry collection
            // name on the document.
            if (isEntryPosition(entryName)) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
                for (DynamicObject entryInfo : entrys) {
                    Long entryPK = genPKValue(entryInfo);
                    pkToBillEntry.put(entryPK, entryInfo);
                }
            }
        });
        return pk;
    }

    private static Long genPKValue(DynamicObject curObj) {
        // A null or 0L primary key is replaced by a new global id written to "id"; an existing key
        // is returned unchanged and is expected to be a Long.
        if (curObj.getPkValue() == null || Long.valueOf("0").equals(curObj.getPkValue())) {
            curObj.set("id", DBServiceHelper.genGlobalLongId());
        } else {
            return (Long)curObj.getPkValue();
        }
        return (Long)curObj.get("id");
    }

    private static String getLogMsg(String msg) {
        return "quote=" + msg;
    }

    /**
     * 获取属性值的递归方法
     *
     * @param dividePropertys
     * @param startIndex
     * @param source
     */
    private static Object getValue(String[] dividePropertys, int startIndex, DynamicObject source) {
        // Walks a dotted path one segment per call; for example, "material.number" from index 0
        // loads the "material" object, then returns its "number". An index past the end gives
        // null.
        if (startIndex < dividePropertys.length) {
            try {
                // 说明已经到了最后一个属性
                if (startIndex == dividePropertys.length - 1) {
                    // When the final segment holds an object, its primary key is returned instead
                    // of the object.
                    if (source.get(dividePropertys[startIndex]) instanceof DynamicObject) {
                        return ((DynamicObject)source.get(dividePropertys[startIndex])).getPkValue();
                    } else {
                        return source.get(dividePropertys[startIndex]);
                    }
                } else {
                    // 还存在子属性
                    source = source.getDynamicObject(dividePropertys[startIndex]);
                    startIndex++;
                    return getValue(dividePropertys, startIndex, source);
                }
            } catch (Exception e) {
                // A missing property or a null intermediate object ends in an exception that is
                // logged here, and null is used as the value.
                logger.error(e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 获取默认取价定位
     * 
     * @param entityType
     * @return
     */
    public static String fetchDefaultPricePosition(String entityType, Map<String, Object> quoteOtherParam) {
        LOGGER.info("fetchDefaultPricePosition start==" + TimeServiceHelper.now());
        // Asks the quote service directly for the default position of the entity type, without
        // loading a scheme.
        String position = (String)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "QuoteService", "fetchDefaultPricePosition",
            new Object[] {entityType, quoteOtherParam});
        LOGGER.info("fetchDefaultPricePosition end==" + TimeServiceHelper.now());
        return position;
    }

    public static boolean isEntryPosition(String quotePosition) {
        // Any non-empty name other than "headposition" counts as an entry position.
        return StringUtils.isNotEmpty(quotePosition) && !HEAD_POSITION_VALUE.equals(quotePosition);
    }

}
