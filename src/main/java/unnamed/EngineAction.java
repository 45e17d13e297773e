/*
 * An engine job chosen by the kind byte. Kind 1 stops the engine: it closes every client session,
 * closes the server and marks the engine stopped. Kind 5 listens for network changes: each change
 * posts this job to the engine, which then sends a fresh status with the new addresses.
 */
package unnamed;

public final class EngineAction implements Task, ChangeListener {
    public final DirectEngine engine;
    public final byte kind;

    public EngineAction(DirectEngine engine, byte kind) {
        this.engine = engine;
        this.kind = kind;
    }

    /** Runs on the connectivity thread; the work itself is done on the engine thread. */
    @Override
    public void onChanged() {
        engine.post(this);
    }

    @Override
    public Object call() {
        DirectEngine engine = this.engine;
        switch (kind) {
            case 1: {
                engine.closed = true;
                for (Object item : engine.clients.values()) {
                    ((Session) item).source.closeAsync(1001, "server stopping");
                }
                engine.clients.clear();
                engine.activeClient = null;
                HttpServer server = engine.server;
                if (server != null) {
                    server.close();
                }
                engine.server = null;
                engine.started = false;
                engine.sendState();
                return kotlin.Unit.INSTANCE;
            }
            default:
                engine.sendState();
                return kotlin.Unit.INSTANCE;
        }
    }
}
