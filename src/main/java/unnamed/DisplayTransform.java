/*
 * Immutable display transform of a scene: quarter-turn rotation in degrees and horizontal
 * mirroring, compared field by field.
 */
package unnamed;

public final class DisplayTransform {
    public final int rotation;
    public final boolean mirrored;

    public DisplayTransform(int rotation, boolean mirrored) {
        this.rotation = rotation;
        this.mirrored = mirrored;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DisplayTransform)) return false;
        DisplayTransform that = (DisplayTransform) other;
        return rotation == that.rotation && mirrored == that.mirrored;
    }

    @Override
    public int hashCode() {
        return 31 * rotation + (mirrored ? 1231 : 1237);
    }

    @Override
    public String toString() {
        return "DisplayTransform(rotation=" + rotation + ", mirrored=" + mirrored + ")";
    }
}
