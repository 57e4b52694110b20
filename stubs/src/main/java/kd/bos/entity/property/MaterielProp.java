// Stand-in for the host platform: a reference field (MaterielProp).
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
