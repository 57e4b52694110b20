/*
 * Works out quote prices for business documents, one business organisation at a time, and returns
 * a per-organisation map in which any failure becomes a message map instead of an exception. For
 * each organisation a chain of strategy collections is fetched, each with its own price position.
 * Rows come either from caller-supplied property maps or from document IDs. prepareQuoteRows
 * assigns each row to exactly one strategy through its pre-filter conditions and logs rows that
 * match several strategies or none. The quote engine then prices each strategy's rows. Results of
 * the first collection sit at the organisation's top level, and later collections are nested under
 * their price position.
 */
package kd.mpscmm.msbd.mservice.price;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.mservice.api.price.QuoteService;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteConditonInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteAdvanceEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteExpLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteStrategeLogProxy;

public class QuoteServiceImpl implements QuoteService {

    private static final Log log = LogFactory.getLog(QuoteServiceImpl.class);

    /**
     * 根据FormId、业务组织（未传组织时按0L处理）查询需要取价的字段Map（KEY）；
     *
     * @param orgIDs
     * @param entityType
     * @param customerParam
     * @return Map（业务组织，字段Map）
     */

    @Override
    public Map<Long, Map<String, ?>> queryMapKeyIgnoreExp(Long[] orgIDs, String entityType, Map<String, Object> customerParam) {
        Map<Long, Map<String, ?>> allKey = new HashMap<>();
        // With no organisations passed, the loop runs once for organisation 0L; duplicates such as
        // {5, 5, 7} are reduced to two passes.
        log.info("自动取价开始 ");
        Long[] dupOrgIDs = new Long[]{0L};
        if (orgIDs != null && orgIDs.length > 0) {
            dupOrgIDs = dealDuplicate(orgIDs);
        }

        for (Long orgID : dupOrgIDs) {
            // The exception-log proxy wraps each organisation separately, so a failure for one
            // organisation is recorded and returned without stopping the rest.
            try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, orgID, entityType)) {
                try {
                    QuoteStrategeColl quoteStrategeColl = QuoteHelper.fetchQuoteSchemeFromST(orgID, entityType, customerParam);

                    PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(entityType, quoteStrategeColl);
                    Map<String, Object> allProperties = QuoteHelper.getHeaderAndEntryKeysWithFlag(quoteStrategeColl, qccInfo);

                    // The map from getHeaderAndEntryKeysWithFlag holds the first collection's keys
                    // at top level; collectAllKey then adds one nested entry for each later
                    // collection in the chain.
                    collectAllKey(quoteStrategeColl, entityType, allProperties);
                    allKey.put(orgID, allProperties);
                } catch (KDBizException bizEx) {
                    Map<String, Object> quoteResult = genExceptionResult(bizEx);
                    recordExpLog(expLogProxy, quoteResult);
                    // On failure the organisation's entry is the message map with success set to
                    // false, so callers must check that flag rather than expect key fields.
                    allKey.put(orgID, quoteResult);
                } catch (Exception ex) {
                    Map<String, Object> quoteResult = genExceptionResult(new KDBizException(ex.getMessage()));
                    recordExpLog(expLogProxy, quoteResult);
                    allKey.put(orgID, quoteResult);
                }

            }
        }
        return allKey;
    }

    @Override
    public Map<Long, Map<String, ?>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> propertiesMap,
                                                                  String entityType, Map<String, Object> customerParam) {
        Map<Long, Map<String, ?>> allPriceMap = new HashMap<>();
        MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
        // The caller's parameters are copied once and the copy is shared by every organisation's
        // pass and handed to each QuoteParam.
        Map<String, Object> customerParamCopy = new HashMap<>();
        if (customerParam != null) {
            customerParamCopy.putAll(customerParam);
        }

        propertiesMap.forEach((orgID, lists) -> {
            try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, orgID, entityType)) {
                try {
                    List<QuoteStrategeColl> allQuoteStrategeColl = new ArrayList<>();
                    // Collections are linked through getAfterStrategeColl; the loop below flattens
                    // that chain into a list, with the head collection at index 0.
                    QuoteStrategeColl parentQuoteStrategeColl = QuoteHelper.fetchQuoteSchemeFromST(orgID, entityType, customerParamCopy);

                    allQuoteStrategeColl.add(parentQuoteStrategeColl);
                    while (parentQuoteStrategeColl.getAfterStrategeColl() != null) {
                        parentQuoteStrategeColl = parentQuoteStrategeColl.getAfterStrategeColl();
                        allQuoteStrategeColl.add(parentQuoteStrategeColl);
                    }

                    //分价格位置多次迭代
                    for (int i = 0; i < allQuoteStrategeColl.size(); i++) {
                        QuoteStrategeColl quoteStrategeColl = allQuoteStrategeColl.get(i);
                        // Later collections do not reuse the caller's rows; they read rows from
                        // the parameters under their price position key, then by organisation ID.
                        // If that entry is missing, the rows of the previous pass stay in use.
                        if (i > 0 && customerParamCopy.get(quoteStrategeColl.getPricePosition()) != null) {
                            Map<Object, Map<String, ?>> orgToList = (Map<Object, Map<String, ?>>) customerParamCopy.get(quoteStrategeColl.getPricePosition());
                            lists = (List<Map<String, Object>>) orgToList.get(orgID);
                        }
                        // Collections with no rows are skipped, except in ID mode, where rows come
                        // from document IDs and the lists are left empty on purpose.
                        if ((lists == null || lists.size() == 0) && !"id".equals(customerParamCopy.get("filter_model"))) {
                            continue;
                        }
                        PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(entityType, quoteStrategeColl);

                        DataSet quoteOriginDataSet;
                        // ID mode needs "id_condition" to map each organisation to its document
                        // IDs; the datasets are then built from those IDs instead of from the
                        // property maps.
                        if ("id".equals(customerParamCopy.get("filter_model")) && customerParam.get("id_condition") != null) {
                            Map<Long, List<Long>> idsMap = (Map<Long, List<Long>>) customerParamCopy.get("id_condition");
                            List<Long> billIDs = idsMap.get(orgID);
                            quoteOriginDataSet = QuoteHelper.buildQuoteDataSetByIDs(billIDs.toArray(new Long[billIDs.size()]), entityType,
                                    quoteStrategeColl, qccInfo);
                        } else {
                            // 构造取价rowDataSet
                            quoteOriginDataSet = QuoteHelper.buildQuoteDataSetByMap(lists, entityType, quoteStrategeColl, qccInfo);
                        }
                        // 根据取价前过滤、取价方案与取价关系抛转
                        DataSet quoteTotalDataSet = prepareQuoteRows(entityType, headType, orgID, quoteStrategeColl, qccInfo, quoteOriginDataSet);
                        Map<String, Object> priceAllMap = new HashMap<>();
                        // Each strategy's rows are taken out of the combined dataset by the
                        // strategeid column that prepareQuoteRows added.
                        List<DynamicObject> allStrateges = quoteStrategeColl.getQuoteStrateges();
                        for (int k = 0; k < allStrateges.size(); k++) {
                            DynamicObject quoteStratege = allStrateges.get(k);
                            String strategePK = String.valueOf(quoteStratege.getPkValue());
                            StringBuilder filterStr = new StringBuilder("strategeid=");
                            filterStr.append(strategePK);

                            DataSet schemeOriginDataSet;
                            if (k != quoteStrategeColl.getQuoteStrateges().size() - 1) {//如果不是最后一套取价方案，使用copy，保证DataSet不被关联关系破坏
                                schemeOriginDataSet = quoteTotalDataSet.copy().filter(filterStr.toString());
                            } else {
                                schemeOriginDataSet = quoteTotalDataSet.filter(filterStr.toString());
                            }
                            QuoteParam param = new QuoteParam(schemeOriginDataSet, orgID, qccInfo, entityType);
                            param.getOtherParam().putAll(customerParamCopy);

                            boolean isOpenLog = quoteStratege.getBoolean("isopenlog");
                            // The row count comes from the caller's list for this pass. Above
                            // 50000 rows, logging is turned off whatever the strategy says. In ID
                            // mode the list is empty, so this limit never applies there.
                            if (lists.size() > 50000) { //大数据量提单
                                isOpenLog = false;
                            }
                            try (QuoteLogProxy logProxy = new QuoteLogProxy(isOpenLog, orgID, entityType, qccInfo, quoteStrategeColl, quoteStratege)) {
                                if (customerParamCopy.get("auto") != null && "1".equals(customerParamCopy.get("auto"))) {
                                    logProxy.setAuto(true);
                                }
                                try {
                                    QuoteEngine engine = new QuoteAdvanceEngine(logProxy);
                                    Map<String, Object> priceMap = engine.startQuote(quoteStrategeColl, quoteStratege, param);
                                    // Prices from every strategy of one collection build up in
                                    // priceAllMap; strategies seen later overwrite earlier entries
                                    // that use the same key.
                                    priceAllMap.putAll(priceMap);
                                    if (i == 0) {
                                        // For the head collection, priceAllMap itself becomes the
                                        // organisation's result. The nested entries of later
                                        // collections are therefore added into that same map.
                                        allPriceMap.put(orgID, priceAllMap);
                                    } else {
                                        Map<String, Object> rootPriceMap = (Map<String, Object>) allPriceMap.get(orgID);
                                        if (rootPriceMap == null) {
                                            rootPriceMap = new HashMap<>();
                                            allPriceMap.put(orgID, rootPriceMap);
                                        }
                                        // Example: a chain of two collections whose second
                                        // position is "p2" yields {...head prices..., "p2":
                                        // {...second prices...}} for the organisation.
                                        rootPriceMap.put(quoteStrategeColl.getPricePosition(), priceAllMap);
                                    }
                                } catch (KDBizException bizEx) {
                                    // The quote log is marked cancelled before the error is
                                    // rethrown; the outer catch then replaces the organisation's
                                    // result with the failure map.
                                    logProxy.setCancle(true);
                                    throw bizEx;
                                } catch (Exception ex) {
                                    logProxy.setCancle(true);
                                    throw ex;
                                }
                            }
                        }
                    }
                } catch (KDBizException bizEx) {
                    Map<String, Object> quoteResult = genExceptionResult(bizEx);
                    recordExpLog(expLogProxy, quoteResult);
                    allPriceMap.put(orgID, quoteResult);
                } catch (Exception ex) {
                    Map<String, Object> quoteResult = genExceptionResult(new KDBizException(ex.getMessage()));
                    recordExpLog(expLogProxy, quoteResult);
                    allPriceMap.put(orgID, quoteResult);
                }
            }

        });
        return allPriceMap;
    }

    @Override
    public Map<Long, Map<String, ?>> quoteByIDsIgnoreExpWithParam(Map<Long, List<Long>> idsMap,
                                                                  String entityType, Map<String, Object> customerParam) {

        // Each organisation gets an empty row list, so the shared method visits it while rows are
        // built from IDs in ID mode.
        Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<>();
        idsMap.forEach((orgID, lists) -> {
            List<Map<String, Object>> listMap = new ArrayList<>();
            propertiesMap.put(orgID, listMap);
        });
        // The caller's own map receives "id_condition" and "filter_model", so these entries remain
        // in it after the call; a null map cannot be used here.
        customerParam.put("id_condition", idsMap); //业务组织->ids

        customerParam.put("filter_model", "id");
        return quoteByMapIgnoreExpWithParam(propertiesMap, entityType, customerParam);
    }

    // 组装取价异常结果
    private Map<String, Object> genExceptionResult(KDBizException e) {
        return setFailResult(e);
    }

    /**
     * 去重
     *
     * @param orgIDs
     * @return 去重后的集合
     */
    private Long[] dealDuplicate(Long[] orgIDs) {
        // The result follows HashSet order, not the input order.
        Long[] dupOrgIDs = new Long[0];
        HashSet<Long> orgSets = new HashSet<Long>();
        for (int i = 0; i < orgIDs.length; i++) {
            orgSets.add(orgIDs[i]);
        }
        dupOrgIDs = orgSets.toArray(dupOrgIDs);
        return dupOrgIDs;
    }

    /**
     * 记录日志
     *
     * @param expLogProxy
     * @param expResult
     */
    private void recordExpLog(QuoteExpLogProxy expLogProxy, Map<String, Object> expResult) {
        // The "msg" entry of the failure map becomes the log text, or an empty string when it has
        // none; the cancel flag is reset to false.
        expLogProxy.setLogResult(expResult.get("msg") != null ? expResult.get("msg").toString() : "");
        expLogProxy.setCancle(false);
    }

    /**
     * 设置取价失败结果时，添加的提示信息
     *
     * @param e
     * @return
     */
    private Map<String, Object> setFailResult(KDBizException e) {
        Map<String, Object> result = new HashMap<>();
        // The template takes a single %s, which is filled below with the exception message or,
        // when that is empty, with the exception class name.
        String msg = ResManager.loadKDString("取价异常信息：%s", "QuoteServiceImpl_2", "mpscmm-msbd-mservice");
        if (StringUtils.isNotEmpty(e.getMessage())) {
            String markMsg = ResManager.loadKDString("取价失败。", "QuoteServiceImpl_3", "mpscmm-msbd-mservice");
            // When the message already contains the generic failure text, that text is cut out
            // before wrapping, so it is not shown twice. replaceAll treats the marker as a regular
            // expression.
            if (!e.getMessage().contains(markMsg)) {
                result.put("msg", String.format(msg, e.getMessage()));
            } else {
                result.put("msg", String.format(msg, e.getMessage().replaceAll(markMsg, "")));
            }
        } else {
            result.put("msg", String.format(msg, e.getClass().getName()));
        }
        result.put("success", Boolean.FALSE);
        return result;
    }

    /**
     * 取价前参数设置
     *
     * @param entityType
     * @param headType
     * @param orgID
     * @param quoteStrategeColl
     * @param qccInfo
     * @param quoteOriginDataSet
     * @return DataSet
     */
    private DataSet prepareQuoteRows(String entityType, MainEntityType headType, Long orgID, QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo, DataSet quoteOriginDataSet) {

        if (quoteOriginDataSet != null) {

            // The copy is kept intact for the later left join, because the original is used up by
            // the filters in the loop below.
            DataSet quoteOriginDataSetCopy = quoteOriginDataSet.copy();

            // 根据取价前条件抛转取价方案

            DataSet quoteTotalDataSet = null;
            boolean isOpenLog = true;
            List<DynamicObject> allStrateges = quoteStrategeColl.getQuoteStrateges();
            for (int i = 0; i < allStrateges.size(); i++) {
                DynamicObject quoteStratege = allStrateges.get(i);
                // Strategy-level logging stays on only if every strategy in the collection has
                // "isopenlog" set.
                isOpenLog = isOpenLog && quoteStratege.getBoolean("isopenlog");
                DataSet quoteDataSet = null;
                // Every strategy is looked up in the collection's mapping by primary key, and its
                // pre-filter conditions are OR-ed by unioning the filtered origin rows.
                List<QuoteConditonInfo> conditions = quoteStrategeColl.getMapping().get(quoteStratege.getPkValue());
                for (int j = 0; j < conditions.size(); j++) {
                    String conditonStr = PriceHelper.dataTypeAdapte(conditions.get(j).getQs_preFilter(), headType);
                    if (quoteDataSet == null) {
                        quoteDataSet = quoteOriginDataSet.filter(conditonStr);
                    } else {
                        quoteDataSet = quoteDataSet.union(quoteOriginDataSet.filter(conditonStr));
                    }
                }
                if (quoteDataSet != null) {
                    // Matched rows are tagged with the strategy's key in a new "strategeid"
                    // column; a strategy without conditions adds no rows.
                    quoteDataSet = quoteDataSet.addField(String.valueOf(quoteStratege.getPkValue()), "strategeid");
                }
                if (quoteTotalDataSet == null) {
                    quoteTotalDataSet = quoteDataSet;
                } else {
                    quoteTotalDataSet = quoteTotalDataSet.union(quoteDataSet);
                }
            }
            if (quoteTotalDataSet != null) {
                // distinct merges rows that several conditions of the same strategy each selected,
                // since they carry the same strategeid.
                quoteTotalDataSet = quoteTotalDataSet.distinct();
            } else {//取价前条件设置问题
                try {
                    if (quoteOriginDataSetCopy != null) {
                        quoteOriginDataSetCopy.close();
                    }
                    if (quoteOriginDataSet != null) {
                        quoteOriginDataSet.close();
                    }
                } catch (Throwable e) {
                }
                String message = ResManager.loadKDString("取价失败：取价组织未维护取价策略。", "QuoteHelper_3", "scmc-plat-business");
                throw new KDBizException(message);
            }


            /**
             * 对重复取价行进行日志记录，严谨保证取价精度，忽略取价行的多余部分
             */
            List<String> props = qccInfo.getLEFTIDFIELDS();
            // 判断是否存在重复取价行
            GroupbyDataSet groupby = quoteTotalDataSet.copy().groupBy(props.toArray(new String[props.size()]));
            DataSet resultG = groupby.count().finish();
            // Keys with count 1 become the whitelist for the final inner join.
            DataSet singleValueSet = resultG.copy().where("count = 1 ").select(props.toArray(new String[props.size()]));
            // 控制流异常
            try (QuoteStrategeLogProxy strategeLogProxy = new QuoteStrategeLogProxy(isOpenLog, orgID, entityType, qccInfo, quoteStrategeColl);) {
                // 记录多重取价信息
                DataSet multiValueSet = resultG.copy().where("count > 1 ").select(props.toArray(new String[props.size()]));
                // Example: a row tagged by strategies S1 and S2 has count 2, is logged here, and
                // is later dropped by the inner join with singleValueSet.
                strategeLogProxy.setMultiStrategeDataSet(multiValueSet);

                String filterStrN = new StringBuffer("strategeid").append(" ").append("is null").toString();
                JoinHint hintN = new JoinHint();
                hintN.setNullAsZero(true);
                // Left-joining the untouched origin copy to the tagged rows on the left-ID fields
                // leaves strategeid null for rows no strategy selected; those are logged as
                // missed.
                JoinDataSet resultSetN = quoteOriginDataSetCopy.join(quoteTotalDataSet.copy(), JoinType.LEFT).hint(hintN);
                for (String key : props) {
                    resultSetN = resultSetN.on(key, key);
                }

                String[] fieldsN = new String[props.size()];
                for (int u = 0; u < props.size(); u++) {
                    fieldsN[u] = props.get(u);
                }
                DataSet quoteResultNull = resultSetN.select(fieldsN, new String[]{"strategeid"}).finish().where(filterStrN);
                strategeLogProxy.setMissedStrategeDataSet(quoteResultNull);
            } catch (KDBizException bizEx) {
                // 将控制流异常抛出，阻断自动取价操作
                throw bizEx;
            } catch (Exception e) {
                throw e;
            } finally {
                // 显性关闭分组统计的DataSet资源
                try {
                    if (resultG != null) {
                        resultG.close();
                    }
                } catch (Throwable e) {
                }
            }
            JoinHint hint = new JoinHint();
            hint.setNullAsZero(true);
            // The inner join on the left-ID fields keeps only rows whose key occurs once among the
            // tagged rows.
            JoinDataSet resultSet = quoteTotalDataSet.join(singleValueSet, JoinType.INNER).hint(hint);
            for (String key : props) {
                resultSet = resultSet.on(key, key);
            }

            // The field names are read before the select, so the output has exactly the tagged
            // dataset's columns, strategeid included, and none from the key set.
            Field[] quoteFields = quoteTotalDataSet.getRowMeta().getFields();

            String[] fields = new String[quoteFields.length];
            for (int s = 0; s < quoteFields.length; s++) {
                fields[s] = quoteFields[s].getName();
            }

            quoteTotalDataSet = resultSet.select(fields, new String[0]).finish();

            return quoteTotalDataSet;
        } else {
            // A null origin dataset means no rows could be built, and it is reported with the
            // generic failure text that setFailResult later strips.
            String message = ResManager.loadKDString("取价失败。", "QuoteServiceImpl_3", "mpscmm-msbd-mservice");
            throw new KDBizException(message);
        }
    }


    /**
     * The head collection is not handled here; only its successors are, each with its keys stored
     * under its own price position in the caller's map.
     */
    private static void collectAllKey(QuoteStrategeColl quoteStrategeColl, String entityType, Map<String, Object> allProperties) {
        while (quoteStrategeColl.getAfterStrategeColl() != null) {
            quoteStrategeColl = quoteStrategeColl.getAfterStrategeColl();
            PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(entityType, quoteStrategeColl);
            Map<String, ?> allProperties_otherEntry = QuoteHelper.getHeaderAndEntryKeysWithFlag(quoteStrategeColl, qccInfo);
            allProperties.put(quoteStrategeColl.getPricePosition(), allProperties_otherEntry);
        }
    }

    @Override
    public String fetchDefaultPricePosition(String entityType, Map<String, Object> quoteParam) {
        // quoteParam is not used; the default position depends only on the entity type, with the
        // helper's flag always true.
        return QuoteHelper.getDefaultPricePosition(entityType, true);
    }
}
