/*
 * Base class for inspection plugins. Each hook has an empty or neutral default, so a subclass
 * overrides only what it needs. The runner stores the options and the unit info through the
 * setters. getExpMsg later uses the unit info to tag each error with the inspected entity. The
 * four exeInspectUnitExtPlugin overloads cover the forms in which a plugin may receive data: the
 * list-returning ones default to an empty list, and the DataSetX one defaults to null.
 */
package kd.mpscmm.msbd.datamanage.business;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.datamanage.common.pojo.ExeDmfUnitInfo;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/**
 * 数据巡检插件基类：巡检单元上配置的插件继承本类，由插件巡检执行器按以下顺序调用
 * setInspectOptionInfo → beginInspectOperation → setExeDmfUnitInfo → onPrepareInspectPlanQFilter →
 * onPreparePropertys → onPrepareInspectUnitQFilter → exeInspectUnitExtPlugin，返回的错误信息记入巡检日志
 */
public abstract class AbstractDmfPlugin {

    /**
     * A shared pattern, precise to the second, that subclasses can use to format times in
     * messages.
     */
    protected static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private InspectOptionInfo inspectOptionInfo;

    private ExeDmfUnitInfo exeDmfUnitInfo;

    public InspectOptionInfo getInspectOptionInfo() {
        return inspectOptionInfo;
    }

    public void setInspectOptionInfo(InspectOptionInfo inspectOptionInfo) {
        this.inspectOptionInfo = inspectOptionInfo;
    }

    public void setExeDmfUnitInfo(ExeDmfUnitInfo exeDmfUnitInfo) {
        this.exeDmfUnitInfo = exeDmfUnitInfo;
    }

    /**
     * 巡检开始，可调整执行选项
     */
    public void beginInspectOperation(InspectOptionInfo inspectOptionInfo) {
    }

    /**
     * 调整方案过滤条件
     */
    public void onPrepareInspectPlanQFilter(List<QFilter> inspectPlanQFilter) {
    }

    /**
     * 指定需要查询的字段
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    /**
     * 调整单元过滤条件
     */
    public void onPrepareInspectUnitQFilter(List<QFilter> inspectUnitQFilter) {
    }

    /**
     * 程序代码定义方式：插件自行取数巡检
     */
    public List<OperateErrorInfo> exeInspectUnitExtPlugin() {
        // Returns a new mutable list on each call, so a subclass calling super can add to it.
        return new ArrayList<>(16);
    }

    /**
     * 按对象数组巡检
     */
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DynamicObject[] bizData) {
        return new ArrayList<>(16);
    }

    /**
     * 按结果集巡检
     */
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet bizData) {
        return new ArrayList<>(16);
    }

    /**
     * AlgoX 方式：返回错误行（巡检实体主键、分录主键、实体标识、描述、业务唯一标识），返回 null 表示不记录
     */
    public DataSetX exeInspectUnitExtPlugin(DataSetX bizData) {
        return null;
    }

    /**
     * 组装一条巡检错误信息
     *
     * @param pluginName 插件名
     * @param msg 错误描述
     * @param pk 单据主键
     * @param entryPk 分录主键
     * @param billNo 单据编号
     */
    protected OperateErrorInfo getExpMsg(String pluginName, String msg, Object pk, Object entryPk, String billNo) {
        // Every error built here has Error level.
        OperateErrorInfo errorInfo = new OperateErrorInfo(pluginName, ErrorLevel.Error, pk, entryPk);
        errorInfo.setTitle(billNo);
        errorInfo.setMessage(msg);
        // Until setExeDmfUnitInfo has been called, no entity key is set on the error.
        if (exeDmfUnitInfo != null) {
            errorInfo.setEntityKey(exeDmfUnitInfo.getEntity());
        }
        return errorInfo;
    }
}
