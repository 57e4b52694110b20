// Stand-in for the host platform: how a balance update rule fills each balance-table field.
package kd.bos.metadata.balance.policy;

import java.util.ArrayList;
import java.util.List;

public class BalanceFieldMapPolicy {
    private final List<BalanceFieldMapItem> balanceFieldMapItems = new ArrayList<>();

    public List<BalanceFieldMapItem> getBalanceFieldMapItems() {
        return balanceFieldMapItems;
    }
}
