/* Stand-in for the DIPEX protocol library (ru.p5277.cip.dipex), which can't be had: its own wire format, as the README gives it. */
package ru.p5277.cip.dipex.bus.enums;

/** Frame functions; the code on the wire is the ordinal + 1. */
public enum EBridgeFunction {
    GPRS_HELLO, GPRS_OK, GPRS_ERROR, GPRS_ACCESS_DENIED, GPRS_WAIT, GPRS_BRIDGE_UP, GPRS_BRIDGE_IS_UP,
    GPRS_INFO, GPRS_ASYNC_COMMUNICATE, GPRS_SYNC_COMMUNICATE_ACK
}
