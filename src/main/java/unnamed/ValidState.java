/*
 * Value object pairing a type string with its JSON root, as a WebSocketUtil subtype whose equality
 * covers both fields.
 */
package unnamed;

public final class ValidState extends WebSocketUtil {
    public final String type;
    public final JsonObject root;

    /**
     * The arguments come root first, while the fields and toString list type first.
     */
    public ValidState(final JsonObject root, final String type) {
        this.type = type;
        this.root = root;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ValidState)) return false;
        ValidState o = (ValidState) other;
        // A null type or root throws NullPointerException here and in hashCode.
        return type.equals(o.type) && root.equals(o.root);
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        // root is hashed through its map field rather than through root.hashCode().
        result = 31 * result + root.map.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Valid(type=" + type + ", root=" + root + ")";
    }
}
