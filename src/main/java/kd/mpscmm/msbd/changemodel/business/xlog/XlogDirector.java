/*
 * Drives change-log creation: the comparator computes the differences, and the builder turns them
 * into a log header and entries and saves them.
 */
package kd.mpscmm.msbd.changemodel.business.xlog;

import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;

/**
 * 用比较器找出源单与变更单的差异，交给日志生成器构建并保存变更日志
 */
public class XlogDirector {

    private AbstractXlogBuilder builder;

    private AbstractBillComparator comparator;

    public XlogDirector(AbstractXlogBuilder builder, AbstractBillComparator comparator) {
        this.builder = builder;
        this.comparator = comparator;
    }

    /**
     * compareDiff must run before getResultMap is read, and the head is built before the entries.
     */
    public void constructXlog() {
        comparator.compareDiff();
        builder.buildHead();
        builder.buildEntry(comparator.getResultMap());
    }

    /**
     * This only saves. constructXlog is what fills the builder beforehand.
     */
    public void saveXlog() {
        builder.saveXlog();
    }
}
