/*
 * Immutable value of a show flag, a double sizeCm and a style, compared field by field.
 */
package unnamed;

public final class CalibOverlay {

    public final boolean show;
    public final double sizeCm;
    public final OverlayStyle style;

    public CalibOverlay(boolean show, double sizeCm, OverlayStyle style) {
        this.show = show;
        this.sizeCm = sizeCm;
        this.style = style;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // style must be non-null here and in hashCode, since both call it directly; sizeCm uses
        // Double.compare, so NaN equals NaN.
        return (o instanceof CalibOverlay) && (show == ((CalibOverlay) o).show) && (Double.compare(sizeCm, ((CalibOverlay) o).sizeCm) == 0) && style.equals(((CalibOverlay) o).style);
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, and sizeCm's
        // bits are folded by XOR of their halves.
        int result = (show ? 1231 : 1237);
        long temp = Double.doubleToLongBits(sizeCm);
        return (31 * ((31 * result) + ((int) (temp ^ (temp >>> 32))))) + style.hashCode();
    }

    @Override
    public final String toString() {
        return "CalibOverlay(show=" + show + ", sizeCm=" + sizeCm + ", style=" + style + ")";
    }
}
