/*
 * Immutable pair of a task's operator and operator group, typed as Object so either a data object
 * or its id can be passed.
 */
package kd.sdk.mpscmm.msbd.expoint.workbench;

/**
 * 任务的业务员和业务组（基础资料对象或其id）
 */
public class BizOperatorAndGroup {

    private Object operator;

    private Object group;

    public BizOperatorAndGroup(Object operator, Object group) {
        this.operator = operator;
        this.group = group;
    }

    public Object getOperator() {
        return operator;
    }

    public Object getGroup() {
        return group;
    }
}
