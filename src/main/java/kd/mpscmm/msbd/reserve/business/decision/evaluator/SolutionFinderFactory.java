/*
 * Provides a finder that walks a decision tree depth-first and returns the leaf whose entry
 * results reserve the greatest total base quantity.
 */
package kd.mpscmm.msbd.reserve.business.decision.evaluator;

import java.math.BigDecimal;

import kd.mpscmm.msbd.reserve.business.decision.Node;
import kd.mpscmm.msbd.reserve.business.decision.SolutionFinder;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;

import java.util.Map;

/**
 * 最优方案：预留基本数量合计最大的叶子节点（相同时取先出现的）
 */
public class SolutionFinderFactory {

    private SolutionFinderFactory() {
    }

    public static SolutionFinder getBestSolutionFinder(Map<Object, Object> args) {
        return SolutionFinderFactory::best;
    }

    /**
     * A node with no children is itself the answer, so a childless root is returned as is.
     */
    private static Node best(Node node, Map<Object, Object> args) {
        if (node.getChildren().isEmpty()) {
            return node;
        }
        Node best = null;
        BigDecimal bestQty = null;
        for (Node child : node.getChildren()) {
            // Each child is first reduced to its own best leaf, and only leaves are compared,
            // never inner nodes.
            Node leaf = best(child, args);
            BigDecimal qty = total(leaf);
            // The strict greater-than keeps the earliest leaf on a tie. Example: child totals 5,
            // 8, 8 select the second child's leaf.
            if (bestQty == null || qty.compareTo(bestQty) > 0) {
                best = leaf;
                bestQty = qty;
            }
        }
        return best;
    }

    private static BigDecimal total(Node node) {
        BigDecimal total = BigDecimal.ZERO;
        // A leaf with no result counts as zero, so it loses to any leaf that reserved something
        // positive.
        if (node.getResult() != null) {
            for (EntryReserveResult entry : node.getResult().getEntryResultList()) {
                total = total.add(entry.getReservedBaseQty());
            }
        }
        return total;
    }
}
