/*
 * One run of a QR segment list: a mode, where the run starts in the encoder's text, the charset
 * index its bytes use and its length in characters. toString shows the mode and the run's text
 * (or, for ECI, the charset name), with unprintable characters as '.'.
 */
package unnamed;

import com.google.zxing.qrcode.decoder.Mode;

public final class Token {
    public final SchemaValidator owner;
    public final Mode mode;
    public final int offset;
    public final int charsetIndex;
    public final int length;

    public Token(SchemaValidator owner, Mode mode, int offset, int charsetIndex, int length) {
        this.owner = owner;
        this.mode = mode;
        this.offset = offset;
        this.charsetIndex = charsetIndex;
        this.length = length;
    }

    /** The value of the character-count field: bytes in the run's charset for BYTE, else characters. */
    public int count() {
        if (mode != Mode.BYTE) {
            return length;
        }
        QrEncoder encoder = (QrEncoder) owner.patterns;
        return encoder.encoderSet.encode(encoder.text.substring(offset, offset + length), charsetIndex).length;
    }

    @Override
    public String toString() {
        QrEncoder encoder = (QrEncoder) owner.patterns;
        StringBuilder result = new StringBuilder();
        result.append(mode).append('(');
        if (mode == Mode.ECI) {
            result.append(encoder.encoderSet.getCharset(charsetIndex).displayName());
        } else {
            String run = encoder.text.substring(offset, offset + length);
            for (int i = 0; i < run.length(); i++) {
                char c = run.charAt(i);
                result.append(c < 32 || c > 126 ? '.' : c);
            }
        }
        return result.append(')').toString();
    }
}
