// Stand-in for the host platform: a subscriber of business events (registered as event.<eventNumber>).
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent e);
}
