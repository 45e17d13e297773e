/*
 * Writes a close frame with the given code and reason, then finishes the close and waits up to
 * one second for the peer's close frame before closing the socket.
 */
package unnamed;

public final class WriteTask implements Runnable {
    public final WebSocketConnection connection;
    public final int code;
    public final String reason;

    public WriteTask(WebSocketConnection connection, int code, String reason) {
        this.connection = connection;
        this.code = code;
        this.reason = reason;
    }

    public final void run() {
        WebSocketConnection connection = this.connection;
        try {
            connection.writeFrameSafely(WebSocketUtil.buildFrame(8, WebSocketUtil.buildCloseFrame(this.code, this.reason)));
        } finally {
            // byRemote is false because the close was started on this side.
            connection.finishClose(this.code, this.reason, false);
            connection.awaitCloseAndDisconnect();
        }
    }
}
