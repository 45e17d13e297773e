/*
 * Immutable value holding the calibration overlay, the grid overlay and the runtime
 * pixels-per-centimetre scale. A copy helper rebuilds it with selected fields replaced, and
 * equals, hashCode and toString are value-based over all three fields.
 */
package unnamed;

public final class OverlayState {
    public final CalibOverlay calib;
    public final GridOverlay grid;
    public final double runtimePxPerCm;

    public OverlayState(CalibOverlay calib, GridOverlay grid, double runtimePxPerCm) {
        this.calib = calib;
        this.grid = grid;
        this.runtimePxPerCm = runtimePxPerCm;
    }

    /** Fields whose bit is set in mask are taken from original instead of the arguments. */
    public static OverlayState copy(OverlayState original, CalibOverlay calib, GridOverlay grid, double runtimePxPerCm, int mask) {
        // Example: mask 5 (1+4) keeps calib and runtimePxPerCm from original and takes only grid
        // from the arguments, while mask 0 uses all the arguments.
        if ((mask & 1) != 0) calib = original.calib;
        if ((mask & 2) != 0) grid = original.grid;
        if ((mask & 4) != 0) runtimePxPerCm = original.runtimePxPerCm;
        return new OverlayState(calib, grid, runtimePxPerCm);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OverlayState)) return false;
        OverlayState o = (OverlayState) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==,
        // which keeps equals consistent with the bit-based hash.
        return calib.equals(o.calib)
            && grid.equals(o.grid)
            && Double.compare(runtimePxPerCm, o.runtimePxPerCm) == 0;
    }

    @Override
    public int hashCode() {
        int result = calib.hashCode();
        result = 31 * result + grid.hashCode();
        long l = Double.doubleToLongBits(runtimePxPerCm);
        // Folds the 64-bit pattern into 32 bits the same way Double.hashCode does.
        result = 31 * result + (int) (l ^ (l >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "OverlayState(calib=" + calib + ", grid=" + grid
            + ", runtimePxPerCm=" + runtimePxPerCm + ")";
    }
}
