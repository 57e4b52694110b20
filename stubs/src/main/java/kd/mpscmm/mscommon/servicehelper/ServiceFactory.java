// Stand-in for another app (mpscmm/mscommon, supply-chain common): its services by name, for DispatchServiceHelper.
package kd.mpscmm.mscommon.servicehelper;

public class ServiceFactory {
    public static Object getService(String serviceName) {
        if ("BillTypeMaterialService".equals(serviceName)) {
            return new BillTypeMaterialService();
        }
        throw new IllegalArgumentException("no service " + serviceName + " in mpscmm/mscommon");
    }
}
