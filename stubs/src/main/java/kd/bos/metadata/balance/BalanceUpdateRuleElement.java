// Stand-in for the host platform: the body of a balance update rule (its field mapping policy).
package kd.bos.metadata.balance;

import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;

public class BalanceUpdateRuleElement {
    private String id;
    private String number;
    private String balanceTableNumber;
    private BalanceFieldMapPolicy fieldMapPolicy = new BalanceFieldMapPolicy();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBalanceTableNumber() {
        return balanceTableNumber;
    }

    public void setBalanceTableNumber(String balanceTableNumber) {
        this.balanceTableNumber = balanceTableNumber;
    }

    public BalanceFieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public void setFieldMapPolicy(BalanceFieldMapPolicy fieldMapPolicy) {
        this.fieldMapPolicy = fieldMapPolicy;
    }
}
