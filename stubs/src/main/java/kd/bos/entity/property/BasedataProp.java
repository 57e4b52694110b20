// Stand-in for the host platform: a reference field to another entity. Set with a pk, it keeps the pk and
// DynamicObject.get gives the referenced object from standin.Store; set with an object, it keeps the object.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import standin.Values;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;
    private boolean mustInput;
    private String displayProp = "name";

    public BasedataProp() {
        propertyType = DynamicObject.class;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public IDataEntityType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The property of the referenced type shown for a value (its name property, else number). */
    public kd.bos.dataentity.metadata.IDataEntityProperty getDispProp() {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t =
            (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) getComplexType();
        kd.bos.dataentity.metadata.IDataEntityProperty p = t == null ? null : t.getProperty(displayProp);
        if (p == null) {
            p = new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(displayProp, String.class, null);
        }
        return p;
    }

    /** The text shown for a value: the referenced object's display property. */
    public String getDisplayValue(Object value) {
        DynamicObject obj = value instanceof DynamicObject ? (DynamicObject) value
            : standin.Store.reference(baseEntityId, value);
        return obj == null ? null : obj.getString(displayProp);
    }

    @Override
    public Object convertValue(Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        return Values.emptyPk(value) ? null : Values.key(value);
    }
}
