/*
 * Speaks the client side of WebSocket over a plain socket so tests can reach the server's /ws
 * endpoint. The constructor performs the HTTP upgrade, send writes one masked, final frame, and
 * read parses one frame into the public opcode and payload fields. json and awaitClose build on
 * read, skipping frames until a text or close frame arrives, and closeCode decodes the status from
 * the last payload. Each read overwrites the two shared fields.
 */
package com.quavebex.receiver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import org.json.JSONObject;

/** A small WebSocket client for the tests: masked frames over a plain socket. */
public final class WsClient implements AutoCloseable {
    public final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Supplies both the handshake key and the per-frame masks.
     */
    private final SecureRandom random = new SecureRandom();
    /** Opcode and payload of the last frame read. */
    public int opcode;
    public byte[] payload;

    public WsClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // Every read fails after 15 s without data instead of hanging a test.
        socket.setSoTimeout(15000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        out.write(("GET /ws HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: " + Base64.getEncoder().encodeToString(nonce) + "\r\n"
                + "Sec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads the response head one byte at a time so that no byte of a frame after the blank
        // line is consumed here.
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            head.write(in.readUnsignedByte());
        }
        // Only a 101 status counts as an upgrade; anything else makes the constructor throw.
        if (!head.toString("ISO-8859-1").startsWith("HTTP/1.1 101")) {
            throw new IOException("no upgrade: " + head);
        }
    }

    public void send(int opcode, byte[] data) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // Sets FIN, so every message goes out as one unfragmented frame.
        f.write(0x80 | opcode);
        if (data.length < 126) {
            // The 0x80 bit marks the frame as masked, which client frames must be; lengths under
            // 126 fit in this byte.
            f.write(0x80 | data.length);
        } else if (data.length < 65536) {
            // 126 announces a 16-bit big-endian length, e.g. 300 bytes gives 0xFE 0x01 0x2C.
            f.write(0x80 | 126);
            f.write(data.length >> 8);
            f.write(data.length);
        } else {
            // 127 announces a 64-bit big-endian length.
            f.write(0x80 | 127);
            for (int i = 7; i >= 0; i--) {
                f.write((int) ((long) data.length >> (8 * i)));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        f.write(mask);
        for (int i = 0; i < data.length; i++) {
            // Each byte is XORed with mask byte i mod 4.
            f.write(data[i] ^ mask[i & 3]);
        }
        out.write(f.toByteArray());
        out.flush();
    }

    public void send(String text) throws IOException {
        send(1, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads one frame; returns its opcode. */
    public int read() throws IOException {
        int b0 = in.readUnsignedByte();
        // Drops the mask bit; server frames are read as unmasked, with no mask key to skip.
        long len = in.readUnsignedByte() & 0x7F;
        if (len == 126) {
            len = in.readUnsignedShort();
        } else if (len == 127) {
            len = in.readLong();
        }
        payload = new byte[(int) len];
        in.readFully(payload);
        // The low four bits hold the opcode; FIN is ignored, so a fragmented message would be read
        // frame by frame.
        opcode = b0 & 0x0F;
        return opcode;
    }

    /** The next text message as JSON, skipping other frames; a close frame fails. */
    public JSONObject json() throws Exception {
        // Opcode 1 is text; other frames such as pongs or binary frames are skipped, but a close
        // ends the wait with its code.
        while (read() != 1) {
            if (opcode == 8) {
                throw new IOException("closed " + closeCode());
            }
        }
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    /** Reads until the close frame and returns its code. */
    public int awaitClose() throws IOException {
        while (read() != 8) {
            // skip
        }
        return closeCode();
    }

    private int closeCode() {
        // The close code is the first two payload bytes, big-endian; with fewer than two bytes,
        // 1005 is returned.
        return payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
