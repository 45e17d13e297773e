/*
 * One Runnable type performs six kinds of background work, chosen by kind. These are: passing a
 * connection event or a frame to the engine listener, running an engine task with failure recovery,
 * the HTTP accept loop, serving one accepted socket, and writing one WebSocket frame. The accept
 * loop queues a kind 4 task per socket on the server's executor, and both kinds share the server's
 * open-socket collection and connection permits. The fields first and second hold the arguments
 * for each kind and are cast back in run, so they must match what the chosen kind expects.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public final class EngineTask implements Runnable {
    // Selects which of the tasks in run() this instance performs.
    public final byte kind;
    public final Object first;
    public final Object second;

    /**
     * Always builds kind 2, which runs the work and recovers the engine if the work throws.
     */
    public EngineTask(Task work, DirectEngine engine) {
        this.kind = 2;
        this.first = work;
        this.second = engine;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                DirectEngine engine = (DirectEngine) second;
                ConnectionState event = (ConnectionState) first;
                engine.events.onEvent(event);
                break;
            }
            case 1: {
                DirectEngine engine = (DirectEngine) second;
                FrameState frame = (FrameState) first;
                engine.events.onMessage(frame);
                break;
            }
            // If the task throws, the error is logged and the active client is removed and failed
            // with an "error" code. The engine then re-requests tiles and resends its state, so it
            // carries on without that client.
            case 2: {
                Task work = (Task) first;
                DirectEngine engine = (DirectEngine) second;
                try {
                    work.call();
                } catch (Throwable error) {
                    String message = "engine task threw " + error.getClass().getSimpleName();
                    // Logging is tried only when it is enabled with a target, and any failure
                    // inside logging is swallowed.
                    if (TypedHandler.enabled && TypedHandler.sink != null) {
                        try {
                            TypedHandler.appendLog("DirectEngine", message, error);
                        } catch (Throwable ignored) {
                        }
                    }
                    try {
                        Session client = engine.activeClient;
                        if (client != null) {
                            engine.clients.remove(client.source.connectionId);
                            engine.activeClient = null;
                            client.source.failAsync(CodeUtils.typeMessage("error"), "internal error");
                        }
                        engine.requestTiles();
                        engine.sendState();
                    } catch (Throwable handlerError) {
                        String handlerMessage = "error handler threw " + handlerError.getClass().getSimpleName();
                        if (TypedHandler.enabled && TypedHandler.sink != null) {
                            try {
                                TypedHandler.appendLog("DirectEngine", handlerMessage, null);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                ServerSocket server = (ServerSocket) second;
                HttpServer host = (HttpServer) first;
                Collection<Socket> open = host.openSockets;
                Semaphore permits = host.connectionPermits;
                // Runs until the server socket closes. Closing it makes accept throw
                // SocketException, which ends the loop; other I/O errors only retry.
                while (!server.isClosed()) {
                    Socket raw;
                    try {
                        raw = server.accept();
                    } catch (SocketException stopped) {
                        return;
                    } catch (IOException ignored) {
                        continue;
                    }
                    // Each connection takes a permit. If the executor refuses the task, the
                    // socket's registration and permit are undone and the socket is closed.
                    if (permits.tryAcquire()) {
                        open.add(raw);
                        try {
                            host.executor.execute(new EngineTask(host, raw, (byte) 4));
                        } catch (RejectedExecutionException stopped) {
                            open.remove(raw);
                            permits.release();
                            try { raw.close(); } catch (IOException ignored) {}
                        }
                    } else {
                        // When no permit is free, the client gets a 503 busy reply and the socket
                        // is closed at once.
                        try {
                            OutputStream out = raw.getOutputStream();
                            HttpServer.writeResponse(
                                    out,
                                    503,
                                    "text/plain; charset=utf-8",
                                    HttpServer.SERVER_BUSY_BODY,
                                    false);
                        } catch (IOException ignored) {
                            // Best effort only.
                        }
                        try { raw.close(); } catch (IOException ignored) {}
                    }
                }
                break;
            }
            case 4: {
                HttpServer host = (HttpServer) second;
                Collection<Socket> open = host.openSockets;
                Socket raw = (Socket) first;
                try {
                    host.handleConnection(raw);
                } catch (Throwable ignored) {
                    // A failed connection is dropped; the socket is still closed below.
                }
                // The socket is deregistered and closed whether handleConnection returned or
                // threw.
                open.remove(raw);
                try { raw.close(); } catch (IOException ignored) {}
                break;
            }
            default: {
                WebSocketConnection connection = (WebSocketConnection) second;
                AtomicInteger counter = connection.counter;
                byte[] frame = (byte[]) first;
                try {
                    // A frame is skipped once the connection has failed. The counter is
                    // decremented in every case, including when the write throws.
                    if (!connection.failed.get()) connection.writeFrameSafely(frame);
                } finally {
                    counter.decrementAndGet();
                }
            }
        }
    }

    /**
     * Arguments come in the order second, first, kind. For example, new EngineTask(host, raw, 4)
     * stores the server in second and the socket in first, which is how case 4 reads them.
     */
    public EngineTask(Object second, Object first, byte kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }
}
