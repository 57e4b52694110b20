/*
 * Turns API request parameters into typed values keyed by configured field names, using config
 * maps whose entries name an API parameter, a param type and a source or target field.
 * Match-source values are re-keyed from API parameter to source field, and bill header values to
 * target field, while parameters configured as entry collections are left to the entry methods.
 * Entry rows are converted per entry config, with sub-entry rows found by walking each parent
 * entry row, and collected under the entry's target key. Every value passes through
 * ApiParamParseHelper.getRealTypeParamValue with its configured param type.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.mpscmm.msbd.helper.ApiParamParseHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.enums.ParamTypeEnum;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyAssignConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyMatchSrcConfig;

public class SCMCParamParseUtil {

    /**
     * Loops over the configs rather than the incoming map, so every configured source field gets a
     * key even when the API sent no value (the helper then gets null), and incoming keys with no
     * config are dropped.
     */
    public static Map<String, Object> getRealTypeMatchSrcMap(Map<String, Object> matchSrcMap,
                                                             Map<String, ApiProxyMatchSrcConfig> matchSrcConfMap){

        Map<String, Object> realTypeMatchSrcMap = new HashMap<>(matchSrcMap.size());
        for (ApiProxyMatchSrcConfig matchEntry : matchSrcConfMap.values()) {
            String paramName = matchEntry.getParamName();
            String paramType = matchEntry.getParamType();
            String srcName = matchEntry.getSrcField();
            Object apiVal = matchSrcMap.get(paramName);
            Object realTypeParamValue = ApiParamParseHelper.getRealTypeParamValue(paramType, apiVal);
            realTypeMatchSrcMap.put(srcName, realTypeParamValue);
        }
        return realTypeMatchSrcMap;
    }

    public static Map<String, Object> getBillHeadInfo(Map<String, Object> billInfo, Map<String, ApiProxyAssignConfig> tarBillConfMap){

        // Null or empty input gives an immutable empty map, so callers must not add to the result
        // in that case.
        if (billInfo == null || billInfo.isEmpty()) {
            return Collections.emptyMap();
        }
        // API keys of entry-type configs; those keys hold row lists that getEntryRealTypeDataMap
        // handles, so they are kept out of the header.
        Set<String> entryKeySet = tarBillConfMap.values().stream().filter(p -> ParamTypeEnum.ENTRIES.getType().equals(p.getParamType()))
                                                        .map(ApiProxyAssignConfig::getParamName).collect(Collectors.toSet());
        Map<String, Object> billHeadInfo = new HashMap<>(billInfo.size());
        for (Map.Entry<String, Object> billInfoEntry : billInfo.entrySet()) {
            String key = billInfoEntry.getKey();
            Object value = billInfoEntry.getValue();
            if (!entryKeySet.contains(key)) {
                    // The lookup uses the incoming API key, while the result is keyed by the
                    // config's target field; keys without a config are skipped.
                    ApiProxyAssignConfig apiProxyAssignConfig = tarBillConfMap.get(key);
                    if (apiProxyAssignConfig == null) continue;
                    String paramType = apiProxyAssignConfig.getParamType();
                    Object realTypeParamValue = ApiParamParseHelper.getRealTypeParamValue(paramType, value);
                    billHeadInfo.put(apiProxyAssignConfig.getTarField(), realTypeParamValue);
            }

        }

        return billHeadInfo;
    }

    public static Map<String, List<Map<String,Object>>> getEntryRealTypeDataMap(Map<String, Object> billInfo, Map<String, ApiProxyAssignConfig> tarBillConfMap) {
        if (billInfo == null || billInfo.isEmpty()) {
            return Collections.emptyMap();
        }
        //获取所有分录的配置Map key为作目标单据中分录的key,用于后续循环中判断是否为子分录
        Map<String, ApiProxyAssignConfig> entryConfigMap = tarBillConfMap.values().stream().filter(p -> ParamTypeEnum.ENTRIES.getType().equals(p.getParamType()))
                .collect(Collectors.toMap(ApiProxyAssignConfig::getTarField, p -> p));

        //根据分录主子关系,将参数分组的Map,key为作目标单据中分录的key
        Map<String, List<Map<String, Object>>> relationEntryIdGroupMap = new HashMap<>(4);

        // With no entry configs the fresh, mutable map is returned, unlike the immutable empty map
        // for empty input.
        if (ObjectUtils.isEmpty(entryConfigMap)){
            return relationEntryIdGroupMap;
        }

        //处理所有分录的数据为真实类型
        for (ApiProxyAssignConfig billEntryConfig : entryConfigMap.values()) {
            String tarField = billEntryConfig.getTarField();
            //此paramName为api参数的key
            String paramName = billEntryConfig.getParamName();
            // A dotted target key such as "entry.subentry" marks a sub-entry whose parent entry is
            // the first segment; a plain key is a top-level entry.
            String[] entryKeySplit = tarField.split("\\.");
            //根据分录判断是否为子分录
            if (entryKeySplit.length > 1) {
                // The parent is found by target field, so its target key must equal the first
                // segment, and its param name tells where the parent rows sit in billInfo.
                // Example: "entry" with 2 rows, each holding 3 sub-rows, gives 2 rows under
                // "entry" and 6 under "entry.subentry".
                ApiProxyAssignConfig entryConfig = entryConfigMap.get(entryKeySplit[0]);
                String entryParamName = entryConfig.getParamName();
                List<Map<String, Object>> entryRows = (List<Map<String,Object>>)billInfo.get(entryParamName);
                // Each parent row is processed in turn, and every call appends under the same target
                // key, so the sub-rows of all parent rows are kept in the result.
                for (Map<String, Object> row : entryRows) {
                    getEntryRealTypeData(row, tarBillConfMap, relationEntryIdGroupMap, billEntryConfig, paramName);
                }
            }else {
                // Top-level rows are read straight from the bill under the entry's API param name.
                getEntryRealTypeData(billInfo, tarBillConfMap, relationEntryIdGroupMap, billEntryConfig, paramName);
            }

        }
        return relationEntryIdGroupMap;

    }

    /**
     * Reads the row list at paramName from the given map (the bill or one parent row), converts
     * each row to target-field keys with real types, and appends the rows under the entry's target
     * key.
     */
    public static void getEntryRealTypeData(Map<String, Object> billInfo, Map<String, ApiProxyAssignConfig> tarBillConfMap, Map<String, List<Map<String, Object>>> relationEntryIdGroupMap,
                                            ApiProxyAssignConfig billEntryConfig, String paramName) {
        List<Map<String, Object>> entryRows = (List<Map<String,Object>>)billInfo.get(paramName);
        //处理分录参数中的真实类型
        List<Map<String, Object>> realParamRows = new ArrayList<>(entryRows.size());
        for (Map<String, Object> row : entryRows) {
            Map<String, Object> realTypeMap = new HashMap<>(row.size());
            for (Map.Entry<String, Object> rowEntry : row.entrySet()) {
                String rowKey = rowEntry.getKey();
                ApiProxyAssignConfig apiProxyAssignConfig = tarBillConfMap.get(rowKey);
                if (apiProxyAssignConfig != null) {
                    // Nested row lists are skipped, so sub-entry rows never appear inside a parent
                    // row; they are collected by their own entry config.
                    if (ParamTypeEnum.ENTRIES.getType().equals(apiProxyAssignConfig.getParamType())) {
                        continue;
                    }
                    Object rowVal = rowEntry.getValue();
                    Object realTypeParamValue = ApiParamParseHelper.getRealTypeParamValue(apiProxyAssignConfig.getParamType(), rowVal);
                    realTypeMap.put(apiProxyAssignConfig.getTarField(), realTypeParamValue);
                }
            }
            // A row with no configured keys still adds an empty map, so the output row count
            // matches the input.
            realParamRows.add(realTypeMap);
        }
        // addAll onto a list created on first use lets repeated calls for the same entry add up
        // instead of replacing each other.
        relationEntryIdGroupMap.computeIfAbsent(billEntryConfig.getTarField(), k -> new ArrayList<>()).addAll(realParamRows);
    }



}
