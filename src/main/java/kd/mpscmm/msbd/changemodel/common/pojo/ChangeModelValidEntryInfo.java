/*
 * Holds one validation row: an enable flag, a description, and the condition as JSON with its
 * separate -validate tag string. All are assigned once by the constructor.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.io.Serializable;

public class ChangeModelValidEntryInfo implements Serializable {
    private static final long serialVersionUID = 8856472035147844601L;

	/**
	 * entryId 唯一标识
	 */
	private String entryId;
	/** 是否启用 */
	private Boolean isEnable;
	/** 校验描述 */
    private String desc;
    /** 校验表达式-JSON */
    private String validConditionJson;
    /** 校验表达式-JSON-validate */
    private String validConditionJsonTag;
    
	public ChangeModelValidEntryInfo(String entryId, Boolean isEnable, String desc, String validConditionJson, String validConditionJsonTag) {
		this.entryId = entryId;
		this.isEnable = isEnable;
		this.desc = desc;
		this.validConditionJson = validConditionJson;
		this.validConditionJsonTag = validConditionJsonTag;
	}
}
