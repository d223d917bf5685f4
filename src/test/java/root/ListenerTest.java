/*
 * Starts one shared Host on a free port with three UIds: a plain device, one that must be woken,
 * and one kept connected through a bridge with serial settings. Each test then plays a modem over
 * a real socket. Outcomes are read either from the answer frame that ask returns, whose first byte
 * is the function code (the EBridgeFunction ordinal + 1), or by polling the captured System.out
 * with awaitLog. The host and the captured output are shared by all tests, so each test picks out
 * its own log lines by the client port or UId.
 */
package root;

import static org.junit.jupiter.api.Assertions.*;

import c5277_interfaces.enums.EProcResult;
import host.Host;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.HexFormat;
import org.junit.jupiter.api.*;

/** The listener as the host stand-in starts it, with modems played over real sockets. */
class ListenerTest {
    /**
     * Each UId is 8 bytes written as 16 hex digits, which SendInfoBody takes from the front of a
     * hello body.
     */
    static final String KNOWN = "0102030405060708", WAKE = "1112131415161718", BRIDGE = "2122232425262728";
    /**
     * A StringBuffer, because the listener's threads append to it while the test thread reads it.
     */
    static final StringBuffer out = new StringBuffer();
    static Host host;
    static int port;

    @BeforeAll static void start() throws IOException {
        PrintStream std = System.out;
        // Each byte still goes to the real output and is also kept here as one char, so only ASCII
        // log text reads back correctly.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { std.write(b); out.append((char)b); }
        }, true));
        // Binding port 0 lets the system pick a free port, and closing the socket frees that
        // number for the listener.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // The bridge device asks for 19200 baud, 7 data bits, 2 stop bits and ODD parity.
        host = new Host("" + port, KNOWN, WAKE + ":wake", BRIDGE + ":19200,7,2,ODD");
        assertEquals(EProcResult.OK, host.start());
    }
    @AfterAll static void stop() { host.listener.disable(); }

    static void awaitLog(String... parts) throws InterruptedException {
        // The loop polls up to 100 times, 50 ms apart, so it waits about 5 s. Every pass rescans
        // all output logged so far, which also holds earlier tests' lines.
        for (int i = 0; i < 100; i++, Thread.sleep(50))
            for (String line : out.toString().split("\n"))
                if (java.util.Arrays.stream(parts).allMatch(line::contains)) return;
        fail("not logged: " + String.join(" ", parts));
    }
    static Socket modem() throws IOException {
        Socket s = new Socket("localhost", port);
        // A read timeout makes ask fail after 5 s when no answer comes, instead of hanging.
        s.setSoTimeout(5000);
        return s;
    }
    /**
     * For example, frame(5, empty) gives 05 0001 0000: the function, sequence number 1, and a
     * big-endian body length.
     */
    static byte[] frame(int fn, byte[] body) {
        return ByteBuffer.allocate(5 + body.length).put((byte)fn).putShort((short)1).putShort((short)body.length).put(body).array();
    }
    static byte[] hello(String uid, String info) {
        return frame(1, HexFormat.of().parseHex(uid + info));
    }
    /** Sends a frame; gives the answer's function code, then its body. */
    static byte[] ask(Socket s, byte[] frame) throws IOException {
        s.getOutputStream().write(frame);
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] head = in.readNBytes(5);
        byte[] body = in.readNBytes(ByteBuffer.wrap(head).getShort(3));
        // The sequence number and length are dropped, so byte 0 is the function code.
        return ByteBuffer.allocate(1 + body.length).put(head[0]).put(body).array();
    }

    @Test void modemConnectsAndItsCloseEndsTheLink() throws Exception {
        Socket s = modem();
        // The trailing comma keeps a port such as 5000 from matching 50001.
        String client = "port=" + s.getLocalPort() + ",";
        awaitLog("socket opened", client);
        s.close();
        awaitLog("socket closed", client);
    }
    @Test void badPortGivesFault() {
        // A port that is not a number makes init give FAULT, so start never starts accepting.
        assertEquals(EProcResult.FAULT, new Host("no port").start());
    }
    @Test void disableClosesThePort() throws Exception {
        int other;
        try (ServerSocket free = new ServerSocket(0)) { other = free.getLocalPort(); }
        Host h = new Host("" + other);
        assertEquals(EProcResult.OK, h.start());
        h.listener.disable();
        // After disable, a connect to the same port is refused.
        assertThrows(ConnectException.class, () -> new Socket("localhost", other));
    }
    @Test void modemFramesAreHandedBack() throws Exception {
        try (Socket s = modem()) {
            String[] names = {"GPRS_OK", "GPRS_ERROR", "GPRS_INFO", "GPRS_ASYNC_COMMUNICATE", "GPRS_SYNC_COMMUNICATE_ACK"};
            int[] codes = {2, 3, 8, 9, 10};
            for (int i = 0; i < codes.length; i++) {
                s.getOutputStream().write(frame(codes[i], new byte[] {(byte)i, 0x0A}));
                // These functions get no answer on the socket. For i = 1, the receiver logs
                // "handed back GPRS_ERROR #1 [010A]".
                awaitLog("handed back " + names[i], "[0" + i + "0A]");
            }
        }
    }
    @Test void otherFunctionAndBrokenFrameAreAnsweredError() throws Exception {
        try (Socket s = modem()) {
            // Function 5, GPRS_WAIT, is not one a modem sends, so it is answered with 3,
            // GPRS_ERROR.
            assertEquals(3, ask(s, frame(5, new byte[0]))[0]);
            // This frame declares a 9-byte body but carries 1 byte, so parsing underflows. It is
            // still answered with GPRS_ERROR.
            assertEquals(3, ask(s, new byte[] {8, 0, 1, 0, 9, 1})[0]);
            awaitLog("ERR", "BufferUnderflowException");
        }
    }
    @Test void unknownUIdIsDenied() throws Exception {
        try (Socket s = modem()) {
            // This UId differs from KNOWN only in its last digit, so the host finds no instance
            // and the answer is 4, GPRS_ACCESS_DENIED.
            assertEquals(4, ask(s, hello("0102030405060709", "AA"))[0]);
        }
    }
    @Test void knownUIdIsOkUnlessTheHostRefusesItsInfo() throws Exception {
        try (Socket s = modem()) {
            assertEquals(2, ask(s, hello(KNOWN, "C0FFEE"))[0]);
            awaitLog("event C0FFEE");
            assertNotNull(host.listener.receiversByUId.get(KNOWN));
            assertNotNull(host.listener.lastArrival.get(KNOWN));
            // Empty info makes Host.event give FAULT, which is answered with GPRS_ERROR.
            assertEquals(3, ask(s, hello(KNOWN, ""))[0]);
        }
    }
    @Test void wakeIsAskedThenOk() throws Exception {
        try (Socket s = modem()) {
            // The first hello is answered with 5, GPRS_WAIT, and awake removes the UId from the
            // host's wake set, so the second hello is OK.
            assertEquals(5, ask(s, hello(WAKE, "01"))[0]);
            awaitLog("awake " + WAKE);
            assertEquals(2, ask(s, hello(WAKE, "01"))[0]);
        }
    }
    @Test void bridgeIsPutUpWithItsUartParams() throws Exception {
        try (Socket s = modem()) {
            // 06 is GPRS_BRIDGE_UP, followed by the 13-byte UART body. Its baud field is 00004B00
            // = 19200, then come 07 data bits, 02 stop bits and 01, the ordinal of ODD.
            assertEquals("060C01000F424000004B00070201", HexFormat.of().withUpperCase().formatHex(ask(s, hello(BRIDGE, "01"))));
            awaitLog("bridge is up: false");
            // Function 7, GPRS_BRIDGE_IS_UP, is the modem confirming, which makes the bridge
            // instance log true.
            s.getOutputStream().write(frame(7, new byte[0]));
            awaitLog("bridge is up: true");
        }
    }
}
