/*
 * Starts an engine's direct-mode server once: it records the requested port, pairing and mode,
 * sets the display scale, then retries binding until it succeeds or runs out of attempts. On
 * success the engine keeps the server, its real local port and the started flag, begins a 100 ms
 * polling task a single time, and publishes state; after the last failure it clears the server and
 * flag and still publishes. Every path returns kotlin.Unit.INSTANCE.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

public final class ServerStartTask implements Task {
    public final DirectEngine engine;
    public final boolean pairingEnabled;
    public final int port;
    public final String pairingCode;

    public ServerStartTask(DirectEngine engine, int port, boolean pairingEnabled, String pairingCode) {
        this.engine = engine;
        this.port = port;
        this.pairingEnabled = pairingEnabled;
        this.pairingCode = pairingCode;
    }

    @Override // unnamed.Task
    public final Object call() {
        DirectEngine engine = this.engine;
        int port = this.port;
        kotlin.Unit result = kotlin.Unit.INSTANCE;
        // An engine that is already started is left untouched, so repeated calls do nothing.
        if (!engine.started) {
            engine.port = port;
            engine.pairingRequired = pairingEnabled;
            engine.pairingCode = pairingCode;
            engine.mode = "direct";
            OverlayState state = engine.overlay;
            Pair saved = engine.settings.loadCalibration();
            // use the saved scale, else the default percentage from the context
            engine.overlay = OverlayState.copy(state, null, null,
                    saved != null ? ((Number) saved.first).doubleValue()
                    : ((Number) CodeUtils.defaultCalibration((Context) engine.env.context).first).doubleValue() / 100.0, 3);
            HttpServer server = new HttpServer(port, engine.store, new ServerListener(engine, (byte) 0), engine);
            // try to bind up to 21 times, 100 ms apart
            int attempt = 0;
            while (attempt < 21) {
                try {
                    server.start();
                } catch (IOException e) {
                    // Only the final failure is logged, and no sleep follows it.
                    if (attempt == 20) {
                        String message = "server failed to bind port " + port;
                        if (TypedHandler.enabled && TypedHandler.sink != null) {
                            try {
                                TypedHandler.appendLog("DirectEngine", message, e);
                            } catch (Throwable e1) {}
                        }
                    } else {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e1) {
                            // Restoring the interrupt flag makes later sleeps throw at once, so
                            // the remaining attempts run without pause.
                            Thread.currentThread().interrupt();
                        }
                    }
                    attempt++;
                    continue;
                }
                engine.server = server;
                ServerSocket serverSocket = server.serverSocket;
                int localPort;
                if (serverSocket != null) {
                    localPort = serverSocket.getLocalPort();
                } else {
                    localPort = -1;
                }
                // The bound socket's port replaces the requested one, and -1 marks a server that
                // has no socket.
                engine.port = localPort;
                engine.started = true;
                String message = "server listening on port " + localPort;
                if (TypedHandler.enabled && TypedHandler.sink != null) {
                    try {
                        TypedHandler.appendLog("DirectEngine", message, null);
                    } catch (Throwable e) {}
                }
                // The flag keeps a second successful start from scheduling another polling task.
                if (!engine.pollingStarted) {
                    engine.pollingStarted = true;
                    engine.scheduler.scheduleAtFixedRate(new EngineTickTask(engine, (byte) 1), 100L, 100L, TimeUnit.MILLISECONDS);
                }
                engine.publishState();
                return result;
            }
            engine.server = null;
            engine.started = false;
            engine.publishState();
        }
        return result;
    }
}
