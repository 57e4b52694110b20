/*
 * Recalculates the price, tax and amount fields of a bill's billentry rows after a push-down
 * split. It uses the bill entity's algorithm model with qty as the changed field.
 */
package kd.mpscmm.msbd.mservice.invbillscene.algorithm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;

/**
 * 下推拆行后的单据计算：按单据映射的算法模型，以数量为变更字段重算分录的价税金额字段。
 */
public class TaxAlgorithmForBotp {

    private static final String BILLENTRY = "billentry";

    private final DynamicObject bill;

    public TaxAlgorithmForBotp(DynamicObject bill) {
        this.bill = bill;
    }

    public void reCalFields() {
        // Copying into a list fixes the order, so that index i of the results belongs to entry i.
        List<DynamicObject> entries = new ArrayList<>(bill.getDynamicObjectCollection(BILLENTRY));
        List<Map<String, Object>> results = AlgorithmHelper.batchEntryCalculate(
                bill.getDataEntityType().getName(), entries, "qty");
        for (int i = 0; i < results.size(); i++) {
            DynamicObject entry = entries.get(i);
            // Each key/value pair in result i is set on entry i, overwriting that entry's
            // calculated fields.
            results.get(i).forEach(entry::set);
        }
    }
}
