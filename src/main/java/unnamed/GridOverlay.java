/*
 * Immutable grid overlay setting: visibility, step in centimetres and a style, with structural
 * equality.
 */
package unnamed;

public final class GridOverlay {
    public final boolean show;
    public final double stepCm;
    public final OverlayStyle style;

    public GridOverlay(boolean show, double stepCm, OverlayStyle style) {
        this.show = show;
        this.stepCm = stepCm;
        this.style = style;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!((other instanceof GridOverlay))) {
            return false;
        }
        GridOverlay that = (GridOverlay) other;
        // Double.compare makes NaN steps equal one another and tells 0.0 apart from -0.0, which
        // keeps equals consistent with Double.hashCode below.
        if (this.show == that.show && Double.compare(this.stepCm, that.stepCm) == 0 && this.style.equals(that.style)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with multiplier 31; true starts the hash at
        // 1231 and false at 1237.
        int result = this.show ? 1231 : 1237;
        result = (result * 31) + Double.hashCode(this.stepCm);
        result = (result * 31) + this.style.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "GridOverlay(show=" + this.show + ", stepCm=" + this.stepCm + ", style=" + this.style + ")";
    }
}
