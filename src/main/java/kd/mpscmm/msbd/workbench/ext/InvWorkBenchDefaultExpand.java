/*
 * Supplies the inventory domain's workbench operator and operator group. It first asks for both
 * fields to be loaded. It then reads them from the entry row when tasks are generated per entry
 * and that row has an operator field; otherwise it reads them from the bill.
 */
package kd.mpscmm.msbd.workbench.ext;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.msbd.expoint.workbench.BizOperatorAndGroup;
import kd.sdk.mpscmm.msbd.expoint.workbench.IWorkBenchPlugin;

/**
 * 库存领域的工作台任务默认扩展：业务员、业务组取单据的 operator、operatorgroup；
 * 按分录生成任务且分录行有这两个字段时取分录行的
 */
public class InvWorkBenchDefaultExpand implements IWorkBenchPlugin {

    public static final String OPERATOR = "operator";
    public static final String OPERATOR_GROUP = "operatorgroup";

    @Override
    public Set<String> preparePropertys(String billType, String domainNumber) {
        Set<String> fields = new HashSet<>(2);
        fields.add(OPERATOR);
        fields.add(OPERATOR_GROUP);
        return fields;
    }

    @Override
    public BizOperatorAndGroup getBizOperatorAndGroup(DynamicObject bill, DynamicObject entry, boolean genTaskByEntry) {
        // The entry is used only if it is non-null and its type declares operator. A row type
        // without that field falls back to the bill.
        DynamicObject source = genTaskByEntry && entry != null && entry.getDataEntityType().getProperties()
                .containsKey(OPERATOR) ? entry : bill;
        // Only the presence of operator is checked. If the chosen object lacks it, null is
        // returned instead of an object with empty values.
        if (!source.getDataEntityType().getProperties().containsKey(OPERATOR)) {
            return null;
        }
        return new BizOperatorAndGroup(source.get(OPERATOR), source.get(OPERATOR_GROUP));
    }
}
