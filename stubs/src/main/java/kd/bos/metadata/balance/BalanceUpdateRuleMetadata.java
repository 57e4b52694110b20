// Stand-in for the host platform: a balance update rule as read by BalanceUpdateRuleReader.
package kd.bos.metadata.balance;

public class BalanceUpdateRuleMetadata {
    private final BalanceUpdateRuleElement ruleElement;

    public BalanceUpdateRuleMetadata(BalanceUpdateRuleElement ruleElement) {
        this.ruleElement = ruleElement;
    }

    public BalanceUpdateRuleElement getRuleElement() {
        return ruleElement;
    }
}
