/*
 * Contract for picking one node out of a decision tree, given its root and free-form arguments.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.util.Map;

/**
 * 在决策树中找最优方案节点
 */
public interface SolutionFinder {
    Node find(Node root, Map<Object, Object> args);
}
