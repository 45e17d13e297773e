/*
 * Posted when a WebSocket connection starts serving: it registers a new Session for the
 * connection, created and last active at nowMs, under the connection id.
 */
package unnamed;

public final class RegisterAction implements Task {
    public final DirectEngine engine;
    public final WebSocketConnection conn;
    public final long nowMs;

    public RegisterAction(DirectEngine engine, WebSocketConnection conn, long nowMs) {
        this.engine = engine;
        this.conn = conn;
        this.nowMs = nowMs;
    }

    @Override
    public Object call() {
        engine.clients.put(conn.connectionId, new Session(conn, nowMs, nowMs));
        return kotlin.Unit.INSTANCE;
    }
}
