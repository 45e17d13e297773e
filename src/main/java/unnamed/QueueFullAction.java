/*
 * Posted when a valid tile could not be queued for decoding (the pending byte budget is used up or
 * the decode pool refused it). The session gets a busy nack, and a placeholder keeps the frame key
 * sequence unbroken so later tiles are not held up. The caller has already released the bytes.
 */
package unnamed;

public final class QueueFullAction implements Task {
    public final DirectEngine engine;
    public final long sessionKey;
    public final long frameKey;
    public final TileRequest tile;

    public QueueFullAction(DirectEngine engine, long sessionKey, long frameKey, TileRequest tile) {
        this.engine = engine;
        this.sessionKey = sessionKey;
        this.frameKey = frameKey;
        this.tile = tile;
    }

    @Override
    public Object call() {
        DirectEngine engine = this.engine;
        Session u = engine.clients.get(sessionKey);
        if (u != null) {
            engine.sendTileNack(u, tile, "busy");
        }
        engine.pendingFrames.put(frameKey, new PendingFrame(sessionKey, tile, null, 0L));
        engine.drainPending();
        return kotlin.Unit.INSTANCE;
    }
}
