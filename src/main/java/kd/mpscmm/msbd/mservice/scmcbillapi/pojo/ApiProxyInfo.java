/*
 * Carries the API proxy configuration for one source-to-target conversion: bill and entry
 * identifiers, tax and amount field keys, source-matching configs, target-bill assignment configs
 * keyed by name, a master quantity config and the forward and undo operations. BaseDataPrepare
 * reads tarBillType to load the target metadata and resolves each assignment config's target field
 * against it.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

import java.util.List;
import java.util.Map;

public class ApiProxyInfo {
    // 源单据标识
    private String srcBillType;
    // 目标单据标识
    private String tarBillType;
    // 规则标识
    private String ruleId;
    // 源单分录标识
    private String srcEntryKey;
    // 目标单分录标识
    private String tarEntryKey;
    // 目标单子分录标识
    private String tarSubEntryKey;
    // 目标单是否含税字段
    private String isTaxKey;
    private String amountKey;
    private String amountAndTaxKey;

    /**
     * These four fields have package access, so other classes in the pojo package can read or
     * replace them without going through the accessors.
     */
    Map<String, ApiProxyMatchSrcConfig> matchSrcConfMap;
    /**
     * BaseDataPrepare iterates only the values of this map, so its keys play no part there.
     */
    Map<String, ApiProxyAssignConfig> tarBillAssignConfMap;
    ApiProxyAssignConfig masterQtyConfig;
    // 正向、逆向操作配置
    List<ApiProxyOp> opList;

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    /**
     * Bill type id passed to MetadataServiceHelper.getDataEntityType to obtain the target bill's
     * main entity type.
     */
    public String getTarBillType() {
        return tarBillType;
    }

    public void setTarBillType(String tarBillType) {
        this.tarBillType = tarBillType;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getSrcEntryKey() {
        return srcEntryKey;
    }

    public void setSrcEntryKey(String srcEntryKey) {
        this.srcEntryKey = srcEntryKey;
    }

    public String getTarEntryKey() {
        return tarEntryKey;
    }

    public void setTarEntryKey(String tarEntryKey) {
        this.tarEntryKey = tarEntryKey;
    }

    public String getTarSubEntryKey() {
        return tarSubEntryKey;
    }

    public void setTarSubEntryKey(String tarSubEntryKey) {
        this.tarSubEntryKey = tarSubEntryKey;
    }

    public String getIsTaxKey() {
        return isTaxKey;
    }

    public void setIsTaxKey(String isTaxKey) {
        this.isTaxKey = isTaxKey;
    }

    public String getAmountKey() {
        return amountKey;
    }

    public void setAmountKey(String amountKey) {
        this.amountKey = amountKey;
    }

    public String getAmountAndTaxKey() {
        return amountAndTaxKey;
    }

    public void setAmountAndTaxKey(String amountAndTaxKey) {
        this.amountAndTaxKey = amountAndTaxKey;
    }

    public Map<String, ApiProxyMatchSrcConfig> getMatchSrcConfMap() {
        return matchSrcConfMap;
    }

    public void setMatchSrcConfMap(Map<String, ApiProxyMatchSrcConfig> matchSrcConfMap) {
        this.matchSrcConfMap = matchSrcConfMap;
    }

    /**
     * Returns the live map, so changes made through it are seen by every holder of this object.
     */
    public Map<String, ApiProxyAssignConfig> getTarBillAssignConfMap() {
        return tarBillAssignConfMap;
    }

    public void setTarBillAssignConfMap(Map<String, ApiProxyAssignConfig> tarBillAssignConfMap) {
        this.tarBillAssignConfMap = tarBillAssignConfMap;
    }

    public ApiProxyAssignConfig getMasterQtyConfig() {
        return masterQtyConfig;
    }

    public void setMasterQtyConfig(ApiProxyAssignConfig masterQtyConfig) {
        this.masterQtyConfig = masterQtyConfig;
    }

    /**
     * Null until set, because no default list is created.
     */
    public List<ApiProxyOp> getOpList() {
        return opList;
    }

    public void setOpList(List<ApiProxyOp> opList) {
        this.opList = opList;
    }
}
