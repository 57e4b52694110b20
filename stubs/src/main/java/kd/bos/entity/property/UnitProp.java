// Stand-in for the host platform: a reference field (UnitProp).
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
