/*
 * Thrown by the WebSocket read loop once a close frame has been handled.
 */
package unnamed;

public final class ConnectionClosedException extends Exception {

    public ConnectionClosedException() {
    }
}
