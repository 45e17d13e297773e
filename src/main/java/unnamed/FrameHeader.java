/*
 * Holds the decoded fields of one frame header: the final-frame flag, the opcode, the payload
 * length and the mask bytes, with equals, hashCode and toString over them.
 */
package unnamed;

import java.util.Arrays;

/** 帧头解析结果。 */
public final class FrameHeader {
    /** FIN 位——true 表示这是消息最后一帧 */
    public final boolean fin;
    /** opcode */
    public final int opcode;
    /** payload 长度 */
    public final long length;
    /** mask 字节 */
    public final byte[] mask;

    public FrameHeader(final boolean fin, final int opcode, final long length, final byte[] mask) {
        this.fin = fin;
        this.opcode = opcode;
        this.length = length;
        // The mask array is stored as passed, not copied, so later changes by the caller show
        // through.
        this.mask = mask;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FrameHeader)) return false;
        FrameHeader o = (FrameHeader) other;
        return fin == o.fin && opcode == o.opcode && length == o.length && Arrays.equals(mask, o.mask);
    }

    @Override
    public int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        int result = fin ? 1231 : 1237;
        result = 31 * result + opcode;
        // Folds the 64-bit length into 32 bits as Long.hashCode does.
        result = 31 * result + (int) (length ^ (length >>> 32));
        result = 31 * result + Arrays.hashCode(mask);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the mask bytes as signed decimals, or null for a null array.
        return "FrameHeader(fin=" + fin + ", opcode=" + opcode
            + ", length=" + length + ", mask=" + Arrays.toString(mask) + ")";
    }
}
