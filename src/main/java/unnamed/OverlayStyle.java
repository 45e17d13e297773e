/*
 * Immutable style value for an overlay. It holds a color, a line width, tick and cross switches,
 * and an opacity. A mask constructor picks between two presets for each field, and equals,
 * hashCode and toString are value-based.
 */
package unnamed;

/** 样式(纯数据类)—— 颜色 + 线宽 + 刻度/十字开关;opacity 控制整体透明度。 */
public final class OverlayStyle {
    public final int color;
    public final int lineWidth;
    public final boolean ticks;
    public final boolean cross;
    public final double opacity;

    public OverlayStyle(int color, int lineWidth, boolean ticks, boolean cross, double opacity) {
        this.color = color;
        this.lineWidth = lineWidth;
        this.ticks = ticks;
        this.cross = cross;
        this.opacity = opacity;
    }

    /** Bits in mask pick the alternative color (1), line width (2) and opacity (16). */
    public OverlayStyle(int mask) {
        // Example: mask 0 gives color 0x2DD4BF, width 1 and opacity 0.6, while mask 19 (1+2+16)
        // gives 0xFFFFFF, width 3 and opacity 1.0. Ticks and cross are always false here, and bits
        // 4 and 8 have no effect.
        this((mask & 1) != 0 ? 0xFFFFFF : 0x2DD4BF,
            (mask & 2) != 0 ? 3 : 1,
            false,
            false,
            (mask & 16) != 0 ? 1.0 : 0.6);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OverlayStyle)) return false;
        OverlayStyle o = (OverlayStyle) other;
        if (color != o.color) return false;
        if (lineWidth != o.lineWidth) return false;
        if (ticks != o.ticks) return false;
        if (cross != o.cross) return false;
        // Double.compare makes NaN equal to itself, in line with the bit-based hash below.
        return Double.compare(opacity, o.opacity) == 0;
    }

    @Override
    public int hashCode() {
        int result = color;
        result = 31 * result + lineWidth;
        // 1231 and 1237 match Boolean.hashCode for true and false.
        result = 31 * result + (ticks ? 1231 : 1237);
        result = 31 * result + (cross ? 1231 : 1237);
        long l = Double.doubleToLongBits(opacity);
        result = 31 * result + (int) (l ^ (l >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "OverlayStyle(color=" + color + ", line=" + lineWidth
            + ", ticks=" + ticks + ", cross=" + cross + ", opacity=" + opacity + ")";
    }
}
