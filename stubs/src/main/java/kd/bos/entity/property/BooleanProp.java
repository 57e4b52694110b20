// Stand-in for the host platform: a check box field (kept as Boolean; "1"/"true" are true).
package kd.bos.entity.property;

import standin.Values;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        defaultValue = Boolean.FALSE;
        propertyType = Boolean.class;
    }

    @Override
    public Object convertValue(Object value) {
        return value == null ? null : Values.toBool(value);
    }
}
