/*
 * Groups helpers for building WebSocket frames and for reading text and system properties.
 * buildCloseFrame produces a close payload that buildFrame can wrap in a final, unmasked frame
 * whose length header is sized to the payload. The remaining methods stand alone: floor division,
 * percent-decoding to UTF-8, reading bounded numeric system properties, and draining a reader to a
 * string.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import kotlin.text.Charsets;

public abstract class WebSocketUtil {
    /**
     * Builds a close payload: the two-byte status code followed by the reason, cut to 123 bytes.
     */
    public static final byte[] buildCloseFrame(int code, String reason) {

        byte[] reasonBytes = reason.getBytes(Charsets.UTF_8);

        // Cutting to 123 bytes keeps the whole payload within 125 bytes, the limit RFC 6455 sets
        // for control frames.
        if (reasonBytes.length > 123) {
            reasonBytes = Arrays.copyOf(reasonBytes, 123);
        }

        byte[] payload = new byte[2 + reasonBytes.length];
        // The status code is written big-endian from its low 16 bits; 1000 becomes 0x03, 0xE8.
        payload[0] = (byte) (code >> 8);
        payload[1] = (byte) code;
        System.arraycopy(reasonBytes, 0, payload, 2, reasonBytes.length);

        return payload;
    }

    public static final byte[] buildFrame(int opCode, byte[] payload) {
     
        int payloadLength = payload.length;
        int headerSize = 0;
        // RFC 6455 length encoding: lengths under 126 fit in the second byte, lengths under 65536
        // take two more bytes after the marker 126, and larger ones take eight after 127. A
        // 300-byte payload gives 126, 0x01, 0x2C.
        if (0 <= payloadLength && 126 > payloadLength) {
            headerSize = 2;
        } else {
            if (126 <= payloadLength && 65536 > payloadLength) {
                headerSize = 4;
            } else {

                headerSize = 10;
            }
        }

        byte[] frame = new byte[payloadLength + headerSize];
        // The top bit marks the frame as final, so messages are never fragmented; the second byte
        // carries no mask bit.
        frame[0] = (byte) (opCode | 128);
 

        switch (headerSize) {
            case 2:
                frame[1] = (byte) payloadLength;
                break;
            case 4:                                  
                frame[1] = (byte) 126;
                frame[2] = (byte) (payloadLength >> 8);
                frame[3] = (byte) payloadLength;
                break;
            default:
                frame[1] = (byte) 127;
                for (int i = 0; i < 8; i++) {
                    int shiftAmount = (7 - i) * 8;
                    // Writes the length as eight big-endian bytes; the top four are always zero
                    // because payloadLength is a non-negative int.
                    long shifted = (long) payloadLength >>> shiftAmount;
                    frame[i + 2] = (byte) shifted;
                }
                break;
        }



        System.arraycopy(payload, 0, frame, headerSize, payload.length);

        return frame;

    }


    public static int floorDiv(int x, int y) {
        int r = x / y;
        // Rounds toward negative infinity when the signs differ and a remainder exists: Java gives
        // -7 / 2 as -3, corrected here to -4.
        if (((x ^ y) < 0) && (r * y != x)) {
            --r;
        }
        return r;
    }

    public static String percentDecode(String input) throws IOException {

        // Input without '%' is returned as it is, skipping the byte buffer.
        if (!StringsKt.containsChar(input, '%')) {
            return input;
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream(input.length());
            int i = 0;

            while (i < input.length()) {
                char c = input.charAt(i);
                if (c == '%') {
                    // An escape needs two hex digits after '%', so "ab%4" throws.
                    if (i + 2 >= input.length()) {
                        throw new IllegalArgumentException("truncated escape");
                    }

                    int hi = Character.digit(input.charAt(i + 1), 16);
                    int lo = Character.digit(input.charAt(i + 2), 16);
                    if (hi < 0 || lo < 0) {
                        throw new IllegalArgumentException("bad escape");
                    }

                    // Escaped bytes are collected raw and decoded together at the end, so a
                    // multi-byte sequence such as "%C3%A9" yields one character.
                    out.write(hi << 4 | lo);
                    i += 3;
                } else {
                    // A character outside the basic plane is encoded whole, both surrogates together.
                    int next = i + Character.charCount(input.codePointAt(i));
                    byte[] bytes = input.substring(i, next).getBytes(Charsets.UTF_8);
                    out.write(bytes);
                    i = next;
                }
            }

            return out.toString("UTF-8");
        }
    }

    public static final long longProperty(String name, long defaultValue, long min, long max) {
        String value = null;
        try {
            value = System.getProperty(name);
        } catch (SecurityException e) {
            // Ignore
        }

        if (value == null) {
            return defaultValue;
        } else {
            // A null from toLongOrNull means an unparseable value, which is treated as an
            // error rather than falling back to the default.
            Long parsed = kotlin.text.StringsKt.toLongOrNull(value);
            if (parsed == null) {
                throw new IllegalStateException(("System property '" + name + "' has unrecognized value '" + value + '\'').toString());
            } else {
                long result = parsed;
                if (result < min || result > max) {
                    throw new IllegalStateException(("System property '" + name + "' should be in range " + min + ".." + max + ", but is '" + result + '\'').toString());
                } else {
                    return result;
                }
            }
        }
    }

    public static int intProperty(String propertyName, int defaultValue, int mask) {
        // Values must lie between 1 and Integer.MAX_VALUE when mask has the 8 flag, otherwise
        // between 1 and 2097150.
        return (int) longProperty(propertyName, defaultValue, 1L, (mask & 8) != 0 ? Integer.MAX_VALUE : 2097150);
    }

    public static final String readAll(BufferedReader reader) throws IOException {

        StringWriter sw = new StringWriter();
        char[] buffer = new char[8192];

        int read;
        // Reads 8192-char chunks until read returns -1; the reader is left open.
        for(read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            sw.write(buffer, 0, read);
        }

        return sw.toString();
    }

}
