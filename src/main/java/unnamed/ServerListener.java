/*
 * Answers /api/info for the HTTP server (kind 0): it describes the engine as a ServerInfo (device
 * name, mode, pairing flag, display size and, while started, the server addresses) and returns the
 * JSON text that the engine's listener (TypedHandler kind 6) makes of it.
 */
package unnamed;

import java.util.Collections;

public final class ServerListener implements Task {
    public final DirectEngine engine;
    public final byte kind;

    public ServerListener(DirectEngine engine, byte kind) {
        this.engine = engine;
        this.kind = kind;
    }

    @Override
    public Object call() {
        if (kind != 0) {
            throw new ContextException((byte) 1);
        }
        DirectEngine engine = this.engine;
        ServerAddresses env = engine.env;
        // The name and display size are worked out as in the welcome message.
        String name = StringsKt.takeFirstChars(64, StringsKt.trimWhitespace(((DeviceName) env.deviceName).text).toString());
        String serverName = name.length() == 0 ? "Android" : name;
        Pair screenSize = env.getScreenSize();
        int w = ((Number) screenSize.first).intValue();
        int h = ((Number) screenSize.second).intValue();
        boolean started = engine.started;
        int port = engine.port;
        ServerInfo info = new ServerInfo(serverName, engine.mode, engine.pairingRequired, w, h,
                started ? env.getServerUrls(port) : Collections.EMPTY_LIST);
        return engine.listener.extract(info);
    }
}
