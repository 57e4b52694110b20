/*
 * Carries one change model's configuration as a serializable bean. It holds scalar settings such
 * as the number, the source, X and log bill numbers, the update and trigger types and the enable
 * state. It also holds lists of bill type, field mapping, revise, validation and plugin entries,
 * plus multilingual name and condition texts. Each field has a paired getter and setter that store
 * and return it unchanged. No field has an initializer, so every value is null until its setter
 * runs.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.io.Serializable;
import java.util.List;

public class ChangeModelInfo implements Serializable {
    /**
     * Java deserialization accepts a stream only while this value matches the one it was written
     * with; changing it makes older serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = 8028564235148956249L;

	/**
	 * ID
	 */
	private String id;
	/** 变更模型编码 */
    private String number;
    /** 名称 */
    private List<ChangeModelLanguageInfo> mulNameList;
    /** 变更分类 */
    private String changeType;
    /** 源单 */
    private String srcBillNumber;
    /** X单 */
    private String xBillNumber;
    /** 批量单据变更模型 */
    private String batchXBillNumber;
    /** X单日志 */
    private String xBillLogNumber;
    /** 子流程触发更新方式 */
    private String updateType;
    /** 单据操作触发 */
    private String validOpType;
    /** 启用状态 */
    private String enable;
    /** 允许行关闭 */
    private Boolean rowCancel;
    
    /** 单据类型列表 */
    List<ChangeModelBillTypeEntryInfo> billTypeEntityList;
    /** 字段映射列表 */
    List<ChangeModelMappingEntryInfo> mappingEntityList;
    /** 可修编列表 */
    List<ChangeModelReviseEntryInfo> reviseEntityList;
    /** 多语言表达式描述值 */
    List<ChangeModelLanguageInfo> mulAreaConditionDescList;
    /** 范围条件-JSON */
    private String areaConditionJson;
    /** 范围条件-JSON-validate */
    private String areaConditionJsonTag;
    /** 校验列表 */
    List<ChangeModelValidEntryInfo> validEntityList;
    /** 插件列表 */
    List<ChangeModelPluginEntryInfo> pluginEntityList;
    /** 自定义参数 */
    private String customParameter;
    /** 自定义参数-validate */
    private String customParameterTag;
	
	/**
	 * ID
	 */
	public String getId() {
		return id;
	}
	/**
	 * ID
	 */
	public void setId(String id) {
		this.id = id;
	}
	/** 变更模型编码 */
	public String getNumber() {
		return number;
	}
	/** 变更模型编码 */
	public void setNumber(String number) {
		this.number = number;
	}
	/** 名称 */
	public List<ChangeModelLanguageInfo> getMulNameList() {
		// Returns the stored list itself rather than a copy, so a caller that adds or removes
		// names changes this model's list too.
		return mulNameList;
	}
	/** 名称 */
	public void setMulNameList(List<ChangeModelLanguageInfo> mulNameList) {
		this.mulNameList = mulNameList;
	}
	/** 变更分类 */
	public String getChangeType() {
		return changeType;
	}
	/** 变更分类 */
	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}
	/** 源单 */
	public String getSrcBillNumber() {
		return srcBillNumber;
	}
	/** 源单 */
	public void setSrcBillNumber(String srcBillNumber) {
		this.srcBillNumber = srcBillNumber;
	}
	/** X单 */
	public String getxBillNumber() {
		// The lowercase x after get and set keeps the JavaBeans property name as xBillNumber,
		// matching the field.
		return xBillNumber;
	}
	/** X单 */
	public void setxBillNumber(String xBillNumber) {
		this.xBillNumber = xBillNumber;
	}
	/** 批量单据变更模型 */
	public String getBatchXBillNumber() {
		return batchXBillNumber;
	}
	/** 批量单据变更模型 */
	public void setBatchXBillNumber(String batchXBillNumber) {
		this.batchXBillNumber = batchXBillNumber;
	}
	/** X单日志 */
	public String getxBillLogNumber() {
		return xBillLogNumber;
	}
	/** X单日志 */
	public void setxBillLogNumber(String xBillLogNumber) {
		this.xBillLogNumber = xBillLogNumber;
	}
	/** 子流程触发更新方式 */
	public String getUpdateType() {
		return updateType;
	}
	/** 子流程触发更新方式 */
	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}
	/** 单据操作触发 */
	public String getValidOpType() {
		return validOpType;
	}
	/** 单据操作触发 */
	public void setValidOpType(String validOpType) {
		this.validOpType = validOpType;
	}
	/** 启用状态 */
	public String getEnable() {
		return enable;
	}
	/** 启用状态 */
	public void setEnable(String enable) {
		this.enable = enable;
	}
	/** 允许行关闭 */
	public Boolean getRowCancel() {
		// Returns Boolean rather than boolean, so this gives null when the flag was never set;
		// unboxing that null into a boolean throws NullPointerException.
		return rowCancel;
	}
	/** 允许行关闭 */
	public void setRowCancel(Boolean rowCancel) {
		this.rowCancel = rowCancel;
	}
	/** 单据类型列表 */
	public List<ChangeModelBillTypeEntryInfo> getBillTypeEntityList() {
		// Like the other list getters, returns the live list held here, and null until
		// setBillTypeEntityList is called.
		return billTypeEntityList;
	}
	/** 单据类型列表 */
	public void setBillTypeEntityList(List<ChangeModelBillTypeEntryInfo> billTypeEntityList) {
		this.billTypeEntityList = billTypeEntityList;
	}
	/** 字段映射列表 */
	public List<ChangeModelMappingEntryInfo> getMappingEntityList() {
		return mappingEntityList;
	}
	/** 字段映射列表 */
	public void setMappingEntityList(List<ChangeModelMappingEntryInfo> mappingEntityList) {
		this.mappingEntityList = mappingEntityList;
	}
	/** 可修编列表 */
	public List<ChangeModelReviseEntryInfo> getReviseEntityList() {
		return reviseEntityList;
	}
	/** 可修编列表 */
	public void setReviseEntityList(List<ChangeModelReviseEntryInfo> reviseEntityList) {
		this.reviseEntityList = reviseEntityList;
	}
	/** 多语言表达式描述值 */
	public List<ChangeModelLanguageInfo> getMulAreaConditionDescList() {
		return mulAreaConditionDescList;
	}
	/** 多语言表达式描述值 */
	public void setMulAreaConditionDescList(List<ChangeModelLanguageInfo> mulAreaConditionDescList) {
		this.mulAreaConditionDescList = mulAreaConditionDescList;
	}
	/** 范围条件-JSON */
	public String getAreaConditionJson() {
		// The condition JSON and its -validate tag are separate fields. Each setter changes only
		// its own field, so nothing here keeps the two in step.
		return areaConditionJson;
	}
	/** 范围条件-JSON */
	public void setAreaConditionJson(String areaConditionJson) {
		this.areaConditionJson = areaConditionJson;
	}
	/** 范围条件-JSON-validate */
	public String getAreaConditionJsonTag() {
		return areaConditionJsonTag;
	}
	/** 范围条件-JSON-validate */
	public void setAreaConditionJsonTag(String areaConditionJsonTag) {
		this.areaConditionJsonTag = areaConditionJsonTag;
	}
	/** 校验列表 */
	public List<ChangeModelValidEntryInfo> getValidEntityList() {
		return validEntityList;
	}
	/** 校验列表 */
	public void setValidEntityList(List<ChangeModelValidEntryInfo> validEntityList) {
		this.validEntityList = validEntityList;
	}
	/** 插件列表 */
	public List<ChangeModelPluginEntryInfo> getPluginEntityList() {
		return pluginEntityList;
	}
	/** 插件列表 */
	public void setPluginEntityList(List<ChangeModelPluginEntryInfo> pluginEntityList) {
		this.pluginEntityList = pluginEntityList;
	}
	/** 自定义参数 */
	public String getCustomParameter() {
		// The custom parameter and customParameterTag are stored independently, just like the area
		// condition JSON and its tag.
		return customParameter;
	}
	/** 自定义参数 */
	public void setCustomParameter(String customParameter) {
		this.customParameter = customParameter;
	}
	/** 自定义参数-validate */
	public String getCustomParameterTag() {
		return customParameterTag;
	}
	/** 自定义参数-validate */
	public void setCustomParameterTag(String customParameterTag) {
		this.customParameterTag = customParameterTag;
	}
	
}
