// Stand-in for the host platform: reads a balance update rule. The stand-in keeps rules as objects of entity
// bal_balanceupdaterule in standin.Store; their field mappings are the rows of entry "fieldmap"
// (fields "targetfield", "valtype", "srcfield").
package kd.bos.metadata.balance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import standin.Store;

public class BalanceUpdateRuleReader {
    public static final String ENTITY = "bal_balanceupdaterule";

    /** The rule with that id, or null when the store has none. */
    public BalanceUpdateRuleMetadata loadMeta(String id, boolean loadReferenceData) {
        DynamicObject rule = Store.reference(ENTITY, id);
        if (rule == null) {
            return null;
        }
        BalanceFieldMapPolicy policy = new BalanceFieldMapPolicy();
        for (DynamicObject row : rule.getDynamicObjectCollection("fieldmap")) {
            BalanceFieldMapItem item = new BalanceFieldMapItem();
            item.setTargetField(row.getString("targetfield"));
            item.setValType(row.getString("valtype"));
            item.setSrcField(row.getString("srcfield"));
            policy.getBalanceFieldMapItems().add(item);
        }
        BalanceUpdateRuleElement element = new BalanceUpdateRuleElement();
        element.setId(String.valueOf(rule.getPkValue()));
        element.setNumber(rule.getString("number"));
        element.setBalanceTableNumber(rule.getString("balancetablenumber"));
        element.setFieldMapPolicy(policy);
        return new BalanceUpdateRuleMetadata(element);
    }
}
