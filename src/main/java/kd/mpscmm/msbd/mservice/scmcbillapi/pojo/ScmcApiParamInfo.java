/*
 * Holds one incoming API parameter set: head values, entry rows keyed by entry or entry.subentry
 * name, source-matching values, pushed-down rows and the target bills produced from it.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * API参数实体
 */
public class ScmcApiParamInfo {

	// 原始单据数据，单据下推的时候使用
	List<ListSelectedRow> pushDownRows;

	// 源单匹配字段
	private Map<String, Object> matchSrcMap;
	/**
	 * 单据头字段键值对
	 */
	private Map<String, Object> billHeadInfo;

	/**
	 * 分录集合; 支持子分录 key值："分录标识.子分录标识"，为子分录时，为这个格式；普通分录： key值为：“分录标识”
	 */
	private Map<String, List<Map<String, Object>>> entryBillInfo;

	/**
	 * 转单之后的目标单据信息
	 */
	List<TileDynamicObject> tarBillObjList = new ArrayList<TileDynamicObject>(16);

	public List<ListSelectedRow> getPushDownRows() {
		return pushDownRows;
	}

	public void setPushDownRows(List<ListSelectedRow> pushDownRows) {
		this.pushDownRows = pushDownRows;
	}

	public Map<String, Object> getMatchSrcMap() {
		return matchSrcMap;
	}

	public void setMatchSrcMap(Map<String, Object> matchSrcMap) {
		this.matchSrcMap = matchSrcMap;
	}

	/**
	 * Returns the live map; BaseDataPrepare reads values from it by target field name.
	 */
	public Map<String, Object> getBillHeadInfo() {
		return this.billHeadInfo;
	}

	public void setBillHeadInfo(Map<String, Object> billHeadInfo) {
		this.billHeadInfo = billHeadInfo;
	}

	public Map<String, List<Map<String, Object>>> getEntryBillInfo() {
		return this.entryBillInfo;
	}

	public void setEntryBillInfo(Map<String, List<Map<String, Object>>> entryBillInfo) {
		this.entryBillInfo = entryBillInfo;
	}

	/**
	 * The list is created with the object and has no setter, so it is never null.
	 */
	public List<TileDynamicObject> getTarBillObjList() {
		return tarBillObjList;
	}

	/**
	 * Null or empty input is ignored; otherwise the bills are appended, so repeated calls add to
	 * the list rather than replace it.
	 */
	public void addTarBillObjList(List<TileDynamicObject> billObjList) {
		if (billObjList == null || billObjList.isEmpty()) {
			return;
		}
		this.tarBillObjList.addAll(billObjList);
	}
}
