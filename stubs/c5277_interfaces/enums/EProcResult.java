/* Stand-in for the host's API (c5277_interfaces), which can't be had: only what the listener and the host stand-in use. */
package c5277_interfaces.enums;

public enum EProcResult {
    OK, FAULT, TIMEOUT, BAD_CONNECTION, ASYNC_WAIT, SENSELESS
}
