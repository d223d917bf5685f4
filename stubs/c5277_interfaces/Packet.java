/* Stand-in for the host's API (c5277_interfaces), which can't be had: only what the listener and the host stand-in use. */
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;
import java.util.Arrays;

public class Packet {
    private final EProcResult result;
    protected byte[] data;

    public Packet(EProcResult _result) {
        this(_result, new byte[0]);
    }
    public Packet(EProcResult _result, byte[] _data) {
        this.result = _result;
        this.data = _data;
    }
    public EProcResult getResult() {
        return this.result;
    }
    public byte[] getData() {
        return this.data;
    }
    /** Keeps the first _length bytes of the data. */
    public void setLength(int _length) {
        this.data = Arrays.copyOf(this.data, _length);
    }
}
