/* Stand-in for the host's API (c5277_interfaces), which can't be had: only what the listener and the host stand-in use. */
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELogType;

/** A device or service that the host runs. */
public class Instance {
    private final LogHandler logHandler;
    protected String version;

    public Instance(LogHandler _log, long _timeDelta) {
        this.logHandler = _log;
    }
    public void log(String _text) {
        log(ELogType.INF, _text);
    }
    public void log(ELogType _type, Object... _args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : _args)
            sb.append(sb.length() > 0 ? " " : "").append(arg);
        this.logHandler.log(_type, sb.toString());
    }
    /** Nothing to release in a plain instance. */
    public void disable() {
    }
}
