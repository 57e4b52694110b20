/*
 * Turns a check item number and its outcome into localized explanation text. A static block maps
 * thirteen item numbers onto six constants, several numbers sharing one constant.
 * getExplain(checkNumber, result) finds the constant for the number, picks its warning or fail tip
 * by the result code, and loads the localized string. Null comes back when the number is not in
 * the table or the chosen tip is absent.
 */
package kd.mpscmm.msbd.checktool.common.enums;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.service.MultiLangEnumBridge;

public enum ResultExplainEnum {

    ADD_DIM_BAL_RUL(
            new MultiLangEnumBridge("部分余额更新规则的新增普通维度的匹配方式是取系统默认值，检查结果为警告，需要确认匹配方式为系统默认值的余额更新规则是漏配还是实际就是不更新，若确认配置正确可以忽略警告，正常作业。"
                    , "ResultExplainEnum_0", "mpscmm-msbd-checktool"),
            new MultiLangEnumBridge("所有余额更新规则的新增普通维度的匹配方式全部是取系统默认值，检查结果为失败，请调整余额更新规则中新增普通维度的匹配方式。"
                    , "ResultExplainEnum_1", "mpscmm-msbd-checktool")),

    /**
     * No warning tip is set, so a warning result for items 002 and 003 yields null; only the other
     * results get text.
     */
    ADD_DIM_REPORT_CONF(
            null,
            new MultiLangEnumBridge("报表字段映射配置没有配置新增普通维度的映射或者报表数据源配置没有设置新增普通维度计算类型为维度，检查结果为失败，需要调整报表字段映射配置和报表数据源配置。",
                    "ResultExplainEnum_2", "mpscmm-msbd-checktool")
    ),

    ADD_DIM_INV_QUERY_CONF(
            new MultiLangEnumBridge("只有部分库存查询配置有配置新增普通维度的映射，检查结果为警告，需要确认未配置的库存查询配置是漏配还是无需配置，若确认不需要配置可以忽略警告，正常作业。"
                    , "ResultExplainEnum_3", "mpscmm-msbd-checktool"),
            new MultiLangEnumBridge("所有库存查询配置都没有配置新增普通维度的映射，检查结果为失败，需要调整库存查询配置。"
                    , "ResultExplainEnum_4", "mpscmm-msbd-checktool")),

    ADD_DIM_INV_MATCH_CONF(
            new MultiLangEnumBridge("只有部分匹配库存配置有配置新增普通维度的映射，检查结果为警告，需要确认未配置的匹配库存配置是漏配还是无需配置，若确认不需要配置可以忽略警告，正常作业。"
                    , "ResultExplainEnum_5", "mpscmm-msbd-checktool"),
            new MultiLangEnumBridge("所有匹配库存配置都没有配置新增普通维度的映射，检查结果为失败，需要调整匹配库存配置。"
                    , "ResultExplainEnum_6", "mpscmm-msbd-checktool")),

    /**
     * Only a warning tip is set, so any non-warning result for items 006 to 009 yields null.
     */
    INV_BAL_RULE_CHECK(
            new MultiLangEnumBridge("不同余额更新规则的相同普通维度，匹配方式不一致，检查结果为警告，请确认是配置错误，还是匹配方式实际就是有差异，若确认配置正确可以忽略警告，正常作业。"
                    , "ResultExplainEnum_7", "mpscmm-msbd-checktool"),
            null
    ),

    INV_REPORT_CHECK(
            new MultiLangEnumBridge("不同报表字段映射配置的相同字段库字段，取值方式（来源字段、默认值、空）不一致，或者取值方式都为空，检查结果为警告，请确认是配置错误，还是取值方式实际就是有差异或者字段为废弃字段，若确认配置正确可以忽略警告，正常作业。"
                    , "ResultExplainEnum_8", "mpscmm-msbd-checktool"),
            null
    );

    private MultiLangEnumBridge warningTip;
    private MultiLangEnumBridge failTip;

    ResultExplainEnum(MultiLangEnumBridge warningTip, MultiLangEnumBridge failTip) {
        this.warningTip = warningTip;
        this.failTip = failTip;
    }

    /**
     * 警告结果取警告说明，其余结果取失败说明
     */
    public String getResultExplain(String checkResult) {
        // Only the exact warning code selects the warning tip; every other value, including
        // "success" or null, takes the fail tip. For example, "success" on ADD_DIM_BAL_RUL returns
        // the fail text.
        MultiLangEnumBridge multiLangEnumBridge = CheckResultEnum.WARNING.getType().equals(checkResult) ? warningTip : failTip;
        if (multiLangEnumBridge == null) {
            return null;
        }
        return multiLangEnumBridge.loadKDString();
    }

    /**
     * Filled once by the static block below and read-only afterwards.
     */
    private static final Map<String, ResultExplainEnum> CHECKNUM_EXPLAIN_MAP;

    public static ResultExplainEnum getExplain(String checkNumber) {
        // An unknown or null number gives null; a HashMap accepts a null key lookup.
        return CHECKNUM_EXPLAIN_MAP.getOrDefault(checkNumber, null);
    }

    /**
     * Returns null either when the number is unmapped or when the selected tip is absent, so
     * callers cannot tell these two cases apart.
     */
    public static String getExplain(String checkNumber, String result) {
        ResultExplainEnum resultExplainEnum = getExplain(checkNumber);
        if (resultExplainEnum == null) {
            return null;
        }
        return resultExplainEnum.getResultExplain(result);
    }

    static {
        Map<String, ResultExplainEnum> checkItemExplainMap = new HashMap<>(16);

        checkItemExplainMap.put("CK-ITEM-001", ADD_DIM_BAL_RUL);
        checkItemExplainMap.put("CK-ITEM-002", ADD_DIM_REPORT_CONF);
        checkItemExplainMap.put("CK-ITEM-003", ADD_DIM_REPORT_CONF);
        checkItemExplainMap.put("CK-ITEM-004", ADD_DIM_INV_QUERY_CONF);
        checkItemExplainMap.put("CK-ITEM-005", ADD_DIM_INV_MATCH_CONF);
        checkItemExplainMap.put("CK-ITEM-006", INV_BAL_RULE_CHECK);
        checkItemExplainMap.put("CK-ITEM-007", INV_BAL_RULE_CHECK);
        checkItemExplainMap.put("CK-ITEM-008", INV_BAL_RULE_CHECK);
        checkItemExplainMap.put("CK-ITEM-009", INV_BAL_RULE_CHECK);
        checkItemExplainMap.put("CK-ITEM-010", INV_REPORT_CHECK);
        checkItemExplainMap.put("CK-ITEM-011", INV_REPORT_CHECK);
        checkItemExplainMap.put("CK-ITEM-012", INV_REPORT_CHECK);
        checkItemExplainMap.put("CK-ITEM-013", INV_REPORT_CHECK);

        // The wrapper makes the table read-only after class initialization; any put through it
        // throws UnsupportedOperationException.
        CHECKNUM_EXPLAIN_MAP = Collections.unmodifiableMap(checkItemExplainMap);
    }
}
