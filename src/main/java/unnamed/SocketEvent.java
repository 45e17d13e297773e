/*
 * A connection event posted to the engine thread; kind picks the reaction. arg is the
 * WebSocketConnection for kinds 0 to 4 and the new mode string for kind 5.
 * 0: the connection closed; its session is removed, and if it was the active client the engine
 *    forgets it and publishes its state.
 * 1 and 3: binary data arrived before the handshake; the session gets an error and a 4004 close,
 *    or the bare connection is closed with 4004 when no session exists.
 * 2: a binary message was too large or could not be buffered; the session gets a too_big nack.
 * 4: a text message was too large; it is handled like a malformed frame.
 * 5: the mode changed; the new status is sent to the UI.
 */
package unnamed;

public final class SocketEvent implements Task {
    public final DirectEngine engine;
    public final Object arg;
    public final byte kind;

    public SocketEvent(DirectEngine engine, Object arg, byte kind) {
        this.engine = engine;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public Object call() {
        DirectEngine engine = this.engine;
        switch (kind) {
            case 0: {
                WebSocketConnection conn = (WebSocketConnection) arg;
                Session s = engine.clients.remove(conn.connectionId);
                if (s != null && s == engine.activeClient) {
                    engine.activeClient = null;
                    engine.publishState();
                }
                break;
            }
            case 1:
            case 3: {
                WebSocketConnection conn = (WebSocketConnection) arg;
                Session u = engine.clients.get(conn.connectionId);
                if (u != null) {
                    engine.rejectBeforeWelcome(u, null);
                } else {
                    conn.closeAsync(4004, "handshake violation");
                }
                break;
            }
            case 2: {
                WebSocketConnection conn = (WebSocketConnection) arg;
                Session u = engine.clients.get(conn.connectionId);
                if (u != null) {
                    engine.sendTileNack(u, null, "too_big");
                }
                break;
            }
            case 4: {
                WebSocketConnection conn = (WebSocketConnection) arg;
                new MessageHandler(engine, conn, new BadMessage("frame too large", null), (byte) 0).call();
                break;
            }
            default:
                engine.mode = (String) arg;
                engine.sendState();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
