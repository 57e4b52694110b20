/*
 * Decision-tree node pairing a choice with its reserve result. Its child list is mutable and
 * filled by whoever builds the tree.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

/**
 * 决策树节点：一种预留办法（如指定一个仓库）及其预留结果，子节点为其下的可选办法
 */
public class Node {
    private final Object choice;
    private final BillReserveResult result;
    /**
     * Returned directly by getChildren; tree builders add nodes through that getter.
     */
    private final List<Node> children = new ArrayList<>(4);

    public Node(Object choice, BillReserveResult result) {
        this.choice = choice;
        this.result = result;
    }

    public Object getChoice() {
        return choice;
    }

    public BillReserveResult getResult() {
        return result;
    }

    public List<Node> getChildren() {
        return children;
    }
}
