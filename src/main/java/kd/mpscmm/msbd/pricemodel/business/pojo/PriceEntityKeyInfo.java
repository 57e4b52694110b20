/*
 * Holds the key field names of the bill being priced and produces lists of those names and their
 * dataset aliases. Callers set the entry id, sequence and their aliases through setters.
 * getIDFIELDS and getLEFTIDFIELDS then return either the head id alone or head id, entry id and
 * sequence, depending on whether an entry id is set. PriceHelper.generateRowKey reads the alias
 * list by position.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;

/**
 * 取价单据的关键字段：单据内码，取价分录的内码与序号及其在数据集中的别名
 */
public class PriceEntityKeyInfo {

	private static final String HEAD_ID = "id";

	private String entityType;

	private String BILLENTRY_ID;

	private String BILLENTRY_SEQ;

	/**
	 * Supplied by the caller, not computed. getLEFTIDFIELDS uses it while getEntryIDAlias derives
	 * an alias from BILLENTRY_ID, so the two agree only if the caller sets them consistently.
	 */
	private String LEFT_BILLENTRY_ID;

	private String LEFT_SEQ;

	private int entryCount;

	private String entryName;

	private boolean headPriceField;

	private boolean hasTable;

	public PriceEntityKeyInfo(String entityType) {
		this.entityType = entityType;
	}

	public void setBILLENTRY_ID(String billEntryId) {
		this.BILLENTRY_ID = billEntryId;
	}

	public void setBILLENTRY_SEQ(String billEntrySeq) {
		this.BILLENTRY_SEQ = billEntrySeq;
	}

	public void setLEFT_BILLENTRY_ID(String leftBillEntryId) {
		this.LEFT_BILLENTRY_ID = leftBillEntryId;
	}

	public void setLEFT_SEQ(String leftSeq) {
		this.LEFT_SEQ = leftSeq;
	}

	/**
	 * 分录内码在数据集中的别名，如 billentry.id 为 LEFT__billentry__id
	 */
	public String getEntryIDAlias() {
		// An empty BILLENTRY_ID comes back unchanged, so a head-level bill gets null or empty here
		// rather than a bare prefix.
		return PriceHelper.getLeftName(BILLENTRY_ID);
	}

	public String getEntrySeqAlias() {
		return PriceHelper.getLeftName(BILLENTRY_SEQ);
	}

	public int getEntryCount() {
		return entryCount;
	}

	public void setEntryCount(int entryCount) {
		this.entryCount = entryCount;
	}

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public void setHeadPriceField(boolean headPriceField) {
		this.headPriceField = headPriceField;
	}

	public void setHasTable(boolean hasTable) {
		this.hasTable = hasTable;
	}

	public String getHeadIDField() {
		return HEAD_ID;
	}

	/**
	 * 取价分录的内码与序号字段，无分录时为空
	 */
	public Collection<String> getEntryIDField() {
		List<String> fields = new ArrayList<>(2);
		// The sequence field is added whenever the id is set, even if the sequence itself is null
		// or empty.
		if (StringUtils.isNotEmpty(BILLENTRY_ID)) {
			fields.add(BILLENTRY_ID);
			fields.add(BILLENTRY_SEQ);
		}
		return fields;
	}

	/**
	 * 关键字段：单据内码，有分录时再加分录内码与序号
	 */
	public List<String> getIDFIELDS() {
		List<String> fields = new ArrayList<>(3);
		// The head id always comes first, which generateRowKey relies on at index 0.
		fields.add(HEAD_ID);
		fields.addAll(getEntryIDField());
		return fields;
	}

	/**
	 * 关键字段的别名，与 getIDFIELDS 一一对应
	 */
	public List<String> getLEFTIDFIELDS() {
		List<String> fields = new ArrayList<>(3);
		fields.add(PriceHelper.getLeftName(HEAD_ID));
		// Uses the stored LEFT_ values rather than getLeftName, so if their setters were never
		// called, positions 1 and 2 hold null.
		if (StringUtils.isNotEmpty(BILLENTRY_ID)) {
			fields.add(LEFT_BILLENTRY_ID);
			fields.add(LEFT_SEQ);
		}
		return fields;
	}
}
