/*
 * Maps, for one row identified by entryId, a source bill type number to an X bill type number
 * together with a push type. The constructor sets all four values, and there are no setters.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.io.Serializable;

public class ChangeModelBillTypeEntryInfo implements Serializable {
    private static final long serialVersionUID = 8856485135147868201L;

	/**
	 * entryId 唯一标识
	 */
	private String entryId;
	/** 源单单据类型编码 */
	private String srcBillTypeNumber;
    /** X单单据类型编码 */
    private String xBillTypeNumber;
    /** 下推类型 */
    private String pushType;
    
	public ChangeModelBillTypeEntryInfo(String entryId, String srcBillTypeNumber, String xBillTypeNumber, String pushType) {
		this.entryId = entryId;
		this.srcBillTypeNumber = srcBillTypeNumber;
		this.xBillTypeNumber = xBillTypeNumber;
		this.pushType = pushType;
	}
}
