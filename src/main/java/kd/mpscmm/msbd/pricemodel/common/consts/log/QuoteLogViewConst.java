/*
 * Names for the quote log detail view: its entity, the header filter fields of its query form, and
 * the row fields, which three getters group into field arrays and a sort order. The HEAD_
 * constants are filter and display inputs, while the constants from ID down are the columns of
 * each row.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.log;

import java.util.Arrays;
import java.util.List;

/** 报价日志明细常量
 * 
 */
public class QuoteLogViewConst {
	
	/** 报价日志明细实体  */
	public static final String PLAT_QUOTELOG_VIEW = "plat_quotelogview";
	
	/** 报价日志明细查询参数常量  */
	/**报价组织 - headf7（过滤条件） - headquoteorgfield*/
	public static final String HEAD_QUOTEORG = "quoteorgfield";
	/**报价单据 - headf7（文本）- headquotebillfield */
	public static final String HEAD_QUOTEBILL = "quotebillfield";
	/**报价日期 - headdate - headquotedatefield*/
	public static final String HEAD_QUOTEDATE = "quotedatefield";
	/**开始报价日期 - */
	public static final String HEAD_QUOTEDATE_START = "quotedatefield_startdate";
	/**结束报价日期 - */
	public static final String HEAD_QUOTEDATE_END = "quotedatefield_enddate";
	/**物料 - headf7 - headmaterialfield*/
	public static final String HEAD_MATERIAL = "materialfield";
	/**报价单据编号 - headf7 - quotebillnofield */
	public static final String HEAD_QUOTEBILLNO = "quotebillnofield";
	/**开始报价时间 - */
	public static final String HEAD_QUOTESTARTTIME_START = "quotestarttimefield_start";
	/**结束报价时间 - */
	public static final String HEAD_QUOTESTARTTIME_END = "quotestarttimefield_end";
	/**计算策略 - headcomboedit - calstrategyfield*/
	public static final String HEAD_CALSTRATEGY = "calstrategyfield";
	/**计价因子 - headcomboedit*/
	public static final String HEAD_CALFACTOR = "calfactorfield";
	/**（过滤条件）报价单据 - entryentity - billid*/
	public static final String HEAD_QUOTEBILLID = "quotebillidfield";
	/**（过滤条件）报价单据 - entryentity - billentryid*/
	public static final String HEAD_QUOTEBILLENTRYID = "quotebillentryidfield";
	/**（查询参数）页面信息显示*/
	public static final String REPORTFILTERAP = "reportfilterap";
	/**（查询参数）要显示的字段*/
	public static final String DISPLAYFIELD = "displayfield";

	/** 报价日志明细实体字段 */
	public static final String ID = "id";
	/**
	 * These log-side names carry the same strings as the matching QuoteLogConst fields.
	 */
	public static final String QUOTEORG = "quoteorg";
	public static final String QUOTEBILL = "quotebill";
	public static final String QUOTESRCBILL = "quotesrcbill";
	public static final String LOGRESULT = "logresult";
	public static final String QUOTESRCNO = "quotesrcno";
	public static final String QUOTESRCSEQ = "quotesrcseq";
	public static final String QUOTESTARTTIME = "quotestarttime";
	public static final String QUOTEENDTIME = "quoteendtime";
	public static final String QUOTEUSER = "quoteuser";
	public static final String QUOTEBILLID = "quotebillid";
	public static final String QUOTEBILLENTRYID = "quotebillentryid";
	/**
	 * Bill-side columns, grouped in QUOTELOGVIEW_BILLFIELDS rather than in the log field array.
	 */
	public static final String QUOTEBILLNO = "quotebillno";
	public static final String QUOTEBILLSEQ = "quotebillseq";
	public static final String QUOTEBILLBIZDATE = "quotebillbizdate";
	public static final String MATERIALNUM = "materialnum";
	public static final String MATERIALNAME = "materialname";
	public static final String UNIT = "unit";
	public static final String AUXPTY = "auxpty";
	public static final String CALSTRATEGY = "calstrategy";
	public static final String QUOTESCHEMEGROUP = "quoteschemegroup";
	public static final String FEATUREVALUE = "featurevalue";
	public static final String PRICEPOSITIONNAME = "pricepositionname";
	public static final String LOGDETAILS = "logdetails";
	public static final String LOGDETAILS_FLEX = "logdetails_flex";
	
	/**报价日志明细字段容器*/
	private static final String[] QUOTELOGVIEW_LOGFIELDS = new String[] { ID, QUOTEORG, QUOTEBILL, QUOTESRCBILL, LOGRESULT, QUOTESRCNO, QUOTESRCSEQ, CALSTRATEGY, QUOTESCHEMEGROUP, FEATUREVALUE, QUOTESTARTTIME, QUOTEENDTIME, QUOTEUSER };
	/**
	 * Together the two arrays cover 21 columns. The 13 log fields are QuoteLogConst.QUOTELOGFIELDS
	 * without price position, bill ID and bill entry ID. The 8 bill fields add bill number,
	 * sequence, price position name, business date, material number and name, unit and auxiliary
	 * property.
	 */
	private static final String[] QUOTELOGVIEW_BILLFIELDS = new String[] { QUOTEBILLNO, QUOTEBILLSEQ, PRICEPOSITIONNAME, QUOTEBILLBIZDATE, MATERIALNUM, MATERIALNAME, UNIT, AUXPTY };
	/**报价日志明细排序字段容器*/
	private static final List<String> ORDERKEYS = Arrays.asList(QUOTEBILLNO + " desc", PRICEPOSITIONNAME, QUOTEBILLSEQ, CALSTRATEGY, QUOTESCHEMEGROUP, FEATUREVALUE, QUOTESTARTTIME);
	
	/**
	 * Returns the shared array itself, so a caller that writes into it changes the field list for
	 * every later caller.
	 */
	public static String[] getQuotelogviewLogfields() {
		return QUOTELOGVIEW_LOGFIELDS;
	}
	
	/**
	 * As above, this returns the shared bill field array, not a copy.
	 */
	public static String[] getQuotelogviewBillfields() {
		return QUOTELOGVIEW_BILLFIELDS;
	}
	
	/**
	 * Sorts by bill number descending first, then by price position name, bill sequence, strategy,
	 * scheme group, feature value and start time, which carry no direction suffix. The list comes
	 * from Arrays.asList, so it is fixed-size, but set() would change it for all callers.
	 */
	public static List<String> getORDERKEYS() {
		return ORDERKEYS;
	}
}
