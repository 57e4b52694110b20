// Stand-in for the host platform: a balance update rule (bill entity and entry, balance table, forward operations).
package kd.bos.biz.balance.model;

import java.util.Set;

public class UpdateRule {
    private final String entityNumber;
    private final String entryName;
    private final BalanceTB balanceTB;
    private final Set<String> forwardOps;

    public UpdateRule(String entityNumber, String entryName, BalanceTB balanceTB, Set<String> forwardOps) {
        this.entityNumber = entityNumber;
        this.entryName = entryName;
        this.balanceTB = balanceTB;
        this.forwardOps = forwardOps;
    }

    public String getEntityNumber() { return entityNumber; }

    public String getEntryName() { return entryName; }

    public BalanceTB getBalanceTB() { return balanceTB; }

    public String getBalanceNo() { return balanceTB.getName(); }

    /** Whether the operation updates the balance forward (e.g. audit), not reverses it (e.g. unaudit). */
    public boolean isForwardOp(String op) { return forwardOps.contains(op); }
}
