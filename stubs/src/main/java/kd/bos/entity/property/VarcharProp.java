// Stand-in for the host platform: a text field.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
    /** A new text pk (a number from the store's id sequence). */
    public String genPKValue() {
        return String.valueOf(standin.Store.newId());
    }
}
