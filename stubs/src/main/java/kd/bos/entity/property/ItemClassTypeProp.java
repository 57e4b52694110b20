// Stand-in for the host platform: the type field that goes with an item-class field.
package kd.bos.entity.property;

public class ItemClassTypeProp extends ComboProp {}
