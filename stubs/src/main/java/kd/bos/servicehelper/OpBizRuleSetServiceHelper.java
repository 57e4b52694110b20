// Stand-in for the host platform: keeps an operation business-rule set (bos_opbizruleset) per rule and bill type in the store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpBizRuleSetServiceHelper {

    /** Writes the rule set of (entity, rule): enabled, one entry row per operation key (replacing earlier rows). */
    public static void saveOpBizRuleSet(String entityNumber, String opBizRule, List<String> operationKeys) {
        QFilter filter = new QFilter("opbizrule", "=", opBizRule).and("objecttype", "=", entityNumber);
        DynamicObject ruleSet = BusinessDataServiceHelper.loadSingle("bos_opbizruleset", filter.toArray());
        if (ruleSet == null) {
            ruleSet = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
            ruleSet.set("opbizrule", opBizRule);
            ruleSet.set("objecttype", entityNumber);
        }
        ruleSet.set("enabled", "1");
        DynamicObjectCollection rows = ruleSet.getDynamicObjectCollection("entryentity");
        rows.clear();
        for (String key : operationKeys) {
            rows.addNew().set("operationkey", key);
        }
        SaveServiceHelper.save(new DynamicObject[] {ruleSet});
    }
}
