package kent.game.assistant.host;

/**
 * The touch-injection server stand-in (stubs/touch-server/touch_server.py) on 127.0.0.1:1801: a
 * line a MotionSender frame, e.g. "action=0 downTime=123 pointers=[0:(100.0,200.0)]".
 */
public class TouchServer extends StandIn {

    private TouchServer() {
        super("python3", "stubs/touch-server/touch_server.py");
    }

    public static TouchServer start() {
        TouchServer server = new TouchServer();
        if (!server.waitFor("listening", 5000)) {
            throw new IllegalStateException("touch server: " + server.output());
        }
        return server;
    }
}
