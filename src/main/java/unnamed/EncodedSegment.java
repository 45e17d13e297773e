/*
 * Builds a chain of QR text-encoding segments, each linked to its parent. Here size is the running
 * bit total from the start of the chain through this segment, so the last segment carries the
 * whole cost.
 */
package unnamed;

import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

public final class EncodedSegment {
    public final Mode type;
    public final int offset;
    public final int width;
    public final int length;
    public final EncodedSegment parent;
    public final int size;

    public EncodedSegment(
            QrEncoder encoder,
            Mode type,
            int offset,
            int width,
            int length,
            EncodedSegment parent,
            Version version
    ) {
        this.type = type;
        this.offset = offset;
        // The width picks a charset in the encoder set. Only BYTE segments and a chain start take
        // the given width; all others inherit the parent's.
        this.width = type == Mode.BYTE || parent == null ? width : parent.width;
        this.length = length;
        this.parent = parent;
        int size = parent == null ? 0 : parent.size;
        // Marks a charset switch: a first BYTE segment with a non-zero width, or a width that
        // differs from the parent's.
        boolean changedParams = type == Mode.BYTE && parent == null && this.width != 0
                || parent != null && this.width != parent.width;
        // A header of the character-count field plus 4 bits is charged at the chain start, on a
        // mode change, or on a charset switch. Example: a parent of size 20, with the same mode
        // and width, plus length 3 under ordinal 1 adds only 10 bits, giving 30.
        if (parent == null || type != parent.type || changedParams) {
            size += type.getCharacterCountBits(version) + 4;
        }
        // Data bits of this segment, by the mode's position in Mode.
        switch (type.ordinal()) {
            case 1:
                size += length == 1 ? 4 : length == 2 ? 7 : 10;
                break;
            case 2:
                size += length == 1 ? 6 : 11;
                break;
            case 4: {
                // Characters are counted in bytes of the selected charset.
                size += encoder.text.substring(offset, offset + length).getBytes(encoder.encoderSet.getCharset(width)).length * 8;
                // A charset switch adds 12 further bits.
                if (changedParams) size += 12;
                break;
            }
            case 6:
                size += 13;
                break;
        }
        this.size = size;
    }
}
