/*
 * A JSON number: its double value plus, for a plain integer token, the exact Long (null
 * otherwise). Compares by both.
 */
package unnamed;

import java.util.Objects;

public final class NumValue extends JsonValue {
    public final double value;

    public final Long integer;

    public NumValue(double value, Long integer) {
        this.value = value;
        this.integer = integer;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NumValue)) {
            return false;
        }
        NumValue that = (NumValue) other;
        return Double.compare(value, that.value) == 0 && Objects.equals(integer, that.integer);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value) * 31 + Objects.hashCode(integer);
    }
}
