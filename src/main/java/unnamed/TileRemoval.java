/*
 * Cache change meaning a whole profile was dropped; equality and hash use the profile name.
 */
package unnamed;

public final class TileRemoval extends TileOp {
    public final String profile;

    public TileRemoval(String profile) {
        this.profile = profile;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TileRemoval)) return false;
        return profile.equals(((TileRemoval) other).profile);
    }

    @Override
    public int hashCode() {
        return profile.hashCode();
    }

    @Override
    public String toString() {
        return "TileRemoval(profile=" + profile + ")";
    }
}
