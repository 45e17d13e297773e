/*
 * Deadline for writing one HTTP response: when it fires it closes the socket, so a client that
 * stops reading cannot hold a server thread. The server cancels it once the response is written.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;

public final class ResponseDeadline implements Runnable {
    public final HttpServer server;
    public final Socket socket;

    public ResponseDeadline(HttpServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public final void run() {
        try {
            this.socket.close();
        } catch (IOException e) {
            // Ignore close errors.
        }
    }
}
