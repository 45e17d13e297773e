/*
 * Stores two ints narrowed to bytes, so 300 becomes 44.
 */
package unnamed;

public final class BytePair {
    public final byte first;
    public final byte second;

    public BytePair(int i, int i2) {
        this.first = (byte) i;
        this.second = (byte) i2;
    }
}
