/*
 * Entity identifiers referenced across the price model, one string per form or base-data table.
 * PRICEADJUSTLOG and PLAT_PRICEADJUSTLOG hold the same value, and PLAT_QUOTEFACTOR matches
 * QuoteFactorConst.DT, so either constant names the same entity.
 */
package kd.mpscmm.msbd.pricemodel.common.consts;

/**
 *
 * 引用的实体
 */
public class PriceEntityConst {
	/** 报价方案 */
	public static final String QUOTESCHEME = "plat_quotescheme";

	public static final String QUOTESTRATEGY = "plat_quotestrategy";
	
	public static final String PRICEINFOINIT = "msbd_priceinfoinit";
	public static final String QUOTELOG = "plat_quotelog";

	/** 销售价目表 */
	public static final String SALEPRICELIST = "sm_salepricelist";
	/** 采购价目表 */
	public static final String PURPRICELIST = "pm_purpricelist";
	/** 销售调价 单 */
	public static final String SALEPRICEADJUST = "sm_salepriceadjust";
	/** 采购调价 单 */
	public static final String PURPRICEADJUST = "pm_purpriceadjust";
	/** 调价日志**/
	public static final String PRICEADJUSTLOG = "plat_priceadjustlog";

    /** 价格条件 **/
    public static final String MSBD_PRICECONDITION = "msbd_pricecondition";
    /** 计算策略     **/
    public static final String MSBD_CALCULATIONSTRATEGY = "msbd_calculationstrategy";
    /** 报价流程     **/
    public static final String MSBD_PRICINGPROCESS = "msbd_pricingprocess";
    /** 方案组基础数据表 **/
    public static final String MSBD_QUOTESCHEMEGROUP = "msbd_quoteschemegroup";
	/** 价格类型 基础数据表 **/
    public static final String PRICELISTTYPE = "bd_pricelisttype";
    /** 计价因子 基础数据表 **/
    public static final String PLAT_QUOTEFACTOR = "plat_quotefactor";
    
    /** 调价日志 功能主表 **/
    public static final String PLAT_PRICEADJUSTLOG = "plat_priceadjustlog";

	/**
	 * 价格要素配置（价格模型）
	 */
	public static final String PRICEMODEL = "msbd_pricetax_expenses";
	

}
