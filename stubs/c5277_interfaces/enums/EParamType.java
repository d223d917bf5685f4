/* Stand-in for the host's API (c5277_interfaces), which can't be had: only what the listener and the host stand-in use. */
package c5277_interfaces.enums;

public enum EParamType {
    NET_PORT, TIMEOUT, SERIAL_BAUDRATE, SERIAL_DATABIT_QNT, SERIAL_STOPBIT_QNT, SERIAL_PARITY;

    public int getId() {
        return ordinal();
    }
}
