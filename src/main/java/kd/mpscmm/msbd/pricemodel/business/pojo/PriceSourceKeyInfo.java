/*
 * A holder filled field by field through setters; of its values only entryCount can be read back,
 * and it starts at 0.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

/**
 * 价格来源实体的关键字段：单据编号，来源分录的内码与序号
 */
public class PriceSourceKeyInfo {

	private String BILLNO;

	private String BILLENTRY_ID;

	private String BILLENTRY_SEQ;

	private int entryCount;

	private String entryName;

	public void setBILLNO(String billNo) {
		this.BILLNO = billNo;
	}

	public void setBILLENTRY_ID(String billEntryId) {
		this.BILLENTRY_ID = billEntryId;
	}

	public void setBILLENTRY_SEQ(String billEntrySeq) {
		this.BILLENTRY_SEQ = billEntrySeq;
	}

	public int getEntryCount() {
		return entryCount;
	}

	public void setEntryCount(int entryCount) {
		this.entryCount = entryCount;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}
}
