/*
 * Sends a last text message and then a close frame with status 1011 and the given reason. The
 * finally block makes sure the connection is finished and cleaned up in that order, even when
 * encoding or writing throws.
 */
package unnamed;

import kotlin.text.Charsets;

public final class CloseFrameTask implements Runnable {
    public final WebSocketConnection connection;
    public final String reason;

    public final String text;
    public CloseFrameTask(WebSocketConnection connection, String text, String reason) {
        this.connection = connection;
        this.text = text;

        this.reason = reason;
    }

    public final void run() {
        WebSocketConnection connection = this.connection;
        String text = this.text;
        String reason = this.reason;
        try {
            byte[] bytes = text.getBytes(Charsets.UTF_8);

            // text frame (opcode 1), then close frame (opcode 8) with status 1011
            connection.writeFrameSafely(WebSocketUtil.buildFrame(1, bytes));

            connection.writeFrameSafely(WebSocketUtil.buildFrame(8, WebSocketUtil.buildCloseFrame(1011, reason)));
        } finally {
          // Runs even if text is null and getBytes throws a NullPointerException, so the
          // connection is never left half closed.
          connection.finishClose(1011, reason, false);
          connection.awaitCloseAndDisconnect();
        }

    }

}
