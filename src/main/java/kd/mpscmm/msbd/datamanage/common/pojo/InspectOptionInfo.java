package kd.mpscmm.msbd.datamanage.common.pojo;

/**
 * 巡检插件执行选项：插件在 beginInspectOperation / onPreparePropertys 中调整，执行器据此选择取数与执行方式
 */
public class InspectOptionInfo {

    /**
     * 巡检方法选择：0 通用标准化（执行器取数后交给插件），其它 程序代码定义（插件自行巡检）
     */
    private int methodSelect = 0;

    /**
     * 业务数据类型：0 按对象数组执行，其它按 DataSet 执行
     */
    private int bizDataType = 0;

    /**
     * 单据分录标识：设置后按分录行计数与分批
     */
    private String billEntrySympol;

    /**
     * AlgoX 执行方式：0 执行器按批调用插件，其它由插件自行转换 DataSetX
     */
    private int isAlgoXSymbol = 0;

    /**
     * Every call gives a fresh option object, because a plugin changes its own options and units
     * run in parallel.
     */
    public static InspectOptionInfo getInstance() {
        return new InspectOptionInfo();
    }

    /**
     * 0 is the default and means the executor fetches the data. Any other value means the plugin
     * fetches the data itself.
     */
    public int getMethodSelect() {
        return methodSelect;
    }

    public void setMethodSelect(int methodSelect) {
        this.methodSelect = methodSelect;
    }

    /**
     * Only 0 selects the DynamicObject[] overload. Every other value selects the DataSet overload.
     */
    public int getBizDataType() {
        return bizDataType;
    }

    public void setBizDataType(int bizDataType) {
        this.bizDataType = bizDataType;
    }

    /**
     * This is null by default, which means no entry-based counting and batching.
     */
    public String getBillEntrySympol() {
        return billEntrySympol;
    }

    public void setBillEntrySympol(String billEntrySympol) {
        this.billEntrySympol = billEntrySympol;
    }

    /**
     * 0 is the default and means the executor calls the plugin batch by batch. Any other value
     * leaves the DataSetX conversion to the plugin.
     */
    public int getIsAlgoXSymbol() {
        return isAlgoXSymbol;
    }

    public void setIsAlgoXSymbol(int isAlgoXSymbol) {
        this.isAlgoXSymbol = isAlgoXSymbol;
    }
}
