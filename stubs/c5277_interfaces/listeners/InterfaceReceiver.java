/* Stand-in for the host's API (c5277_interfaces), which can't be had: only what the listener and the host stand-in use. */
package c5277_interfaces.listeners;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

/** Reads what a device sends on its interface and hands it to gotPacket. */
public abstract class InterfaceReceiver extends Thread {
    private static final int LARGEST_FRAME = 5 + 0xFFFF;
    private final Instance inst;
    private final Interface iface;
    private volatile boolean enabled = true;
    protected String uid;

    public InterfaceReceiver(Instance _inst, Interface _iface) {
        this.inst = _inst;
        this.iface = _iface;
    }
    public abstract Object getSeqNum(Packet _packet);
    public abstract Packet gotPacket(Packet _packet);

    public Interface getIface() {
        return this.iface;
    }
    public void disable() {
        this.enabled = false;
    }
    @Override public void run() {
        while (this.enabled && this.iface.connected.get()) {
            Packet packet = this.iface.communicate(null, LARGEST_FRAME, true);
            if (EProcResult.OK == packet.getResult() && packet.getData().length > 0) {
                Packet answer = gotPacket(packet);
                if (null != answer)   // a real host gives it to the request that waits for it
                    this.inst.log("handed back " + answer);
            }
        }
    }
}
