/*
 * Holds the string keys of the expense bill's form, toolbar buttons and fields, so plugins and
 * queries can name them without literals. Header fields use plain keys. Fields of the row expense
 * entry carry an "r_" prefix. The remaining groups hold link fields and payable fields.
 */
package kd.mpscmm.msbd.expense.common.consts;

/**
 * 费用单相关常量
 *  
 */
public class ExpenseBillConst {

    /**
     * 费用单单据标识
     */
    public static final String DT = "msbd_expensebill";
    
    /**
     * 按钮
     */
    public static final String BAR_EXPENSE = "bar_expense";
    /**
     * These are the toolbar item keys whose visibility the business bill edit plugin switches on
     * the expense parameter; that plugin writes the same strings as literals.
     */
    public static final String BAR_PUSHAP = "bar_pushap";

    
    /**
     * 基础信息
     */
    public static final String BIZBILLID = "bizbillid";
    /**
     * These identify the business bill the expense bill was raised for: its entity name, id and
     * number.
     */
    public static final String BIZBILLENTITY = "bizbillentity";
    public static final String BIZBILLNO = "bizbillno";
    public static final String BIZTIME = "biztime";
    public static final String ORG = "org";
    public static final String BILLEXPENSEENTRY = "billexpenseentry";
    public static final String PRICETYPE = "pricetype";
    public static final String PRICEVALUE = "priceval";
    public static final String CALTYPE = "caltype";
    public static final String CALTYPEVAL = "caltypeval";
    public static final String AMOUNT = "amount";
    public static final String CURRENCY = "currency";
    public static final String EXPENSEITEM = "expsitm";
    public static final String EXPENSEBEARTYPE = "expsbratt";
    public static final String EXPSBROBJ = "expsbrobj";
    public static final String EXPENSESUPPLIER = "expssup";
    public static final String ISTAX = "istax";
    public static final String TAXRATE = "taxrate";
    public static final String ISADVANCED = "isadvanced";
    public static final String COMMENT = "comment";
    public static final String ROWEXPSKEYS = "rowexpskeys";
    public static final String SOURCE = "source";


    /**
     * 费用明细
     */

    public static final String ROWEXPENSEENTRY = "rowexpenseentry";
    /**
     * These are the row-level counterparts of the header pricing and cost fields, stored on the
     * entry named by ROWEXPENSEENTRY.
     */
    public static final String PRICETYPE_ROW = "r_pricetype";
    public static final String PRICEVALUE_ROW = "r_priceval";
    public static final String CALTYPE_ROW = "r_caltype";
    public static final String CALTYPEVAL_ROW = "r_caltypeval";
    public static final String UNIT_ROW = "r_unit";
    public static final String AMOUNT_ROW = "r_amount";
    public static final String CURRENCY_ROW = "r_currency";
    public static final String EXPENSEITEM_ROW = "r_expsitm";
    public static final String EXPENSEBEARTYPE_ROW = "r_expsbratt";
    public static final String REXPSBROBJ = "r_expsbrobj";
    public static final String EXPENSESUPPLIER_ROW = "r_expssup";
    public static final String SETTLEORG_ROW = "r_settleorg";
    public static final String ISTAX_ROW = "r_istax";
    public static final String TAXRATE_ROW = "r_taxrate";
    public static final String ISADVANCED_ROW = "r_isadvanced";
    public static final String COMMENT_ROW = "r_comment";
    public static final String MATERIAL_ROW = "r_mat";
    public static final String MATNUM_ROW = "r_matnum";
    /**
     * Holds the business bill entry id for each expense row; the payable conversion reads it as
     * rowexpenseentry.r_bizentryid to find the source business entry.
     */
    public static final String BIZBILLENTRYID_ROW = "r_bizentryid";



    /**
     * 关联字段
     */
    public static final String MAINBILLENTITY = "mainbillentity";
    /**
     * The conversion to payables reads mainbillentity through rowexpenseentry and writes it to
     * each payable entry as e_corebilltype.
     */
    public static final String MAINBILLID = "mainbillid";
    public static final String MAINBILLNUMBER = "mainbillnumber";
    public static final String MAINBILLENTRYID = "mainbillentryid";
    public static final String MAINBILLENTRYSEQ = "mainbillentryseq";
    


    /**
     * 对账
     */
    public static final String HASAP = "hasap";
    public static final String APAMOUNT = "apamount";



}
