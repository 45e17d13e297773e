/*
 * Immutable value describing a server: name, mode, pairing flag, display size and address list,
 * with structural equals, hashCode and toString.
 */
package unnamed;

import java.util.List;

public final class ServerInfo {
    public final String name;
    public final String mode;
    public final boolean pairingEnabled;
    public final int displayWidth;
    public final int displayHeight;
    public final List addresses;

    public ServerInfo(String name, String mode, boolean pairingEnabled, int displayWidth, int displayHeight, List addresses) {
        this.name = name;
        this.mode = mode;
        this.pairingEnabled = pairingEnabled;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.addresses = addresses;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServerInfo)) {
            return false;
        }
        ServerInfo that = (ServerInfo) other;
        // Every field is compared. Null name, mode or addresses make this throw
        // NullPointerException.
        if (this.name.equals(that.name) && this.mode.equals(that.mode) && this.pairingEnabled == that.pairingEnabled && this.displayWidth == that.displayWidth && this.displayHeight == that.displayHeight && this.addresses.equals(that.addresses)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A term for the fixed string "lite" is mixed in even though no field holds it, and it is
        // the same for every instance. Booleans hash to 1231 or 1237, as Boolean.hashCode does.
        return ((((((((((((this.name.hashCode() + 1446786027) * 31) + this.mode.hashCode()) * 31) + "lite".hashCode()) * 31) + (this.pairingEnabled ? 1231 : 1237)) * 31) + this.displayWidth) * 31) + this.displayHeight) * 31) + this.addresses.hashCode();
    }

    @Override
    public String toString() {
        // Version and flavor are fixed text in this output, not fields.
        return "ServerInfo(ver=1.0.0, name=" + this.name + ", mode=" + this.mode + ", flavor=lite, pairing=" + this.pairingEnabled + ", displayW=" + this.displayWidth + ", displayH=" + this.displayHeight + ", addrs=" + this.addresses + ")";
    }
}
