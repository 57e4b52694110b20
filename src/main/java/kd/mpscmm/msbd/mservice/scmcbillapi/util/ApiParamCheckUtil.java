/*
 * Validates the required inputs of an automatic push-down API request against their configuration
 * maps, and reads a configurable cap on source-match rows. For target-bill assignments, configs of
 * the entries type are indexed by their dotted target field path. Each required field is then
 * sent, by its first one or two path segments, to a head, entry or sub-entry check. Every check
 * converts the raw value to the configured type with ApiParamParseHelper and treats an empty
 * result as missing or mistyped. The first failure throws KDBizException with a localized message,
 * so validation stops there.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.helper.ApiParamParseHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.enums.AssignTypeEnum;
import kd.mpscmm.msbd.mservice.scmcbillapi.enums.ParamTypeEnum;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyAssignConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyMatchSrcConfig;

/**
 * 协同开发api入参校验工具类
 */
public class ApiParamCheckUtil {

    private static final Log log = LogFactory.getLog(ApiParamCheckUtil.class);

    /**
     * Reads the cap from im_invdbparam where key is scmcapi_matchmaxrow and falls back to 1000
     * when there is no record or the value is blank. Any exception is logged and also yields 1000;
     * for example, a value "abc" makes parseInt throw before maxRow is reassigned.
     */
    public static int getSCMCMatchMaxRow() {
        int maxRow = 1000;
        try {
            DynamicObject queryOne = QueryServiceHelper.queryOne("im_invdbparam", "value",
                    new QFilter("key", "=", "scmcapi_matchmaxrow").toArray());
            if (queryOne == null || StringUtils.isBlank(queryOne.getString("value"))) {
                return maxRow;
            }
            maxRow = Integer.parseInt(queryOne.getString("value"));
        }catch (Exception e) {
            log.error(e);
        }
        return maxRow;
    }

    /**
     *   校验自动下推目标单赋值参数的非空类型
     *
     * @param targetBillMap 目标单
     * @param tarBillConfMap  目标单赋值配置
     */
    public static void checkTarBillAssignParams(Map<String, Object> targetBillMap, Map<String, ApiProxyAssignConfig> tarBillConfMap) {
        //表单头字段和分录(包含字段)都存放在KEY
        //假设目标单上存在两个分录A和B，А分录存储A分录的字段名，B.C存储的是b分录下的C字段
        //eg.
        //  A
        //  A.E
        //  A.F
        //  B.C
        //  B.C.G

        Map<String, ApiProxyAssignConfig> entryMap = tarBillConfMap.values().stream()
                .filter(p -> ParamTypeEnum.ENTRIES.getType().equals(p.getParamType()))
                .collect(Collectors.toMap(ApiProxyAssignConfig::getTarField, p -> p));

        // entryMap is built with toMap, so two entries-type configs with the same target field
        // make that collector throw IllegalStateException before any check runs.
        for (ApiProxyAssignConfig tarEntry : tarBillConfMap.values()) {
            // Only must-input configs are checked. Entries-type configs are checked too, which
            // makes a required entry list itself fail when it is absent.
            boolean mustInput = tarEntry.isMustInput();
            if (!mustInput) {
                continue;
            }
            checkFieldInput(targetBillMap, entryMap, tarEntry);
        }
    }

    /**
     * 校验必填字段输入
     */
    private static void checkFieldInput(Map<String, Object> targetBillMap, Map<String, ApiProxyAssignConfig> entryMap, ApiProxyAssignConfig assignConfig) {
        String paramName = assignConfig.getParamName();
        String paramDesc = assignConfig.getParamDesc();
        String tarFiled = assignConfig.getTarField();
        String paramType = assignConfig.getParamType();
        // The regex-escaped dot splits the path. "A" gives one segment and is a head field. "A.E"
        // looks up entry "A" and sub-entry "A.E". "B.C.G" finds entry "B" and sub-entry "B.C", so
        // G is checked inside each row of B's C rows.
        String[] splitParam = tarFiled.split("\\.");
        if (splitParam.length >= 2) {
            //目标单分录
            ApiProxyAssignConfig entryAssignConf = entryMap.get(splitParam[0]);
            //目标单分录关联的子分录
            ApiProxyAssignConfig subEntryAssignConf = entryMap.get(splitParam[0] + "." + splitParam[1]);
            if (entryAssignConf != null && subEntryAssignConf != null) {
                //分录下的子分录字段 gx_entry1.gx_entry2_gx_fieldname 必填字段校验
                checkSubEntryFieldInput(targetBillMap, assignConfig, entryAssignConf, subEntryAssignConf);
            } else {
                if (entryAssignConf != null) {
                    //分录字段 gx_entry1.gx_fieldname 必填字段校验
                    checkEntryFieldInput(targetBillMap, assignConfig, entryAssignConf);
                } else {
                    // A dotted path whose first segment has no entries config is treated as a head
                    // field and is looked up by its parameter name.
                    checkBillHeadFieldInput(targetBillMap, paramName, paramDesc, paramType);
                }
            }
        } else {
            //非分录字段 gx_assign1 必填字段校验
            checkBillHeadFieldInput(targetBillMap, paramName, paramDesc, paramType);
        }
    }

    /**
     * The value is read from the top-level map by paramName, not by the target field path. It
     * fails when the typed conversion comes back empty, whether the key is absent or the value has
     * the wrong type.
     */
    private static void checkBillHeadFieldInput(Map<String, Object> targetBillMap, String paramName, String paramDesc, String paramType) {
        Object apiObj = targetBillMap.get(paramName);
        Object realTypeParamValue = ApiParamParseHelper.getRealTypeParamValue(paramType, apiObj);
        if (ObjectUtils.isEmpty(realTypeParamValue)) {
            String errorTip = ResManager.loadKDString("目标单必录参数“{0}（{1}）”参数类型“{2}“获取失败，参数为空或参数类型错误。"
                    , "SCMCBotpApiServiceImpl_11", "mpscmm-msbd-scmcapi", paramDesc, paramName, paramType);
            throw new KDBizException(errorTip);
        }
    }

    /**
     * First requires the parent entry parameter to resolve to a non-empty value. If the field is
     * itself an entries-type config, that presence check is all that is done. Otherwise every row
     * is checked for the field, and quantity-master fields must also be non-zero.
     */
    private static void checkEntryFieldInput(Map<String, Object> targetBillMap, ApiProxyAssignConfig fieldAssignConfig, ApiProxyAssignConfig entryAssignConf) {
        String paramName = fieldAssignConfig.getParamName();
        String paramDesc = fieldAssignConfig.getParamDesc();
        String paramType = fieldAssignConfig.getParamType();
        String assignType = fieldAssignConfig.getAssignType();

        String entryParamKey = entryAssignConf.getParamName();
        String entryParamType = entryAssignConf.getParamType();
        String entryDesc = entryAssignConf.getParamDesc();
        Object apiObj = targetBillMap.get(entryParamKey);
        Object realEntryParamTypeValue = ApiParamParseHelper.getRealTypeParamValue(entryParamType, apiObj);
        if (ObjectUtils.isEmpty(realEntryParamTypeValue)) {
            String errorTips = ResManager.loadKDString("目标单必录参数“{0}（{1}）”参数类型“{2}“获取失败，上级“{3}（{4}）”参数为空或类型错误。",
                    "SCMCBotpApiServiceImpl_9", "mpscmm-msbd-scmcapi",
                    paramDesc,paramName,paramType,entryDesc,entryParamKey);
            throw new KDBizException(errorTips);
        }
        if (ParamTypeEnum.ENTRIES.getType().equals(paramType)) {
            //分录字段必填校验
            return;
        }
        // The cast relies on the entries-type conversion producing a List. The non-empty check
        // above guarantees at least one row.
        List<Object> billEntryList = (List<Object>) realEntryParamTypeValue;
        // i is a 1-based row number used only in messages. It is incremented after a row passes,
        // so it names the failing row.
        int i = 1;
        for (Object entryObj : billEntryList) {
            // A row that is not a Map cannot hold field values, so the whole request is rejected
            // with that row number.
            if ((!(entryObj instanceof Map))) {
                String errorEntryTip = ResManager.loadKDString("目标单赋值“{0}（{1}）”第{2}行参数解析失败，参数类型错误。","SCMCBotpApiServiceImpl_7","mpscmm-msbd-scmcapi",
                        entryDesc,entryParamKey,i);
                throw new KDBizException(errorEntryTip);
            }
            Map<String,Object> billEntryMap=(Map<String,Object>)entryObj;
            Object apiEntryObj= billEntryMap.get(paramName);
            Object realTypeEntryParamValue = ApiParamParseHelper.getRealTypeParamValue(paramType, apiEntryObj);
            if (ObjectUtils.isEmpty(realTypeEntryParamValue)) {
                String errorTip = ResManager.loadKDString("目标单“{0}（{1}）”第{2}行必录参数“{3}（{4}）”参数类型“{5}“获取失败，参数为空或参数类型错误。",
                        "SCMCBotpApiServiceImpl_10", "mpscmm-msbd-scmcapi",
                        entryDesc,entryParamKey,i,paramDesc,paramName,paramType);
                throw new KDBizException(errorTip);
            }
            // The cast assumes the configured type for a quantity-master field converts to
            // BigDecimal. compareTo ignores scale, so 0.00 is rejected just like 0.
            if (AssignTypeEnum.MASTER_QTY.getType().equals(assignType)) {
                BigDecimal qtyVal=(BigDecimal)realTypeEntryParamValue;
                if(qtyVal.compareTo(BigDecimal.ZERO)==0) {
                    throw new KDBizException(ResManager.loadKDString("目标单“{0}（{1}）”第{2}行数量主字段参数“{3}（{4}）”值不能为0。",
                            "SCMCBotpApiServiceImpl_12", "mpscmm-msbd-scmcapi",
                            entryDesc,entryParamKey,i,paramDesc,paramName));
                }
            }
            i++;
        }

    }


    /**
     * Resolves the outer entry list from the top-level map. Each outer row, which must be a Map,
     * is then passed to checkEntryFieldInput as the bill map with the sub-entry config, so the
     * sub-entry list is read from inside that row. Row numbers in the nested messages count
     * sub-entry rows; the outer i only appears in the row-type error.
     */
    private static void checkSubEntryFieldInput(Map<String, Object> targetBillMap, ApiProxyAssignConfig fieldAssignConfig, ApiProxyAssignConfig entryAssignConf, ApiProxyAssignConfig subEntryAssignConf) {
        String paramName = fieldAssignConfig.getParamName();
        String paramDesc = fieldAssignConfig.getParamDesc();
        String paramType = fieldAssignConfig.getParamType();

        String entryParamKey = entryAssignConf.getParamName();
        String entryParamType = entryAssignConf.getParamType();
        String entryDesc = entryAssignConf.getParamDesc();
        Object apiObj = targetBillMap.get(entryParamKey);
        Object realEntryParamTypeValue = ApiParamParseHelper.getRealTypeParamValue(entryParamType, apiObj);
        if (ObjectUtils.isEmpty(realEntryParamTypeValue)) {
            String errorTips = ResManager.loadKDString("目标单必录参数“{0}（{1}）”参数类型“{2}“获取失败，上级“{3}（{4}）”参数为空或类型错误。",
                    "SCMCBotpApiServiceImpl_9", "mpscmm-msbd-scmcapi",
                    paramDesc,paramName,paramType,entryDesc,entryParamKey);
            throw new KDBizException(errorTips);
        }
        //实际目标单的分录
        List<Object> billEntryList = (List<Object>) realEntryParamTypeValue;

        int i = 1;
        for (Object entryObj : billEntryList) {
            if ((!(entryObj instanceof Map))) {
                String errorEntryTip = ResManager.loadKDString("目标单赋值“{0}（{1}）”第{2}行参数解析失败，参数类型错误。","SCMCBotpApiServiceImpl_7","mpscmm-msbd-scmcapi",
                        entryDesc,entryParamKey,i);
                throw new KDBizException(errorEntryTip);
            }
            //实际目标单分录下的子分录数据
            Map<String,Object> billEntryMap=(Map<String,Object>)entryObj;
            //校验分录下的子分录字段是否必填
            // gx_entry1.gx_entry2[i].gx_fieldname、gx_entry1.gx_entry2[i].gx_entryField[i2]
            checkEntryFieldInput(billEntryMap,fieldAssignConfig,subEntryAssignConf);
            i++;
        }
    }

    /**
     * 校验自动下推匹配源单输入参数
     *
     * @param matchSrcMap 匹配源单
     * @param matchSrcConfMap 匹配源单配置
     */
    public static void checkMatchSrcParams(Map<String, Object> matchSrcMap, Map<String, ApiProxyMatchSrcConfig> matchSrcConfMap) {
        // Source-match configs carry no entry paths, so each required parameter is looked up
        // directly by name in the flat request map.
        for (ApiProxyMatchSrcConfig matchEntry : matchSrcConfMap.values()) {
            boolean mustInput = matchEntry.isMustInput();
            if (!mustInput) {
                continue;
            }
            String paramName = matchEntry.getParamName();
            String paramType = matchEntry.getParamType();
            String paramDesc = matchEntry.getParamDesc();
            Object apiObj = matchSrcMap.get(paramName);
            Object realTypeParamValue = ApiParamParseHelper.getRealTypeParamValue(paramType, apiObj);
            if (ObjectUtils.isEmpty(realTypeParamValue)) {
                String errorTip = ResManager.loadKDString("匹配源单参数“{0}（{1}）”为空或参数类型错误。",
                        "SCMCBotpApiServiceImpl_5", "mpscmm-msbd-scmcapi", paramDesc, paramName);
                throw new KDBizException(errorTip);
            }
        }
    }
}
