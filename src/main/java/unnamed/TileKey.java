/*
 * Immutable pair of integer tile coordinates used as a value key.
 */
package unnamed;

public final class TileKey {
    public final int tileX;
    public final int tileY;

    public TileKey(int tileX, int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TileKey)) {
            return false;
        }
        TileKey that = (TileKey) other;
        if (this.tileX != that.tileX) {
            return false;
        }
        if (this.tileY != that.tileY) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is x*31+y, so (1, 0) and (0, 31) both hash to 31; equals still tells them
        // apart.
        return (this.tileX * 31) + this.tileY;
    }

    @Override
    public String toString() {
        return "TileKey(x=" + this.tileX + ", y=" + this.tileY + ")";
    }
}
