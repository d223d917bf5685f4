/* Stand-in for the host's API (c5277_interfaces), which can't be had: only what the listener and the host stand-in use. */
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.listeners.InterfaceReceiver;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** A link to a device. */
public abstract class Interface {
    public final AtomicBoolean connected = new AtomicBoolean();
    protected InterfaceReceiver handler;
    private final HashMap<Integer, String> params;
    private final long timeout;

    public Interface(EInterfaceType _type, HashMap<Integer, String> _params, long _timeout) {
        this.params = _params;
        this.timeout = _timeout;
    }
    public abstract EProcResult connect(HashMap<Integer, String> _params);
    public abstract Packet communicate(Packet _reqBp, int _expectedSize, long _timeout, boolean _silentMode);
    public abstract EProcResult disconnect();

    public Packet communicate(Packet _reqBp, int _expectedSize, boolean _silentMode) {
        return communicate(_reqBp, _expectedSize, this.timeout, _silentMode);
    }
    public HashMap<Integer, String> getParams() {
        return this.params;
    }
    public void setConnected(boolean _connected) {
        this.connected.set(_connected);
    }
    /** Keeps the receiver and starts it. */
    public void setHandler(InterfaceReceiver _handler) {
        this.handler = _handler;
        _handler.start();
    }
}
