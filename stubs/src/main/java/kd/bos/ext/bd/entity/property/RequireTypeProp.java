// Stand-in for the host platform: a reference field to a demand (requirement) type (RequireTypeProp).
package kd.bos.ext.bd.entity.property;

import kd.bos.entity.property.BasedataProp;

public class RequireTypeProp extends BasedataProp {
}
