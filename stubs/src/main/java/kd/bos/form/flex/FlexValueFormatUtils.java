// Stand-in for the host platform: the display text of a flex field: the name (else number) of each value the flex
// object holds, joined by ";" in the order of its properties; "" when empty.
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {
    public static String getReportDisplayValue(DynamicObject obj, FlexProp prop) {
        Object value = obj.get(prop.getName());
        if (!(value instanceof DynamicObject)) {
            return "";
        }
        DynamicObject flex = (DynamicObject) value;
        List<String> parts = new ArrayList<>();
        for (IDataEntityProperty p : flex.getDataEntityType().getProperties().toArray(new IDataEntityProperty[0])) {
            Object v = "id".equals(p.getName()) ? null : flex.get(p.getName());
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                parts.add(ref.getString("name") != null ? ref.getString("name") : ref.getString("number"));
            } else if (v != null && !v.toString().isEmpty()) {
                parts.add(v.toString());
            }
        }
        return String.join(";", parts);
    }
}
