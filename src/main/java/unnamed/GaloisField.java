/*
 * A Galois field GF(size) built from a primitive polynomial: expTable[i] is the generator to the
 * power i and logTable[x] the power that gives x. The QR code field is GaloisField(0x011D, 256).
 */
package unnamed;

public final class GaloisField {
    public final int[] expTable;
    public final int[] logTable;

    public GaloisField(int primitive, int size) {
        expTable = new int[size];
        logTable = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1;
            if (x >= size) {
                x = (x ^ primitive) & (size - 1);
            }
        }
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }
    }
}
