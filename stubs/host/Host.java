/* Stand-in for the host program that loads the listener, which can't be had: it starts the listener and answers
 * as its ServiceHandler. java -cp target/classes host.Host PORT [UID | UID:wake | UID:BAUD,DATABITS,STOPBITS,PARITY]... */
package host;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.BridgeInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import root.x0002x0001_dipex_tcp_listener;
import ru.p5277.cip.dipex.network.packets.InfoPacket;

public class Host implements ServiceHandler {
    private static final LogHandler LOG = (_type, _text) -> System.out.println(_type + " " + _text);
    public final x0002x0001_dipex_tcp_listener listener = new x0002x0001_dipex_tcp_listener(LOG, 0);
    private final String port;
    private final Map<String, Instance> instances = new HashMap<>();
    private final Set<String> toWake = ConcurrentHashMap.newKeySet();

    /** _args: PORT, then the known devices. */
    public Host(String... _args) {
        this.port = _args[0];
        for (int i = 1; i < _args.length; i++) {
            String[] dev = _args[i].split(":", 2);
            this.instances.put(dev[0], new Instance(LOG, 0));
            if (dev.length < 2)
                continue;
            if ("wake".equals(dev[1])) {
                this.toWake.add(dev[0]);
                continue;
            }
            String[] serial = dev[1].split(",");
            HashMap<Integer, String> params = new HashMap<>();
            params.put(EParamType.SERIAL_BAUDRATE.getId(), serial[0]);
            params.put(EParamType.SERIAL_DATABIT_QNT.getId(), serial[1]);
            params.put(EParamType.SERIAL_STOPBIT_QNT.getId(), serial[2]);
            params.put(EParamType.SERIAL_PARITY.getId(), serial[3]);
            this.listener.keepConnections.put(dev[0], new BridgeInstance(LOG, new Interface(null, params, 0) {
                @Override public EProcResult connect(HashMap<Integer, String> _params) { return EProcResult.OK; }
                @Override public Packet communicate(Packet _reqBp, int _size, long _timeout, boolean _silent) { return null; }
                @Override public EProcResult disconnect() { return EProcResult.OK; }
            }));
        }
    }
    /** Inits the listener on PORT and, when that is OK, starts it accepting. */
    public EProcResult start() {
        HashMap<Integer, String> params = new HashMap<>();
        params.put(EParamType.NET_PORT.getId(), this.port);
        EProcResult result = this.listener.init(params, this);
        if (EProcResult.OK == result)
            this.listener.receiver_init(this);
        return result;
    }
    @Override public Instance getInstanceByUId(String _uid) {
        return this.instances.get(_uid);
    }
    @Override public EProcResult event(Instance _inst, Event _event) {
        byte[] info = ((InfoPacket)_event).getData();
        LOG.log(ELogType.INF, "event " + Utils.printHexBinary(info));
        return 0 == info.length ? EProcResult.FAULT : EProcResult.OK;
    }
    @Override public boolean isAwakeNecessary(String _uid) {
        return this.toWake.contains(_uid);
    }
    @Override public void awake(String _uid) {
        this.toWake.remove(_uid);
        LOG.log(ELogType.INF, "awake " + _uid);
    }

    public static void main(String[] _args) {
        Host host = new Host(_args);
        if (EProcResult.OK != host.start())
            System.exit(1);
        Runtime.getRuntime().addShutdownHook(new Thread(host.listener::disable));
    }
}
