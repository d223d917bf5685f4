/* Stand-in for the host's API (c5277_interfaces), which can't be had: only what the listener and the host stand-in use. */
package c5277_interfaces.instances;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.listeners.InterfaceReceiver;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/** A service that accepts the connections of devices. */
public abstract class ListenServiceInstance extends Instance {
    protected final Instance inst = this;
    public final ConcurrentHashMap<String, InterfaceReceiver> receiversByUId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Long> lastArrival = new ConcurrentHashMap<>();
    /** Filled by the host: the instances to keep connected, by UId. */
    public final HashMap<String, Instance> keepConnections = new HashMap<>();

    public ListenServiceInstance(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
    }
    public Instance getKeepConnection(String _uid) {
        return this.keepConnections.get(_uid);
    }
    public abstract EProcResult init(HashMap<Integer, String> _params, ServiceHandler _sh);
    public abstract void receiver_init(ServiceHandler _handler);
    public abstract EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events);
    public abstract EProcResult exec(ECommandType _command, int _channelNum, byte[] _param);
    public abstract EProcResult info(DeviceInfo _info, boolean _uidAddrerssing);
}
