/*
 * The result of checking a request path that may not be served, next to Found for one that may.
 */
package unnamed;

public final class RejectedPath extends WebSocketUtil {
    public static final RejectedPath INSTANCE = new RejectedPath();

    private RejectedPath() {
    }
}
