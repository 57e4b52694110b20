/*
 * String constants that serve as provider keys: one each for tax and non-tax bills, plus three
 * "simple" keys for plain, tax-inclusive and tax-exclusive bills.
 */
package kd.mpscmm.msbd.algorithm.common.consts;

public class CalExprProviderConsts {

    public static final String TAX_BILL_PROVIDER = "taxbill";

    public static final String NO_TAX_BILL_PROVIDER = "notaxbill";

    /**
     * 普通单据
     */
    public static final String SIMPLE_BILL_PROVIDER = "simplebill";

    /**
     * 含税单据
     */
    public static final String SIMPLE_TAX_BILL_PROVIDER = "simpletaxbill";

    /**
     * 不含税单据
     */
    public static final String SIMPLE_NO_TAX_BILL_PROVIDER = "simplenotaxbill";

}
