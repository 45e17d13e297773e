/*
 * A text value tagged with a kind byte. Kind 0 holds the app's display name, which the server also
 * sends to clients as its name.
 */
package unnamed;

public final class DeviceName {
    public final String text;
    public final byte kind;

    public DeviceName(String text, byte kind) {
        this.text = text;
        this.kind = kind;
    }
}
