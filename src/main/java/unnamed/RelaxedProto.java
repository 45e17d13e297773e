/*
 * Wraps a JsonObject root as a WebSocketUtil; two instances are equal when their roots are equal, and
 * the hash is taken from the root's map.
 */
package unnamed;

public final class RelaxedProto extends WebSocketUtil {

    public final JsonObject root;

    public RelaxedProto(JsonObject root) {
        super();
        this.root = root;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        return (o instanceof RelaxedProto) && root.equals(((RelaxedProto) o).root);
    }

    @Override
    public final int hashCode() {
        return root.map.hashCode();
    }

    @Override
    public final String toString() {
        return "RelaxedProto(root=" + root + ")";
    }
}
