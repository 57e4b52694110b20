// Stand-in for another app (bd/sbd, supply-chain base data): its services by name, for DispatchServiceHelper.
package kd.bd.sbd.servicehelper;

public class ServiceFactory {
    public static Object getService(String serviceName) {
        if ("PayConditionService".equals(serviceName)) {
            return new PayConditionService();
        }
        throw new IllegalArgumentException("no service " + serviceName + " in bd/sbd");
    }
}
