/*
 * Defines the three-step life of a change log. A subclass's buildHead creates the log object in
 * the shared xlog field, buildEntry adds rows to it, and saveXlog persists it, so buildHead must
 * run first.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;

/**
 * 变更日志生成器：先建日志头，再按比较结果建日志行，最后保存
 */
public abstract class AbstractXlogBuilder {

    /**
     * Stays null until buildHead runs; saveXlog then saves nothing and getXlog returns null.
     */
    protected DynamicObject xlog;

    public abstract void buildHead();

    public abstract void buildEntry(Map<String, LogEntryInfo> logEntries);

    public void saveXlog() {
        if (xlog != null) {
            SaveServiceHelper.save(new DynamicObject[] { xlog });
        }
    }

    public DynamicObject getXlog() {
        return xlog;
    }
}
