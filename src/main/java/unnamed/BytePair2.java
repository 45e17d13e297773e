/*
 * Pairs two byte arrays, storing the references that were passed in.
 */
package unnamed;

public final class BytePair2 {
    public final byte[] first;
    public final byte[] second;

    public BytePair2(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }
}
