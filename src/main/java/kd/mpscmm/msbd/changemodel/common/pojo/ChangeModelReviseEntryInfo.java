/*
 * Records, for one field, whether it may be revised and whether revisions are logged. The
 * constructor sets every field, and the class has no setters.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.io.Serializable;

public class ChangeModelReviseEntryInfo implements Serializable {
    private static final long serialVersionUID = 8895485135147105701L;

	/**
	 * entryId 唯一标识
	 */
	private String entryId;
	/** 可修编字段 */
	private String reviseField;
	/** 是否可修编 */
    private Boolean canRevise;
    /** 是否记录修编日志 */
    private Boolean canReviseLog;
    
	public ChangeModelReviseEntryInfo(String entryId, String reviseField, Boolean canRevise, Boolean canReviseLog) {
		this.entryId = entryId;
		this.reviseField = reviseField;
		this.canRevise = canRevise;
		this.canReviseLog = canReviseLog;
	}
}
