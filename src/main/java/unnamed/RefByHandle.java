/*
 * A text frame whose "t" names no known message type; it keeps only the request id, if one was
 * found, for the unknown_type reply. Equality uses the id.
 */
package unnamed;

public final class RefByHandle extends WebSocketUtil {
    public final Long id;

    public RefByHandle(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RefByHandle)) return false;
        Long otherId = ((RefByHandle) other).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "RefByHandle(id=" + id + ")";
    }
}
