// Stand-in for the host platform: a reference field (AdminDivisionProp).
package kd.bos.entity.property;

public class AdminDivisionProp extends BasedataProp {
}
