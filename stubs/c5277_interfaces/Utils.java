/* Stand-in for the host's API (c5277_interfaces), which can't be had: only what the listener and the host stand-in use. */
package c5277_interfaces;

public class Utils {
    /** Upper-case hex digits, two per byte. */
    public static String printHexBinary(byte[] _data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : _data)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
