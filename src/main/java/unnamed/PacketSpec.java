/*
 * Holds a packet type cast to a byte, which keeps its low 8 bits, and its BytePair entries.
 */
package unnamed;

public final class PacketSpec {

    public final byte type;
    public final BytePair[] entries;

    public PacketSpec(int type, BytePair... entries) {
        this.type = (byte) type;
        this.entries = entries;
    }
}
