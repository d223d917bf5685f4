/* Stand-in for the DIPEX protocol library (ru.p5277.cip.dipex), which can't be had: its own wire format, as the README gives it. */
package ru.p5277.cip.dipex.network.packets;

import java.util.Arrays;

/** GPRS_HELLO's body: the modem's 8-byte UId, then the device's info. */
public class SendInfoBody {
    private final byte[] body;

    public SendInfoBody(byte[] _body) {
        if (_body.length < 8)
            throw new IllegalArgumentException("GPRS_HELLO body shorter than the UId: " + _body.length);
        this.body = _body;
    }
    public byte[] getUId() {
        return Arrays.copyOf(this.body, 8);
    }
    public byte[] getInfoData() {
        return Arrays.copyOfRange(this.body, 8, this.body.length);
    }
}
