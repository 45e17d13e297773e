package unnamed;

/**
 * Value wrapping a path string. Equality and hash follow the path alone, so two instances with
 * equal paths are interchangeable as map keys.
 */
public final class Found extends WebSocketUtil {
    public final String path;

    public Found(String path) {
        this.path = path;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Found) {
                Found that = (Found) other;
                // A null path throws NullPointerException here and in hashCode.
                if (this.path.equals(that.path)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        return this.path.hashCode();
    }

    public String toString() {
        return "Found(path=" + this.path + ')';
    }
}
