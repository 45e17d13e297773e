/*
 * Tracks one connection's lifetime. It holds its source, a running flag and a last-activity time,
 * the last two volatile so that other threads see updates. It also has an optional label and its
 * own PrefsStore.
 */
package unnamed;

public final class Session {
    public final WebSocketConnection source;
    public volatile boolean running;
    public final long createdAt;
    public volatile long lastActivity;
    public String label;
    /**
     * Kind 3 gives this store a DefaultStorage rather than the cache-group list.
     */
    public final PrefsStore prefs = new PrefsStore((byte) 3);

    public Session(final WebSocketConnection source, final long createdAt, final long lastActivity) {
        this.source = source;
        this.running = false;
        this.createdAt = createdAt;
        this.lastActivity = lastActivity;
        this.label = null;
    }
}
