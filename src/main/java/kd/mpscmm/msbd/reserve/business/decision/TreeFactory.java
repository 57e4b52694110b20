/*
 * Contract for building a decision tree from a map of named arguments.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.util.Map;

/**
 * 决策树生成：参数 request_bill、warehouse_list、compare_property、context
 */
public interface TreeFactory {
    Node newTree(Map<Object, Object> args);
}
