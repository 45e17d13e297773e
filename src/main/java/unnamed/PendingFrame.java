/*
 * One finished (or abandoned) tile job waiting in DirectEngine.pendingFrames for its turn: the
 * session key it came from, its request, the decoded tile (null on failure) and the byte cost
 * still reserved for it. A byte count of 0 marks a placeholder that drainPending only skips.
 */
package unnamed;

public final class PendingFrame {
    public final long key;
    public final TileRequest request;
    public final DecodedTile decoded;
    public final long bytes;

    public PendingFrame(long key, TileRequest request, DecodedTile decoded, long bytes) {
        this.key = key;
        this.request = request;
        this.decoded = decoded;
        this.bytes = bytes;
    }
}
