/*
 * Gathers a change list's id, change bill value and rows through setters, so
 * ChangeListImportPlugin can serialize the whole object and hash it.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.io.Serializable;
import java.util.List;

public class ChangeListInfo implements Serializable {
    /**
     * This value is written into the hashed serialization stream, so changing it alters every
     * import digest.
     */
    private static final long serialVersionUID = 8028564235141704399L;

	/**
	 * ID
	 */
	private String id;
	/** 变更单 */
    private String changeBill;
    /** 分录列表 */
    private List<ChangeListEntryInfo> entryList;
    
	public void setId(String id) {
		this.id = id;
	}
	
	public void setChangeBill(String changeBill) {
		this.changeBill = changeBill;
	}
	
	public void setEntryList(List<ChangeListEntryInfo> entryList) {
		this.entryList = entryList;
	}
}
