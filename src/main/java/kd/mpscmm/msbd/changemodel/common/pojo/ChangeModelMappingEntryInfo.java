/*
 * Holds one field-mapping row: a target field and a source field, each with a display name.
 * Boolean flags control enabling, writing back to the source bill and logging. All values are
 * fixed by the constructor, since the class has no setters.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.io.Serializable;

public class ChangeModelMappingEntryInfo implements Serializable {
    private static final long serialVersionUID = 8086472035148956249L;

	/**
	 * entryId 唯一标识
	 */
	private String entryId;
	/** target 目标单据字段 */
	private String targetField;
	/** targetName 目标单据字段名称 */
	private String targetFieldName;
    /** source 来源 */
    private String sourceField;
    /** sourceName 来源名称 */
    private String sourceFieldName;
    /** canEnable 是否启用 */
    private Boolean canEnable;
    /** canWriteBack 是否回写源单 */
    private Boolean canWriteBack;
    /** canLog 是否记录日志 */
    private Boolean canLog;
    
	/**
	 * The flags are Boolean objects, so a null argument is stored as null and stays distinct from
	 * false.
	 */
	public ChangeModelMappingEntryInfo(String entryId, String targetField, String targetFieldName, String sourceField, String sourceFieldName, Boolean canEnable, Boolean canWriteBack, Boolean canLog) {
		this.entryId = entryId;
		this.targetField = targetField;
		this.targetFieldName = targetFieldName;
		this.sourceField = sourceField;
		this.sourceFieldName = sourceFieldName;
		this.canEnable = canEnable;
		this.canWriteBack = canWriteBack;
		this.canLog = canLog;
	}
}
