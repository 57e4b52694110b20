// Stand-in for the host platform: the AI cloud's gai app services as DispatchServiceHelper finds them
// (GaiPromptService, a plain stand-in).
package kd.ai.gai.servicehelper;

public class ServiceFactory {

    public static Object getService(String serviceName) {
        if ("GaiPromptService".equals(serviceName)) {
            return new GaiPromptService();
        }
        throw new IllegalArgumentException("no service " + serviceName + " in ai/gai");
    }
}
