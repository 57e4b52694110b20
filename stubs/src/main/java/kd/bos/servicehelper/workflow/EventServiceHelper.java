// Stand-in for the host platform: posts a business event: every subscriber registered as event.<eventNumber> gets
// it, each on the SCMCThread pool (as the host delivers events after the sender's work; wait with
// Host.awaitPool()).
package kd.bos.servicehelper.workflow;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import standin.Registry;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String source) {
        for (String className : Registry.eventPlugins(eventNumber)) {
            IEventServicePlugin plugin = Registry.create(className);
            SCMCThread.getDefault().execute(() -> plugin.handleEvent(new KDBizEvent(eventNumber, source)));
        }
    }
}
