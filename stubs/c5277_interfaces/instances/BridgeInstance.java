/* Stand-in for the host's API (c5277_interfaces), which can't be had: only what the listener and the host stand-in use. */
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.interfaces.Interface;

/** A device that the host keeps connected through a modem's bridge. */
public class BridgeInstance extends Instance {
    private final Interface iface;

    public BridgeInstance(LogHandler _log, Interface _iface) {
        super(_log, 0);
        this.iface = _iface;
    }
    public Interface getIface() {
        return this.iface;
    }
    public void setIsUp(boolean _isUp) {
        log("bridge is up: " + _isUp);
    }
}
