/* Stand-in for the DIPEX protocol library (ru.p5277.cip.dipex), which can't be had: its own wire format, as the README gives it. */
package ru.p5277.cip.dipex.network.packets;

import c5277_interfaces.enums.ESerialParity;
import java.nio.ByteBuffer;

/** GPRS_BRIDGE_UP's body, 13 bytes. */
public class UARTParamsBody {
    private final byte[] data;

    public UARTParamsBody(int _first, int _second, int _third, int _baudrate, int _databits, int _stopbits, ESerialParity _parity) {
        this.data = ByteBuffer.allocate(13).put((byte)_first).put((byte)_second).putInt(_third).putInt(_baudrate)
            .put((byte)_databits).put((byte)_stopbits).put((byte)_parity.ordinal()).array();
    }
    public byte[] getData() {
        return this.data;
    }
}
