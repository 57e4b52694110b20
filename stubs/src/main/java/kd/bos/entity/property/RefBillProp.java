// Stand-in for the host platform: a reference to a bill.
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp {
    public String getBillEntityId() {
        return getBaseEntityId();
    }
}
