/*
 * Captures one change-list row: a field ID with its revise, change and batch-change flags.
 * ChangeListImportPlugin serializes these rows inside ChangeListInfo and hashes the result.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.io.Serializable;

public class ChangeListEntryInfo implements Serializable {
    /**
     * These bytes are part of what gets hashed on import. Changing this value, or any field's name
     * or type, changes the SHA-256 digest computed from them.
     */
    private static final long serialVersionUID = 8028865568545704399L;

	/**
	 * entryId
	 */
	private String entryId;
	/** 字段标识 */
    private String fieldId;
    /** 是否可修订 */
    private Boolean canRevise;
    /** 是否可变更 */
    private Boolean canChange;
    /** 是否可批量变更 */
    private Boolean canBatChange;
    
	public ChangeListEntryInfo(String entryId, String fieldId, Boolean canRevise, Boolean canChange, Boolean canBatChange) {
		this.entryId = entryId;
		this.fieldId = fieldId;
		this.canRevise = canRevise;
		this.canChange = canChange;
		this.canBatChange = canBatChange;
	}
}
