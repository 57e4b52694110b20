/*
 * Reads an external integration config record and its BOTP conversion rule into an ApiProxyInfo,
 * finds which entry or sub-entry holds a target field, splits undo operation keys, and maps API
 * subtasks to bill primary keys. buildApiProxyInfo calls getEntryKeyByFieldKey for the master
 * quantity assignment row, and the build fails unless that field lies in an entry or sub-entry. A
 * disabled config, a blank forward operation, or no operation rows stop the build with a
 * KDBizException. getTaskIdToBillIdMap returns a task-to-bill map in the form that
 * SCMCApiResultUtil's builders take.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.enums.AssignTypeEnum;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyAssignConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyInfo;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyMatchSrcConfig;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.ApiProxyOp;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;

/**
 * 接口通用工具方法类。
 */
public class SCMCApiCommonUtil {

    /**
     * 根据字段key获取单据体的标识（如果是子单据体，格式：entityKey.subEntityKey；单据体字段返回单据体标识；其他情况返回 null）。
     *
     * @param entityNumber 单据编码。
     * @param propName     字段名称。
     * @return 单据体key。
     */
    public static String getEntryKeyByFieldKey(String entityNumber, String propName) {
        // Resolves the field on the bill's main entity metadata. An unknown propName yields a null
        // property, so the method returns null instead of failing.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        IDataEntityProperty dataEntityProperty = RowDataModel.findProperty(mainEntityType, propName);
        if (dataEntityProperty == null) {
            return null;
        }
        // For a sub-entry field the key joins the parent entry and the sub-entry with a dot, so
        // entry "e" and sub-entry "s" give "e.s". Header fields match neither branch and return
        // null.
        if (dataEntityProperty.getParent() instanceof SubEntryType) {
            IDataEntityType subEntry = dataEntityProperty.getParent();
            IDataEntityType entry = subEntry.getParent();
            return entry.getName() + "." + subEntry.getName();
        } else if (dataEntityProperty.getParent() instanceof EntryType) {
            return dataEntityProperty.getParent().getName();
        } else {
            return null;
        }
    }

    /**
     * 根据外部集成配置主键构建 API 代理信息对象。
     *
     * @param apiProxyId 外部集成配置表主键。
     * @return API 代理信息对象。
     */
    public static ApiProxyInfo buildApiProxyInfo(long apiProxyId) {
        // 加载外部集成配置数据。
        DynamicObject apiProxyDy = BusinessDataServiceHelper.loadSingle("msbd_tree_apiproxycfg",
                new QFilter("id", "=", apiProxyId).toArray());

        // The config number is read before any check so that every error message below can name
        // the scenario.
        String apiProxyNumber = apiProxyDy.getString("number");
        String enable = apiProxyDy.getString("enable");
        // Only the exact string "1" counts as enabled; any other value, including null, throws.
        if (!"1".equals(enable)) { // 未启用，直接抛出异常。
            throw new KDBizException(ResManager.loadKDString("场景编码为{0}的外部集成配置已禁用，请启用后重试。",
                    "ApiIdempotentAction_2", "mpscmm-msbd-scmcapi", apiProxyNumber));
        }

        String srcBillType = apiProxyDy.getString("srcbill.id");
        String tarBillType = apiProxyDy.getString("targetbill.id");
        String botpId = apiProxyDy.getString("botprule.id");
        // The BOTP rule referenced by the config supplies the source entry key, target entry key
        // and target sub-entry key that are copied into the result.
        ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule(botpId);
        LinkEntityPolicy linkEntityPolicy = convertRuleElement.getLinkEntityPolicy();
        String sourceEntryKey = linkEntityPolicy.getSourceEntryKey();
        String targetEntryKey = linkEntityPolicy.getTargetEntryKey();
        String targetSubEntryKey = linkEntityPolicy.getTargetSubEntryKey();
        // 基本字段。
        String isTaxKey = apiProxyDy.getString("istaxkey");
        String amountKey = apiProxyDy.getString("amountkey");
        String amountAndTaxKey = apiProxyDy.getString("amountandtaxkey");

        ApiProxyInfo apiProxyInfo = new ApiProxyInfo();
        apiProxyInfo.setRuleId(botpId);
        apiProxyInfo.setSrcBillType(srcBillType);
        apiProxyInfo.setTarBillType(tarBillType);
        apiProxyInfo.setSrcEntryKey(sourceEntryKey);
        apiProxyInfo.setTarEntryKey(targetEntryKey);
        apiProxyInfo.setTarSubEntryKey(targetSubEntryKey);
        apiProxyInfo.setIsTaxKey(isTaxKey);
        apiProxyInfo.setAmountKey(amountKey);
        apiProxyInfo.setAmountAndTaxKey(amountAndTaxKey);

        // 匹配源单字段分录信息。
        DynamicObjectCollection matchEntryCollection = apiProxyDy.getDynamicObjectCollection("matchentry");
        Map<String, ApiProxyMatchSrcConfig> apiProxyMatchSrcInfoMap = new HashMap<>(matchEntryCollection.size());
        // The map is attached to apiProxyInfo before the loop fills it, so every config put in the
        // loop is visible through the returned object.
        apiProxyInfo.setMatchSrcConfMap(apiProxyMatchSrcInfoMap);
        for (DynamicObject matchEntry : matchEntryCollection) {
            String srcField = matchEntry.getString("srcbillmatchfield");
            String paramName = matchEntry.getString("paramname");
            String paramDesc = matchEntry.getString("paramdescription");
            String paramType = matchEntry.getString("paramtype");
            boolean mustInput = matchEntry.getBoolean("ismustinput");

            ApiProxyMatchSrcConfig apiProxyMatchSrcInfo = new ApiProxyMatchSrcConfig();
            apiProxyMatchSrcInfo.setSrcField(srcField);
            apiProxyMatchSrcInfo.setParamName(paramName);
            apiProxyMatchSrcInfo.setParamDesc(paramDesc);
            apiProxyMatchSrcInfo.setParamType(paramType);
            apiProxyMatchSrcInfo.setMustInput(mustInput);
            // Configs are keyed by parameter name, so a later row with the same name replaces an
            // earlier one.
            apiProxyMatchSrcInfoMap.put(paramName, apiProxyMatchSrcInfo);
        }

        // 目标单据赋值分录信息。
        DynamicObjectCollection tarEntryCollection = apiProxyDy.getDynamicObjectCollection("assignentry");
        Map<String, ApiProxyAssignConfig> apiProxyTarBillInfoMap = new HashMap<>(matchEntryCollection.size());
        apiProxyInfo.setTarBillAssignConfMap(apiProxyTarBillInfoMap);
        for (DynamicObject tarEntry : tarEntryCollection) {
            String paramName = tarEntry.getString("tarparamname");
            String paramDescription = tarEntry.getString("tarparamdescription");
            String tarFiled = tarEntry.getString("tarbillassignfield");
            String tarType = tarEntry.getString("tarparamtype");
            String assignType = tarEntry.getString("assignmethod");
            boolean mustInput = tarEntry.getBoolean("tarismustinput");
            boolean isNegate = tarEntry.getBoolean("isnegate");
            String defaultValue = tarEntry.getString("defaultvalue");

            ApiProxyAssignConfig apiProxyTarBillInfo = new ApiProxyAssignConfig();
            apiProxyTarBillInfo.setTarField(tarFiled);
            apiProxyTarBillInfo.setParamName(paramName);
            apiProxyTarBillInfo.setParamDesc(paramDescription);
            apiProxyTarBillInfo.setMustInput(mustInput);
            apiProxyTarBillInfo.setAssignType(assignType);
            apiProxyTarBillInfo.setParamType(tarType);
            apiProxyTarBillInfo.setDefaultValue(defaultValue);
            apiProxyTarBillInfo.setNegation(isNegate);
            // Assignment configs are also keyed by parameter name, and a duplicate name keeps only
            // the last row.
            apiProxyTarBillInfoMap.put(paramName, apiProxyTarBillInfo);

            // If several rows use the master quantity assignment method, each one is validated and
            // the last one becomes the master quantity config. The type lookup reads the target
            // bill type that was set above.
            if (AssignTypeEnum.MASTER_QTY.getType().equals(assignType)) {
                // 赋值方式为数量主字段时，校验其所在单据体并记录该赋值配置。
                String entryNumber = getEntryKeyByFieldKey(apiProxyInfo.getTarBillType(), tarFiled);
                if (StringUtils.isBlank(entryNumber)) {
                    throw new KDBizException(ResManager.loadKDString("场景编码为{0}的外部集成配置的数量主字段非单据体或者子单据体字段。",
                            "SCMCBotpApiServiceImpl_2", "mpscmm-msbd-scmcapi", apiProxyNumber));
                }
                apiProxyInfo.setMasterQtyConfig(apiProxyTarBillInfo);
            }
        }

        // 业务操作信息。
        DynamicObjectCollection opEntryCollection = apiProxyDy.getDynamicObjectCollection("operateentry");
        List<ApiProxyOp> opList = new ArrayList<>(matchEntryCollection.size());
        apiProxyInfo.setOpList(opList);
        // i is the 1-based row number used in the blank-operation error, so a blank second row
        // reports row 2.
        int i = 1;
        for (DynamicObject opEntry : opEntryCollection) {
            String operation = opEntry.getString("operation");
            if (StringUtils.isBlank(operation)) {
                throw new KDBizException(ResManager.loadKDString("场景编码为{0}的外部集成配置业务操作第{1}行未配置正向操作，请先配置正向操作后重试。",
                        "SCMCBotpApiServiceImpl_15", "mpscmm-msbd-scmcapi", apiProxyNumber, i));
            }
            String undoOperation = opEntry.getString("undooperation");
            ApiProxyOp apiProxyOp = new ApiProxyOp();
            apiProxyOp.setOpKey(operation);
            apiProxyOp.setUndoOpKey(undoOperation);
            opList.add(apiProxyOp);
            i++;
        }

        // Blank rows have already thrown above, so an empty list here means the config has no
        // operation rows at all.
        if (opList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("场景编码为{0}的外部集成配置未配置业务操作，请先配置业务操作后重试。",
                    "SCMCBotpApiServiceImpl_3", "mpscmm-msbd-scmcapi", apiProxyNumber));
        }

        return apiProxyInfo;
    }

    /**
     * 获取当前操作对应的撤销操作列表（若当前配置不支持撤销，则返回空数据）。
     *
     * @param apiProxyOp 外部集成配置业务操作分录实体。
     * @return 撤销操作列表。
     */
    public static List<String> getUndoOpList(ApiProxyOp apiProxyOp) {
        String undoOpKey = apiProxyOp.getUndoOpKey();
        List<String> undoOpList = new ArrayList<>(8);
        // Undo keys are stored comma-separated. For example, "a,,b" gives [a, b] because empty
        // pieces are skipped. A null or empty key gives an empty list, which means no undo is
        // configured.
        if (StringUtils.isNotEmpty(undoOpKey)) {
            String[] undoOpArr = undoOpKey.split(",");
            for (String op : undoOpArr) {
                if (StringUtils.isNotEmpty(op)) {
                    undoOpList.add(op);
                }
            }
        }
        return undoOpList;
    }

    /**
     * API 子任务主键和单据主键的对应关系。
     *
     * @param taskIdToBillMap API 子任务主键和单据整理对象的对应关系。
     * @return API 子任务主键和单据主键的 Map。
     */
    public static Map<Long, Object> getTaskIdToBillIdMap(Map<Long, List<TileDynamicObject>> taskIdToBillMap) {
        // Holds one bill id per task, and tasks with a null key are skipped. When a task's list
        // has several bills, each put overwrites the previous one, so only the last bill's key
        // remains.
        Map<Long, Object> billIdToTaskIdMap = new HashMap<>(taskIdToBillMap.size());
        for (Map.Entry<Long, List<TileDynamicObject>> entry : taskIdToBillMap.entrySet()) {
            Long taskId = entry.getKey();
            if (taskId == null) {
                continue;
            }

            List<TileDynamicObject> billList = entry.getValue();
            for (TileDynamicObject bill : billList) {
                Object billId = bill.getBillPkValue();
                billIdToTaskIdMap.put(taskId, billId);
            }
        }
        return billIdToTaskIdMap;
    }

}
