// Stand-in for the host platform: the AI cloud's cvp app services as DispatchServiceHelper finds them (OcrService).
package kd.ai.cvp.servicehelper;

public class ServiceFactory {

    public static Object getService(String serviceName) {
        if ("OcrService".equals(serviceName)) {
            return new OcrService();
        }
        throw new IllegalArgumentException("no service " + serviceName + " in ai/cvp");
    }
}
