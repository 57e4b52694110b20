// Stand-in for the host platform: the type of a flexible field's value records, named by the field's base entity;
// the stand-in declares no flex items on it.
package kd.bos.form.operate.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

public class FlexEntityTypeReader {
    private final String entityName;

    public FlexEntityTypeReader(String entityName) {
        this.entityName = entityName;
    }

    public FlexEntityType read(FlexProp flexProp, BasedataProp baseProp, DynamicObject baseObject) {
        String name = flexProp.getBaseEntityId() != null ? flexProp.getBaseEntityId() : entityName + "_" + flexProp.getName();
        return new FlexEntityType(name);
    }
}
