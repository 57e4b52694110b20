// Stand-in for the host platform: a plain (non-reference) field; subclasses keep values in their own form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The default a new object gets. */
    public Object getDefValue() {
        return getDefaultValue();
    }
}
