/*
 * Immutable snapshot of the direct-mode server status that sendState hands to the UI: whether the
 * server runs and on which port, the active client and its label, the pairing setting and code,
 * the server addresses and the current mode.
 */
package unnamed;

import java.util.List;

public final class ConnectionState {
    public final boolean running;
    public final int port;
    public final boolean clientConnected;
    public final String clientLabel;
    public final boolean pairingRequired;
    public final String pairingCode;
    public final List addresses;
    public final String mode;

    public ConnectionState(boolean running, int port, boolean clientConnected, String clientLabel,
            boolean pairingRequired, String pairingCode, List addresses, String mode) {
        this.running = running;
        this.port = port;
        this.clientConnected = clientConnected;
        this.clientLabel = clientLabel;
        this.pairingRequired = pairingRequired;
        this.pairingCode = pairingCode;
        this.addresses = addresses;
        this.mode = mode;
    }
}
