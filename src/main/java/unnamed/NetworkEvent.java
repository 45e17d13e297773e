/*
 * The result of one TileDecodeTask, posted to the engine thread: it files the decoded tile (or
 * null on failure) under its frame key and lets drainPending release frames in key order.
 */
package unnamed;

public final class NetworkEvent implements Task {
    public final DirectEngine engine;
    public final long sessionKey;
    public final long frameKey;
    public final TileRequest request;
    public final DecodedTile decoded;
    public final long bytes;

    public NetworkEvent(DirectEngine engine, long sessionKey, long frameKey, TileRequest request, DecodedTile decoded,
            long bytes) {
        this.engine = engine;
        this.sessionKey = sessionKey;
        this.frameKey = frameKey;
        this.request = request;
        this.decoded = decoded;
        this.bytes = bytes;
    }

    @Override
    public Object call() {
        engine.pendingFrames.put(frameKey, new PendingFrame(sessionKey, request, decoded, bytes));
        engine.drainPending();
        return kotlin.Unit.INSTANCE;
    }
}
