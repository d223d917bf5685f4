/* Stand-in for the DIPEX protocol library (ru.p5277.cip.dipex), which can't be had: its own wire format, as the README gives it. */
package ru.p5277.cip.dipex.network.packets;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EProcResult;
import java.nio.ByteBuffer;
import ru.p5277.cip.dipex.bus.enums.EBridgeFunction;

/** A frame: function (1 byte), sequence number (2), body length (2), body; big-endian. */
public class NetworkPacket extends Packet {
    private final EBridgeFunction ebr;
    private final int seqNum;
    private final byte[] bodyData;
    private final Object body;

    /** Parses a frame; throws when it is short or its function unknown. */
    public NetworkPacket(Packet _packet) {
        super(EProcResult.OK, _packet.getData());
        ByteBuffer bb = ByteBuffer.wrap(this.data);
        int code = bb.get() & 0xFF;
        if (code < 1 || code > EBridgeFunction.values().length)
            throw new IllegalArgumentException("unknown function " + code);
        this.ebr = EBridgeFunction.values()[code - 1];
        this.seqNum = bb.getShort() & 0xFFFF;
        this.bodyData = new byte[bb.getShort() & 0xFFFF];
        bb.get(this.bodyData);
        this.body = EBridgeFunction.GPRS_HELLO == this.ebr ? new SendInfoBody(this.bodyData) : this.bodyData;
    }
    public NetworkPacket(EBridgeFunction _ebr, int _seqNum) {
        this(_ebr, _seqNum, new byte[0], null);
    }
    public NetworkPacket(EBridgeFunction _ebr, int _seqNum, UARTParamsBody _body) {
        this(_ebr, _seqNum, _body.getData(), _body);
    }
    private NetworkPacket(EBridgeFunction _ebr, int _seqNum, byte[] _bodyData, Object _body) {
        super(EProcResult.OK);
        this.ebr = _ebr;
        this.seqNum = _seqNum & 0xFFFF;
        this.bodyData = _bodyData;
        this.body = _body;
    }
    /** Makes the frame's bytes, the data that is sent. */
    public void buildData() {
        this.data = ByteBuffer.allocate(5 + this.bodyData.length).put((byte)(this.ebr.ordinal() + 1))
            .putShort((short)this.seqNum).putShort((short)this.bodyData.length).put(this.bodyData).array();
    }
    public EBridgeFunction getEbr() {
        return this.ebr;
    }
    public Object getBody() {
        return this.body;
    }
    @Override public String toString() {
        return this.ebr + " #" + this.seqNum + " [" + Utils.printHexBinary(this.bodyData) + "]";
    }
}
