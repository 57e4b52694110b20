package kd.mpscmm.msbd.changemodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/** The source app's change4wb operation, as far as a run needs it: records the bills it saved. */
public class Change4wbRecorder extends AbstractOperationServicePlugIn {
    /**
     * The list is static, so entries stay from run to run until something empties it.
     */
    static final List<Object> SAVED = new ArrayList<>();

    /**
     * Adds the primary key of each bill the operation handled, in entity order.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            SAVED.add(bill.getPkValue());
        }
    }
}
