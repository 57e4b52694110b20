/*
 * Turns a possibly missing node or result into a usable result object.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

/**
 * 节点的预留结果，没有节点或结果时为空结果（失败）
 */
public class NodeResultHelper {

    private NodeResultHelper() {
    }

    public static BillReserveResult getResult(Node node) {
        // Returns a fresh empty BillReserveResult when either the node or its result is null, so
        // callers never receive null.
        return node == null || node.getResult() == null ? new BillReserveResult() : node.getResult();
    }
}
