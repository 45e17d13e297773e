/*
 * Immutable segment given by two float endpoints, with value equality over all four coordinates.
 */
package unnamed;

public final class Line {

    public final float x1;
    public final float y1;
    public final float x2;
    public final float y2;

    public Line(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Line)) return false;
        Line line = (Line) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        if (Float.compare(x1, line.x1) != 0) return false;
        if (Float.compare(y1, line.y1) != 0) return false;
        if (Float.compare(x2, line.x2) != 0) return false;
        return Float.compare(y2, line.y2) == 0;
    }

    @Override
    public final int hashCode() {
        // floatToIntBits agrees with Float.compare on NaN and signed zero, so equal lines always
        // get equal hashes; each coordinate is folded in by multiplying by 31.
        int result = Float.floatToIntBits(x1);
        result = (31 * result) + Float.floatToIntBits(y1);
        result = (31 * result) + Float.floatToIntBits(x2);
        return (31 * result) + Float.floatToIntBits(y2);
    }

    @Override
    public final String toString() {
        return "Line(x1=" + x1 + ", y1=" + y1 + ", x2=" + x2 + ", y2=" + y2 + ")";
    }
}
