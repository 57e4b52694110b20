// Stand-in for the host platform: the context of one balance update (bill entity, operation, bill ids).
package kd.bos.biz.balance.model;

import java.util.Set;

public class UpdateCtx {
    private final String entityNumber;
    private final String op;
    private final Set<Object> billIds;

    public UpdateCtx(String entityNumber, String op, Set<Object> billIds) {
        this.entityNumber = entityNumber;
        this.op = op;
        this.billIds = billIds;
    }

    public String getEntityNumber() { return entityNumber; }

    public String getOp() { return op; }

    public Set<Object> getBillIds() { return billIds; }
}
