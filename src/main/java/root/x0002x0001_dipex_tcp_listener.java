/*
 * Listens on a TCP port for devices that connect in and talks to each one over its own socket.
 * init binds the server socket with an accept timeout, and receiver_init must run afterwards,
 * because it hands that socket to an Acceptor thread. For each accepted socket, the Acceptor
 * builds an Interface whose communicate writes request bytes and reads the reply, plus a receiver
 * that decodes NetworkPackets. The receiver answers a hello by looking up the device's instance by
 * UId, raising an info event, and replying with bridge-up UART settings, wait, ok, error or access
 * denied. disable stops the loop and closes the server socket.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.enums.ESerialParity;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.BridgeInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ListenServiceInstance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceReceiver;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import ru.p5277.cip.dipex.bus.enums.EBridgeFunction;
import ru.p5277.cip.dipex.network.packets.InfoPacket;
import ru.p5277.cip.dipex.network.packets.NetworkPacket;
import ru.p5277.cip.dipex.network.packets.SendInfoBody;
import ru.p5277.cip.dipex.network.packets.UARTParamsBody;

public class x0002x0001_dipex_tcp_listener extends ListenServiceInstance {           
    /**
     * Accept loop running on its own thread; each pass waits for one connection and wires it to a
     * new Interface and receiver, so one thread serves every incoming device.
     */
    class Acceptor extends Thread {
        /**
         * Read timeout in milliseconds set on each accepted socket and passed to the Interface;
         * communicate replaces it with its own timeout on every call.
         */
        private static final int TIMEOUT            = 10000;                        
        /**
         * Volatile because disable writes it from another thread while run polls it on each pass.
         */
        private volatile boolean enabled            = true;
        private final ServerSocket sSocket;
        private final ServiceHandler handler;
        
        public Acceptor (ServerSocket _sSocket, ServiceHandler _handler) {
            this.sSocket = _sSocket;
            this.handler = _handler;
        }
        
        @Override public void run () {
            // The loop notices a cleared flag only between accepts, so the server socket's accept
            // timeout bounds how long disable takes to stop it.
            while (true == enabled) {
                try {
                    // Blocks for at most the SO_TIMEOUT that init set on the server socket, then
                    // throws SocketTimeoutException, which is ignored below so the flag is checked
                    // again.
                    Socket tmp = this.sSocket.accept();
                    tmp.setSoTimeout(TIMEOUT);
                    
                    log(ELogType.INF, "socket opened ", tmp.toString());
                    Interface iface = new Interface(EInterfaceType.TCP_IP, null, TIMEOUT){
                        // Captures this connection's socket; close sets it to null, after which
                        // communicate answers BAD_CONNECTION.
                        private Socket socket = tmp;

                        @Override public EProcResult connect(HashMap<Integer, String> _params) {
                            // The link is opened by the remote device, not by this side, so
                            // connect only reports the state: OK if already connected, otherwise
                            // ASYNC_WAIT.
                            if (true == this.connected.get())
                                return EProcResult.OK;
                            return EProcResult.ASYNC_WAIT;
                        }
                        @Override public synchronized Packet communicate(
                            Packet _reqBp, int _expectedSize, long _timeout, boolean _silentMode
                        ){
                            // The buffer size is the largest reply accepted; with _expectedSize 0
                            // the array is empty and nothing is read, so the call only writes and
                            // returns OK.
                            Packet result = new Packet(EProcResult.OK, new byte[_expectedSize]);
                            if (null != this.socket) {
                                if (null != this.socket) {
	                                try {
	                                    // Replaces the accept-time timeout with the caller's
	                                    // timeout for this exchange; a read that outlasts it ends
	                                    // in the TIMEOUT packet below.
	                                    this.socket.setSoTimeout((int)_timeout);
	                                    if (null != _reqBp && false == _silentMode)
	                                        x0002x0001_dipex_tcp_listener.this.log(ELogType.INF, "SEND", _reqBp);
									// A null request, null data or zero-length data sends nothing,
									// so a call can be used to wait for incoming data only.
									if (null == _reqBp || null == _reqBp.getData() || 0 == _reqBp.getData().length)
										;	// ничего не шлём
									else {
										System.out.println("!!!:" + Utils.printHexBinary(_reqBp.getData()));
										this.socket.getOutputStream().write(_reqBp.getData());
										this.socket.getOutputStream().flush();
									}
	                                    if (0 != _expectedSize) {
	                                        // A single read, so the result may be shorter than
	                                        // asked: with _expectedSize 64 and 10 bytes waiting,
	                                        // the packet length becomes 10.
	                                        int size = this.socket.getInputStream().read(result.getData());
	                                        // -1 means the device closed its end, so the socket is
	                                        // dropped and later calls fail fast with
	                                        // BAD_CONNECTION.
	                                        if (-1 == size) {
			                                    this.close();
	                                            return new Packet(EProcResult.BAD_CONNECTION);
	                                        } else
	                                            result.setLength(size);
	                                    }
	                                } 
	                                catch(java.net.SocketTimeoutException ex){
	                                    // A timeout keeps the socket open, unlike the other
	                                    // failures below, so the caller can try again on the same
	                                    // connection.
	                                    return new Packet(EProcResult.TIMEOUT);
	                                }
	                                catch (Exception ex) {
	                                    x0002x0001_dipex_tcp_listener.this.log(ELogType.ERR, ex);
	                                    // Any other I/O error closes the socket and marks the
	                                    // interface disconnected before returning FAULT.
	                                    this.close();
	                                    return new Packet(EProcResult.FAULT);
	                                }
                                } else {
                                    try { this.handler.disable(); } catch (Exception nop) {}
                                }
                                return result;
                            }
                            return new Packet(EProcResult.BAD_CONNECTION);
                        }
                        
                        // Closing happens only here, on end of stream or an I/O error, and it
                        // marks the interface reached through handler as not connected.
                        void close() {
                            x0002x0001_dipex_tcp_listener.this.log(ELogType.INF, "socket closed ", this.socket.toString());
                            if (null != handler)
                                handler.getIface().setConnected(false);
                            if (null != this.socket) {
                                try { this.socket.close(); } catch (Exception ex) {}
                                this.socket = null;
                            }
                        }
                        @Override public EProcResult disconnect() {
                            // Always SENSELESS: the link is dropped only when the remote side
                            // closes it or an I/O error occurs.
                            return EProcResult.SENSELESS;
                        }
                    };
                    
                    // Marked connected up front so that connect returns OK at once for a socket
                    // that is already open.
                    iface.setConnected(true);
                    iface.setHandler(new InterfaceReceiver(inst, iface) {
                        private int seq_num = 0;
                        
                        // Wraps to 16 bits: when seq_num reaches 65536 the value returned is 0.
                        // The direct seq_num++ uses below take the counter unmasked.
                        @Override public Object getSeqNum(Packet _packet) {
                            return seq_num++ & 0xFFFF;
                        }
                        @Override public Packet gotPacket(Packet _packet) {
                        	try {
                        	    NetworkPacket np = new NetworkPacket(_packet);
                        	    x0002x0001_dipex_tcp_listener.this.log("Got " + np);
                        	    
                        	    // Hello handshake. The device sends its UId, and every branch
                        	    // below sends exactly one reply with expected size 0, meaning
                        	    // write only, then returns null.
                        	    if (EBridgeFunction.GPRS_HELLO == np.getEbr()) {
                        		    SendInfoBody sib = (SendInfoBody)np.getBody();
                        		    // The UId bytes as hex text are the key into receiversByUId,
                        		    // lastArrival and instancesByUId.
                        		    uid = Utils.printHexBinary(sib.getUId());
                                    String info = "";
                                    
                        	    	receiversByUId.put(uid, this);
                        	    	lastArrival.put(uid, System.currentTimeMillis());
                        	    	{
                        		    	// instancesByUId caches lookups. On a miss the service
                        		    	// handler is asked, and only a non-null answer is stored,
                        		    	// so unknown UIds are asked again on each hello.
                        		    	Instance childInst = instancesByUId.get(uid);
                        		    	if (null == childInst) {
                        		    		childInst = Acceptor.this.handler.getInstanceByUId(uid);
                        		    		if (null != childInst) 
                        		    			instancesByUId.put(uid, childInst);
                        		    	}

                                        if (null != childInst) {
                                            boolean awakeNecessary = Acceptor.this.handler.isAwakeNecessary(uid);
                                            // The info data from the hello goes to the child
                                            // instance as an event; any result other than OK leads
                                            // to a GPRS_ERROR reply.
                                            EProcResult pr = Acceptor.this.handler.event(
                                            	childInst, new InfoPacket(sib.getInfoData())
                                            );
                                            if (EProcResult.OK == pr) {
                                            	// сконфигурированный интерфейс?
                                            	BridgeInstance bridge = (BridgeInstance)getKeepConnection(uid);
                                            	if (null != bridge) {
                                            		// Held down until the device confirms with
                                            		// GPRS_BRIDGE_IS_UP, which is handled further below.
                                            		bridge.setIsUp(false);
                                            		// Baud rate, data bits and stop bits are parsed as
                                            		// ints, and parity by its enum name. A missing or
                                            		// malformed value throws and ends in the GPRS_ERROR
                                            		// reply of the catch block.
                                            		int baudrate = Integer.parseInt (
                                            		    bridge.getIface().getParams().get(EParamType.SERIAL_BAUDRATE.getId())
                                            		);
                                            		int databits = Integer.parseInt (
                                            		    bridge.getIface().getParams().get(EParamType.SERIAL_DATABIT_QNT.getId())
                                            		);
                                            		int stopbits = Integer.parseInt (
                                            		    bridge.getIface().getParams().get(EParamType.SERIAL_STOPBIT_QNT.getId())
                                            		);
                                            		ESerialParity parity = ESerialParity.valueOf (
                                            		    bridge.getIface().getParams().get(EParamType.SERIAL_PARITY.getId())
                                            		);
                                            		UARTParamsBody body = new UARTParamsBody (
                                            	        12, 
                                            	        1, 
                                            	        1000000,
                                            	        baudrate, databits, stopbits, parity
                                            		);
                                                    np = new NetworkPacket(EBridgeFunction.GPRS_BRIDGE_UP, seq_num++, body);
                                        	        np.buildData();
                                        	        this.getIface().communicate(np, 0, false);
                                        	        return null;
                                            	}
                                            	
                                                // isAwakeNecessary was read before the event was
                                                // raised. If set, the device is told GPRS_WAIT and
                                                // the service handler is told to awake this UId.
                                                if (awakeNecessary) {
                                                	// 6) wake
                                                    np = new NetworkPacket(EBridgeFunction.GPRS_WAIT, seq_num++);
                                        	        np.buildData();
                                        	        this.getIface().communicate(np, 0, false);
                                                    Acceptor.this.handler.awake(uid);
                                        	        return null;
                                                } else {
                                                	// 7) ok
                                                	np = new NetworkPacket(EBridgeFunction.GPRS_OK, seq_num++);
                                        	        np.buildData();
                                        	        this.getIface().communicate(np, 0, false);
                                        	        return null;
                                                }
                                            } else {
                                                // 9) error
                                            	np = new NetworkPacket(EBridgeFunction.GPRS_ERROR, seq_num++);
                                    	        np.buildData();
                                    	        this.getIface().communicate(np, 0, false);
                                    	        return null;
                                            }
                        		    	} else {
                                            // 8) access denied
                                        	np = new NetworkPacket(EBridgeFunction.GPRS_ACCESS_DENIED, seq_num++);
                                	        np.buildData();
                                	        this.getIface().communicate(np, 0, false);
                                	        return null;
                                        }
                        	    	}
                        	    }
                        	    
                        	    if (EBridgeFunction.GPRS_BRIDGE_IS_UP == np.getEbr()) {
                        	    	// Uses uid as set by the latest hello. If no keep-connection
                        	    	// bridge exists, the confirmation is ignored.
                        	    	BridgeInstance bridge = (BridgeInstance)x0002x0001_dipex_tcp_listener.this.getKeepConnection(uid);
                        	    	if (null != bridge)
                        	    		bridge.setIsUp(true);
                                	return null;
                                }
                        	    // Replies to requests made through communicate are returned
                        	    // decoded, so the caller gets them as the answer.
                        	    if ( // эти пакеты возвращаем вызывающему
                        	    	EBridgeFunction.GPRS_OK == np.getEbr() ||
                        	    	EBridgeFunction.GPRS_ERROR == np.getEbr() ||
                        	    	EBridgeFunction.GPRS_INFO == np.getEbr() || 
                        	    	EBridgeFunction.GPRS_ASYNC_COMMUNICATE == np.getEbr() || 
                        	    	EBridgeFunction.GPRS_SYNC_COMMUNICATE_ACK == np.getEbr()
                        	    ) {
                        	    	return np;
                        	    }
                        	    
                            	// как такое может быть?
                                np = new NetworkPacket(EBridgeFunction.GPRS_ERROR, seq_num++);
                    	        np.buildData();
                    	        this.getIface().communicate(np, 0, false);
                            	return null;
                        	}
                        	catch (Exception ex) {
                                // A decoding failure, or a failed parse of the bridge parameters,
                                // is logged and answered with GPRS_ERROR instead of being passed
                                // on.
                                x0002x0001_dipex_tcp_listener.this.log(ELogType.ERR, ex);
                                // 5) ошибка
                                NetworkPacket np = new NetworkPacket(EBridgeFunction.GPRS_ERROR, seq_num++);
	        	    	        np.buildData();
	        	    	        this.getIface().communicate(np, 0, false);
	        	    	        return null;
                        	}
                        }
                    });
                } catch (java.net.SocketTimeoutException stex) {
                    // всё норм, продолжаем
                    // It's OK
                } catch (Exception ex) {
                    log(ELogType.ERR, ex);
                    // Short pause after an unexpected error so a failing accept does not spin.
                    // After disable closes the server socket, accept throws, and the cleared flag
                    // ends the loop after this pause.
                    try { Thread.sleep(100); } catch (Exception nop) {}
                }
            }
        }
        
        /** Отключает объект
         */
        public void disable() {
            // Only stops the loop; disable in the outer class also closes the server socket, which
            // frees a thread blocked in accept.
            this.enabled = false;
        }
    }
    
    private ServerSocket sSocket    = null;
    private Acceptor acceptor       = null;
    
    /**
     * Cache from device UId in hex to its child instance, filled by the hello handling.
     */
    private HashMap<String, Instance> instancesByUId = new HashMap<>();
    
    /** Конструктор
     */
    public x0002x0001_dipex_tcp_listener(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
        this.version = "0.0.1";
    }
    @Override public EProcResult init(HashMap<Integer, String> _params, ServiceHandler _sh) {
        EProcResult result;
        try {
            int port        = Integer.parseInt (
                _params.get(EParamType.NET_PORT.getId())
            );
            int timeout     = 1000;
            // An absent or empty TIMEOUT parameter leaves the accept timeout at 1000 ms; a
            // non-numeric value throws and makes init return FAULT.
            String tmp      = _params.get(EParamType.TIMEOUT.getId());
            if (null != tmp && false == tmp.isEmpty())
                timeout = Integer.parseInt(tmp);            
            this.sSocket = new ServerSocket();
            // Set before bind so that accept in the Acceptor returns periodically and can check
            // its flag.
            this.sSocket.setSoTimeout(timeout);
            this.sSocket.bind(new InetSocketAddress(port));
            
            result = EProcResult.OK;
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        
        return result;
    }
    @Override public void disable() {
        super.disable();
        // The flag is cleared before the socket is closed, so the exception that the close causes
        // in accept meets a loop that is already told to stop.
        if (null != this.acceptor)
            this.acceptor.disable();
        if (null != this.sSocket) {
            try { this.sSocket.close(); }
            catch (Exception ex) {}
            this.sSocket = null;
        }
    }
    @Override public void receiver_init(ServiceHandler _handler) {
        // Needs the socket bound by init; if init failed, sSocket is null and accept in the thread
        // throws on every pass.
        this.acceptor = new Acceptor(this.sSocket, _handler);
        this.acceptor.start();
    }
    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    @Override public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    @Override public EProcResult info(DeviceInfo _info, boolean _uidAddrerssing) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
