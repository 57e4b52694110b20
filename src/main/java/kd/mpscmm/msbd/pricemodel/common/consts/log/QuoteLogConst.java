package kd.mpscmm.msbd.pricemodel.common.consts.log;

/** 报价日志常量
 * 
 */
public class QuoteLogConst {
	
	/** 报价日志字段常量  */
	public static final String ID = "id";
	
	/**
	 * Field keys of the quote log entity.
	 */
	public static final String QUOTEORG = "quoteorg";
	/**报价单据 - Entity*/
	public static final String QUOTEBILL = "quotebill";
	/**计价位置 - text*/
	public static final String PRICEPOSITION = "priceposition";
	/**报价单据ID - text*/
	public static final String QUOTEBILLID = "quotebillid";
	/**报价单据分录ID - text*/
	public static final String QUOTEBILLENTRYID = "quotebillentryid";
	/**报价单据序号 - text*/
	public static final String QUOTEBILLSEQ = "quotebillseq";
	/**来源单据类型 - Entity*/
	public static final String QUOTESRCBILL = "quotesrcbill";
	/**来源单据编号 - text*/
	public static final String QUOTESRCNO = "quotesrcno";
	/**来源单据分录序号 - text*/
	public static final String QUOTESRCSEQ = "quotesrcseq";
	/**报价开始时间 - date*/
	public static final String QUOTESTARTTIME = "quotestarttime";
	/**报价结束时间 - date*/
	public static final String QUOTEENDTIME = "quoteendtime";
	/**报价结果 - text*/
	public static final String LOGRESULT = "logresult";
	/**日志标识 - text*/
	public static final String LOGKEY = "logkey";
	/**日志内容 - locmultilingual*/
	public static final String LOGJSON = "logjson";
	/**日志信息分录(logjson_tag) - bizlogentry*/
	public static final String LOGJSON_TAG = "logjson_tag";
	/**日志类型 - comboedit(TXT HTML)*/
	public static final String LOGTYPE = "logtype";
	/**报价用户 - org*/
	public static final String QUOTEUSER = "quoteuser";
	/**计算策略 - org*/
	public static final String CALSTRATEGY = "calstrategy";
	/**方案组 - quoteschemegroup*/
	public static final String QUOTESCHEMEGROUP = "quoteschemegroup";
	/**特征值 - text*/
	public static final String FEATUREVALUE = "featurevalue";
	
	/**报价日志字段容器*/
	private static final String[] QUOTELOGFIELDS = new String[] { ID, QUOTEORG, QUOTEBILL, PRICEPOSITION, QUOTEBILLID, QUOTEBILLENTRYID, LOGRESULT, QUOTESRCBILL, CALSTRATEGY, QUOTESCHEMEGROUP, FEATUREVALUE, QUOTESRCNO, QUOTESRCSEQ, QUOTESTARTTIME, QUOTEENDTIME, QUOTEUSER };
	/**报价日志查询字段容器*/
	private static final String[] QUOTELOG_SEARCHFIELDS = new String[] {QUOTESRCBILL, QUOTESRCNO, QUOTESRCSEQ};
	
	/**
	 * Returns the shared array itself, so a caller writing into it changes the field list for
	 * every later caller.
	 */
	public static String[] getQUOTELOGFIELDS() {
		return QUOTELOGFIELDS;
	}
	
	/**
	 * Also returns the shared array; these three fields are the ones log searches use.
	 */
	public static String[] getQuotelogSearchfields() {
		return QUOTELOG_SEARCHFIELDS;
	}
	
	/* 魔术字符 */
	public static final String ALERT_KEY = "alert";
	
	
}
