/*
 * Holds the pattern for a pairing code of exactly six digits, anchored at both ends.
 */
package unnamed;

public abstract class PairingPatterns {
    public static final RegexWrapper PAIRING_CODE_PATTERN = new RegexWrapper("^[0-9]{6}$");
}
