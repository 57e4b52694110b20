// Stand-in for the host platform: a reference field (UserProp).
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
