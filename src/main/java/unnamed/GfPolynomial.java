/*
 * Represents a polynomial over a Galois field as a coefficient array ordered from the highest
 * degree down to the constant term. The array is normalized so the leading coefficient is nonzero
 * unless the polynomial is zero. The constructor strips leading zeros, and add combines two
 * polynomials of the same field by XOR. toString prints terms and shows each coefficient as a
 * power of a, using the field's log table.
 */
package unnamed;

public final class GfPolynomial {
    public final GaloisField field;
    public final int[] coefficients;

    /**
     * An empty array is rejected. A single element, or a nonzero first element, is kept as the
     * same array without copying.
     */
    public GfPolynomial(GaloisField field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int length = coefficients.length;
        if (length <= 1 || coefficients[0] != 0) {
            this.coefficients = coefficients;
            return;
        }
        // j stops on the first nonzero coefficient. For example {0, 0, 5, 3} gives j = 2 and a
        // stored {5, 3} of degree 1, while an all-zero array collapses to {0}.
        int j = 1;
        while (j < length && coefficients[j] == 0) {
            j++;
        }
        if (j == length) {
            this.coefficients = new int[]{0};
        } else {
            int newLength = length - j;
            this.coefficients = new int[newLength];
            System.arraycopy(coefficients, j, this.coefficients, 0, newLength);
        }
    }

    /**
     * Length minus one is the true degree only because the constructor has already stripped
     * leading zeros.
     */
    public final int degree() {
        return coefficients.length - 1;
    }

    /**
     * With leading zeros stripped, a zero first coefficient can only be the single-element array
     * {0}.
     */
    public final boolean isZero() {
        return coefficients[0] == 0;
    }

    /**
     * In characteristic two, addition is XOR of aligned coefficients, with the shorter array
     * aligned to the low-order end. For example {1, 2, 3} plus {4, 5} gives {1, 2^4, 3^5} = {1, 6,
     * 6}. The constructor then strips any leading terms that cancelled.
     */
    public final GfPolynomial add(GfPolynomial other) {
        if (!field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        // A zero operand returns the other object itself rather than a new polynomial.
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] larger = other.coefficients;
        int[] smaller = coefficients;
        if (smaller.length > larger.length) {
            int[] temp = smaller;
            smaller = larger;
            larger = temp;
        }
        int[] sumDiff = new int[larger.length];
        int lengthDiff = larger.length - smaller.length;
        System.arraycopy(larger, 0, sumDiff, 0, lengthDiff);
        for (int i = lengthDiff; i < larger.length; i++) {
            sumDiff[i] = smaller[i - lengthDiff] ^ larger[i];
        }
        return new GfPolynomial(field, sumDiff);
    }

    @Override
    public String toString() {
        if (isZero()) {
            return "0";
        }
        // The initial capacity is a guess of eight characters per degree; the builder grows if
        // needed.
        StringBuilder result = new StringBuilder(degree() * 8);
        for (int degree = degree(); degree >= 0; degree--) {
            // Degree d is stored at index length-1-d, so counting degrees down walks the array
            // from front to back.
            int coefficient = coefficients[(coefficients.length - 1) - degree];
            if (coefficient != 0) {
                if (coefficient < 0) {
                    if (degree == degree()) {
                        result.append("-");
                    } else {
                        result.append(" - ");
                    }
                    coefficient = -coefficient;
                } else if (result.length() > 0) {
                    result.append(" + ");
                }
                // A coefficient of 1 is left out before x terms but printed for the constant.
                // Other coefficients print as 1, a or a^k from logTable; a coefficient whose log
                // is 3 prints a^3.
                if (degree == 0 || coefficient != 1) {
                    if (coefficient == 0) {
                        field.getClass();
                        throw new IllegalArgumentException();
                    }
                    int logCoefficient = field.logTable[coefficient];
                    if (logCoefficient == 0) {
                        result.append('1');
                    } else if (logCoefficient == 1) {
                        result.append('a');
                    } else {
                        result.append("a^");
                        result.append(logCoefficient);
                    }
                }
                if (degree != 0) {
                    if (degree == 1) {
                        result.append('x');
                    } else {
                        result.append("x^");
                        result.append(degree);
                    }
                }
            }
        }
        return result.toString();
    }
}
