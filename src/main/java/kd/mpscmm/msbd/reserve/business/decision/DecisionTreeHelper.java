/*
 * Builds a one-level decision tree by running the reserve calculation once per candidate
 * warehouse, each time with the supply limited to that warehouse. The shared context's
 * supply-limit map is the state passed from the factory to ReserveHelper.calculate.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;

/**
 * 决策树：按指定的仓库列表，每个仓库一个子节点，节点结果为只用该仓库（比较属性 compare_property 等于该仓库）的供应
 * 按方案预留的结果
 */
public class DecisionTreeHelper {

    private DecisionTreeHelper() {
    }

    public static TreeFactory getTreeFactoryWithScheme(DynamicObject scheme) {
        return args -> {
            ReserveContext context = (ReserveContext) args.get("context");
            String property = (String) args.get("compare_property");
            // The root carries no choice and no result; only its children hold calculated
            // outcomes. An empty warehouse list yields a root with no children.
            Node root = new Node(null, null);
            @SuppressWarnings("unchecked")
            List<Object> warehouses = (List<Object>) args.get("warehouse_list");
            for (Object warehouse : warehouses) {
                // Put replaces the previous warehouse under the same key, so each calculation sees
                // exactly one warehouse limit.
                context.getSupplyLimit().put(property, warehouse);
                root.getChildren().add(new Node(warehouse, ReserveHelper.calculate(context)));
            }
            // Takes the comparison property out of the context's supply limits once every
            // warehouse has been tried, so later calculations on this context run without it.
            context.getSupplyLimit().remove(property);
            return root;
        };
    }
}
