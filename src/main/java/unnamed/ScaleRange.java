/*
 * Stateless closed range from 0.5 to 200.0; all instances are equal and share one hash.
 */
package unnamed;

public final class ScaleRange {
    public final boolean isInRange(Double value) {
        // Unboxing throws NullPointerException on a null argument. NaN fails both comparisons and
        // so counts as out of range.
        double doubleValue = value;
        return 0.5 <= doubleValue && doubleValue <= 200.0;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ScaleRange)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        long startBits = Double.doubleToLongBits(0.5);
        long endBits = Double.doubleToLongBits(200.0);
        return ((((int) (startBits ^ (startBits >>> 32))) * 31) + ((int) (endBits ^ (endBits >>> 32))));
    }

    @Override
    public String toString() {
        return "0.5..200.0";
    }
}
