/* Stand-in for the DIPEX protocol library (ru.p5277.cip.dipex), which can't be had: its own wire format, as the README gives it. */
package ru.p5277.cip.dipex.network.packets;

import c5277_interfaces.events.Event;

/** The device's info that a modem sends in its hello, as an event for the host. */
public class InfoPacket extends Event {
    private final byte[] data;

    public InfoPacket(byte[] _data) {
        this.data = _data;
    }
    public byte[] getData() {
        return this.data;
    }
}
