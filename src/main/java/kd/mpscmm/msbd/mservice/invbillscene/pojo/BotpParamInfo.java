/*
 * Mutable holder for one inventory push-down subtask's parsed parameters: the rule id, the source
 * bill ids, the header values, lists of row values per source-system entry, and the selected
 * push-down rows. Every field starts null, and setters store what they are given without checks.
 * Readers must handle null. Getters return the same map and list objects the setters received, not
 * copies.
 */
package kd.mpscmm.msbd.mservice.invbillscene.pojo;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 库存下推子任务的解析参数
 */
public class BotpParamInfo {
    // 转换规则id
    private String ruleId;
    // 直接源单id
    private Long dirSrcBillId;
    // 源系统单据id
    private Long srcSysBillId;
    // 分录匹配字段
    private String entryIdMatchKey;
    // 单头赋值信息
    private Map<String, Object> billHeadInfo;
    // 源系统分录id - 该行的赋值信息
    private Map<Long, List<Map<String, Object>>> srcSysEntryIdGroupRowsMap;
    // 下推选中行
    private List<ListSelectedRow> pushDownRows;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public Long getDirSrcBillId() {
        return dirSrcBillId;
    }

    public void setDirSrcBillId(Long dirSrcBillId) {
        this.dirSrcBillId = dirSrcBillId;
    }

    public Long getSrcSysBillId() {
        return srcSysBillId;
    }

    public void setSrcSysBillId(Long srcSysBillId) {
        this.srcSysBillId = srcSysBillId;
    }

    public void setEntryIdMatchKey(String entryIdMatchKey) {
        this.entryIdMatchKey = entryIdMatchKey;
    }

    public Map<String, Object> getBillHeadInfo() {
        return billHeadInfo;
    }

    public void setBillHeadInfo(Map<String, Object> billHeadInfo) {
        this.billHeadInfo = billHeadInfo;
    }

    /**
     * Keys are source-system entry ids. Each value is a list of value maps, one per row built for
     * that entry.
     */
    public Map<Long, List<Map<String, Object>>> getSrcSysEntryIdGroupRowsMap() {
        return srcSysEntryIdGroupRowsMap;
    }

    public void setSrcSysEntryIdGroupRowsMap(Map<Long, List<Map<String, Object>>> srcSysEntryIdGroupRowsMap) {
        this.srcSysEntryIdGroupRowsMap = srcSysEntryIdGroupRowsMap;
    }

    public List<ListSelectedRow> getPushDownRows() {
        return pushDownRows;
    }

    /**
     * Stores the list reference itself, so later changes to the caller's list show here.
     */
    public void setPushDownRows(List<ListSelectedRow> pushDownRows) {
        this.pushDownRows = pushDownRows;
    }
}
