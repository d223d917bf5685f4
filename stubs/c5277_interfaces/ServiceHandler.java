/* Stand-in for the host's API (c5277_interfaces), which can't be had: only what the listener and the host stand-in use. */
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.Instance;

/** What the host answers to its listen services. */
public interface ServiceHandler {
    Instance getInstanceByUId(String _uid);
    EProcResult event(Instance _inst, Event _event);
    boolean isAwakeNecessary(String _uid);
    void awake(String _uid);
}
