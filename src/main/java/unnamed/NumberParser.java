/*
 * Checks that a string has the syntax of a Java floating-point literal before parsing it, so that
 * malformed text gives null instead of an exception. The checker walks the trimmed string with one
 * index. It passes in turn through a sign, decimal or hexadecimal digits, the special words, an
 * exponent and a trailing type suffix.
 */
package unnamed;

public abstract class NumberParser {
    /**
     * Returns null for text that fails the syntax check or that Double.parseDouble still rejects.
     * The string must not be null, since the check calls length on it.
     */
    public static Double parseDoubleOrNull(String string) {
        try {
            return isFloatLiteral(string)
                    ? Double.parseDouble(string)
                    : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // Checks the literal syntax, including hex forms, NaN, Infinity and an f/d suffix.
    public static final boolean isFloatLiteral(String string) {
        int index = 0;
        int end = string.length() - 1;
        while (index <= end && string.charAt(index) <= ' ') index++;
        if (index > end) return false;
        while (end > index && string.charAt(end) <= ' ') end--;

        if (string.charAt(index) == '+' || string.charAt(index) == '-') index++;
        if (index > end) return false;

        boolean hex = false;
        if (string.charAt(index) == '0') {
            int hexIndex = index + 1;
            // A lone zero is a complete literal.
            if (hexIndex > end) return true;
            char marker = string.charAt(hexIndex);
            // ORing with a space lower-cases an ASCII letter, so 'X' matches as well.
            if ((marker | ' ') == 'x') {
                int digits = index + 2;
                int integerEnd = digits;
                while (integerEnd <= end && hexDigit(string.charAt(integerEnd))) {
                    integerEnd++;
                }
                boolean hasInteger = digits != integerEnd;
                digits = integerEnd;
                // Example: "0x1.8p1" passes with integer digit 1, fraction digit 8 and then the
                // required p exponent. "0x1" fails because nothing follows the digits.
                if (digits > end) return false;

                boolean hasFraction = false;
                if (string.charAt(digits) == '.') {
                    digits++;
                    int fractionEnd = digits;
                    while (fractionEnd <= end && hexDigit(string.charAt(fractionEnd))) {
                        fractionEnd++;
                    }
                    hasFraction = digits != fractionEnd;
                    digits = fractionEnd;
                }
                // At least one hex digit is required, either before or after the point.
                if (!hasInteger && !hasFraction) return false;
                index = digits;
                if (index > end) return false;
                hex = true;
            }
        }

        // This branch is also taken for a leading 0 that is not followed by x, as in "0.5".
        if (!hex) {
            int digitsEnd = index;
            while (digitsEnd <= end && string.charAt(digitsEnd) >= '0' && string.charAt(digitsEnd) <= '9') digitsEnd++;
            boolean hasIntegerDigits = index != digitsEnd;
            if (digitsEnd > end) {
                index = digitsEnd;
            } else {
                boolean hasFractionDigits = false;
                if (string.charAt(digitsEnd) == '.') {
                    digitsEnd++;
                    index = digitsEnd;
                    while (index <= end && string.charAt(index) >= '0' && string.charAt(index) <= '9') index++;
                    hasFractionDigits = digitsEnd != index;
                } else {
                    index = digitsEnd;
                }
                if (!hasIntegerDigits && !hasFractionDigits) {
                    // With no digits, the rest must be exactly NaN (3 characters) or Infinity (8
                    // characters), starting at index. A match moves index past the end, so
                    // "-Infinity" is valid.
                    String special = end == index + 2
                            ? "NaN"
                            : end == index + 7 ? "Infinity" : null;
                    index = special != null && StringsKt.indexOfString(string, special, index, false) == index
                            ? end + 1
                            : -1;
                }
            }
            // A value of -1 marks a failed special word.
            if (index == -1) return false;
            // Nothing follows the number.
            if (index > end) return true;
        }

        int marker = string.charAt(index) | ' ';
        index++;
        // Hex literals need p and decimal ones need e. Any other letter is accepted only as a
        // final f or d, as in "1.5f" or "2d".
        if (marker != (hex ? 'p' : 'e')) {
            // Only a decimal literal may end with a lone f/d suffix.
            if (hex || marker != 'f' && marker != 'd' || index <= end) {
                return false;
            }
            return true;
        }
        // An exponent marker must be followed by more text.
        if (index > end) return false;

        char sign = string.charAt(index);
        if (sign == '+' || sign == '-') {
            index++;
            if (index > end) return false;
        }
        int exponentStart = index;
        while (index <= end && string.charAt(index) >= '0' && string.charAt(index) <= '9') {
            index++;
        }
        // The exponent needs at least one digit, so "1e+f" is rejected.
        if (index == exponentStart) return false;
        // After the exponent digits, only one final f or d may remain, as in "1e10d".
        if (index <= end) {
            if (index != end) return false;
            char suffix = (char) (string.charAt(index) | ' ');
            if (suffix != 'f' && suffix != 'd') return false;
        }
        return true;
    }

    private static boolean hexDigit(char value) {
        // ORing with a space also lower-cases the letters A to F.
        return value >= '0' && value <= '9'
                || (value | ' ') >= 'a' && (value | ' ') <= 'f';
    }
}
