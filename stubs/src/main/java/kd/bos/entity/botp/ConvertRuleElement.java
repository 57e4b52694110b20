// Stand-in for the host platform: a conversion rule, read from an object of botp_crlist in the store: id,
// sourceentitynumber / targetentitynumber (entity numbers, or references whose pk is the number), sourceentrykey,
// sourcesubentrykey, targetentrykey, targetsubentrykey, and entry fieldmap (sourcefield -> targetfield).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertRuleElement {
    private final String id;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final LinkEntityPolicy linkEntityPolicy;
    private final List<String[]> fieldMap = new ArrayList<>();

    public ConvertRuleElement(DynamicObject rule) {
        this.id = rule.getString("id");
        this.sourceEntityNumber = number(rule, "sourceentitynumber");
        this.targetEntityNumber = number(rule, "targetentitynumber");
        this.linkEntityPolicy = new LinkEntityPolicy(rule.getString("sourceentrykey"),
                rule.getString("sourcesubentrykey"), rule.getString("targetentrykey"),
                rule.getString("targetsubentrykey"));
        for (DynamicObject row : rule.getDynamicObjectCollection("fieldmap")) {
            fieldMap.add(new String[]{row.getString("sourcefield"), row.getString("targetfield")});
        }
    }

    private static String number(DynamicObject rule, String key) {
        Object value = rule.get(key + "_id"); // a reference: its pk, also when the entity list holds no row for it
        value = value != null ? value : rule.get(key);
        return value == null ? null : value.toString();
    }

    public String getId() {
        return id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }

    /** Rows of {source field, target field}. */
    public List<String[]> getFieldMap() {
        return fieldMap;
    }
}
