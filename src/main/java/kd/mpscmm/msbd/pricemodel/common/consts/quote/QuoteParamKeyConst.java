/*
 * String keys and fixed values for quote and price-comparison parameters. They cover the scheme
 * and key-relation groups, the identifying condition, the filter mode, the priority strategy, the
 * batch size, the F7 back-fill field and the quote entry table.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

/**
* @desc 比价报价：常用参数
*/
public class QuoteParamKeyConst {

    public static final String SCHEMEGROUP = "SCHEMEGROUP";//报价方案参数
    public static final String KEYRELATIONGROUP = "KEYRELATIONGROUP";

    public static final String KEYRELATION = "KEYRELATION";

    /**
     * Lowercase, unlike the group keys above; AUTO_VALUE holds the value that marks this key as
     * automatic.
     */
    public static final String AUTO = "auto";

    /**
    *  操作参数Key-标识条件组
    */
    public static final String ID_CONDITION = "id_condition";
    /**
    * 过滤模式-过滤模式Key
    */
    public static final String FILTER_MODEL = "filter_model";
    /**
    *  判定策略
    */
    public static final String APPOINT_STRATEGY = "appoint_strategy";
    /**
    * 指定优先参数Key-默认
    */
    public static final String APPOINT_DEFAULT_PRICEPOSITION = "appoint_default_priceposition";
    /**
    * 指定优先参数Key-其它
    */
    public static final String APPOINT_OTHER_PRICEPOSITION = "appoint_other_priceposition";

    /**
     * 批量处理参数
     */
    public static final String BATCH_SIZE = "batch_size";

    /**
    * 参数中Key为auto对应的value值--自动
    */
    public static final String AUTO_VALUE = "1";

    /**
    * 标识条件-标识条件F7回填字段
    */
    public static final String FILTER_MODEL_ID = "id";

    /**
    * 报价单分录-分录表标识
    */
    public static final String QUOTE_ENTRY_ALL = "allentry";

    /**
    * 报价方案来源于报价策略配置界面
    */
    public static final String SCHEMELIST_ISFROM_STRATEGYF7 = "schemeList_isFrom_strategyF7";

}
