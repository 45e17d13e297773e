/*
 * An engine job that applies the pairing switch and, when given, a new pairing code, then sends
 * the updated status to the screen.
 */
package unnamed;

public final class PairingUpdate implements Task {
    public final DirectEngine engine;
    public final boolean pairingEnabled;
    /** Null keeps the engine's current code. */
    public final String code;

    public PairingUpdate(DirectEngine engine, boolean pairingEnabled, String code) {
        this.engine = engine;
        this.pairingEnabled = pairingEnabled;
        this.code = code;
    }

    @Override
    public Object call() {
        DirectEngine engine = this.engine;
        engine.pairingRequired = pairingEnabled;
        if (code != null) {
            engine.pairingCode = code;
        }
        engine.sendState();
        return kotlin.Unit.INSTANCE;
    }
}
