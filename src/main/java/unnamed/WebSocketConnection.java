/*
 * Runs one server-side WebSocket connection over an already accepted socket. serve() registers the
 * connection with the engine, then readLoop() parses masked client frames, answers pings and close
 * frames inline, and assembles text or binary messages that onMessage() validates and posts to the
 * engine. All writes go through writeFrame() under one lock, and closing is split between
 * closeStarted, which lets only one close frame be sent, and closed, which lets finishClose() post
 * the final close event only once. Two latches let the read side and closing code wait for the
 * socket to be shut down.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

public final class WebSocketConnection {
    /**
     * Shared zero-length payload, used when echoing a close frame that carried no status code.
     */
    public static final byte[] EMPTY = new byte[0];
    /**
     * Key under which the engine's clients map holds this connection's Session.
     */
    public final long connectionId;
    public final Socket socket;
    public final BufferedInputStream input;
    public final String endpoint;
    public final BufferedOutputStream output;
    public final ExecutorService executor;
    /**
     * Counted down only by closeSocket(), so readLoop's wait for a stopped session ends as soon as
     * the socket is closed.
     */
    public final CountDownLatch cleanupLatch;
    public final DirectEngine engine;
    public final TypedHandler options;
    public final Counter bufferBudget;
    /**
     * Counted down when a close frame is received or the socket is closed;
     * awaitCloseAndDisconnect() waits on it for up to one second.
     */
    public final CountDownLatch shutdownLatch;
    public final AtomicInteger counter;
    public final AtomicBoolean failed;
    /**
     * Set by the first caller that starts closing; later close, fail and echo attempts see it and
     * send nothing.
     */
    public final AtomicBoolean closeStarted;
    /**
     * Guards finishClose() so the final close event is posted to the engine exactly once.
     */
    public final AtomicBoolean closed;
    /**
     * Serializes frame writes so frames from the read thread, the executor and fail threads are
     * never interleaved on the stream.
     */
    public final Object writeLock;

    public WebSocketConnection(
        long connectionId,
        Socket socket,
        BufferedInputStream input,
        OutputStream rawOutput,
        String endpoint,
        DirectEngine engine,
        TypedHandler options,
        Counter bufferBudget
    ) {
        this.connectionId = connectionId;
        this.socket = socket;
        this.input = input;
        this.endpoint = endpoint;
        this.engine = engine;
        this.options = options;
        this.bufferBudget = bufferBudget;
        this.closeStarted = new AtomicBoolean(false);
        this.closed = new AtomicBoolean(false);
        this.failed = new AtomicBoolean(false);
        this.shutdownLatch = new CountDownLatch(1);
        this.counter = new AtomicInteger(0);
        // Writes are buffered in 32 KiB and flushed after every frame by writeFrame().
        this.output = new BufferedOutputStream(rawOutput, 32768);
        this.writeLock = new Object();
        // Single worker thread; serve() shuts it down when the read loop ends, after which
        // closeAsync falls back to closing inline.
        this.executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory((byte) 2));
        this.cleanupLatch = new CountDownLatch(1);
    }

    /**
     * Starts a local close once: pushes a scheduled CloseAction, then hands the close-frame write
     * to the executor so the caller never blocks on the socket.
     */
    public final void closeAsync(final int code, final String reason) {
        if (this.closeStarted.getAndSet(true)) {
            return;
        }
        TaskScheduler.scheduleClose(new TaskScheduler.CloseAction(this, (byte) 0));
        try {
            this.executor.execute(new WriteTask(this, code, reason));
        } catch (RejectedExecutionException e) {
            // Executor is no longer accepting work; close directly.
            closeSocket();
            // byRemote is false because the close was started on this side.
            finishClose(code, reason, false);
        }
    }

    /**
     * Releases both latches even when socket.close() throws, so no waiter is left blocked; calling
     * it again only repeats the close.
     */
    public final void closeSocket() {
        final CountDownLatch closeLatch = this.cleanupLatch;
        this.shutdownLatch.countDown();
        try {
            this.socket.close();
        } catch (IOException e) {
            // Ignore close errors.
        } finally {
            closeLatch.countDown();
        }
    }

    public final void awaitCloseAndDisconnect() {
        try {
            // Returns after one second even if no close frame arrived, then closes the socket
            // regardless.
            this.shutdownLatch.await(1000L, TimeUnit.MILLISECONDS);
            closeSocket();
        } catch (InterruptedException e) {
            // InterruptedException is rethrown unchecked through sneakyThrow, so the method
            // declares no checked exception.
            throw sneakyThrow(e);
        }
    }

    /**
     * Only the first call has any effect; serve() calls it again in its finally block as a
     * fallback, which is then a no-op if an earlier path already reported a code.
     */
    public final void finishClose(int code, String reason, boolean byRemote) {
        if (this.closed.getAndSet(true)) {
            return;
        }
        DirectEngine engine = this.engine;
        String message = "connection " + this.connectionId + " closed: " + code + " byRemote=" + byRemote;
        // Logging failures are swallowed so that the close event below is still posted.
        if (TypedHandler.enabled && TypedHandler.sink != null) {
            try {
                TypedHandler.appendLog("DirectEngine", message, null);
            } catch (Throwable ignored) {
            }
        }
        engine.post(new SocketEvent(engine, this, (byte) 0));
    }

    /**
     * Sends a close frame with the given code and an empty reason, unless a close was already
     * started; a failed write just closes the socket.
     */
    public final void sendClose(int code) {
        if (this.closeStarted.getAndSet(true)) {
            return;
        }
        final byte[] payload = WebSocketUtil.buildCloseFrame(code, "");
        // Opcode 8 is the WebSocket close frame.
        final byte[] frame = WebSocketUtil.buildFrame(8, payload);
        try {
            writeFrame(frame);
        } catch (IOException e) {
            closeSocket();
        }
    }

    /**
     * Reads frames until EOF, a close frame or an error; messageOpcode is -1 between messages and
     * otherwise holds the opcode of the message being assembled, currentLength sums its fragment
     * lengths, and skipping marks a message whose remaining fragments are discarded.
     */
    public final void readLoop() throws IOException, InterruptedException, ConnectionClosedException, FrameFormatException, ProtocolViolationException {
        final GrowableBuffer bufferWrapper = new GrowableBuffer(this);
        int messageOpcode = -1;
        long maxLen = 0L;
        long currentLength = 0L;
        boolean skipping = false;

        try {
            frames:
            while (true) {
                FrameHeader header;
                int opcode;
                // Control frames are handled inline and may arrive between fragments.
                while (true) {
                    header = readFrameHeader();
                    // EOF before a complete header is treated as an abnormal close, code 1006,
                    // reported as remote.
                    if (header == null) {
                        finishClose(1006, "", true);
                        return;
                    }
                    // Every frame, control frames included, refreshes the session's last-activity
                    // time from the engine clock.
                    Session session = this.engine.clients.get(this.connectionId);
                    if (session != null) {
                        session.lastActivity = ((Number) this.engine.clock.call()).longValue();
                    }

                    opcode = header.opcode;
                    // Opcodes 8 and above are control frames; processControlFrame throws
                    // ConnectionClosedException on a close frame, which ends the loop.
                    if (opcode < 8) {
                        break;
                    }

                    this.processControlFrame(header);
                }

                // A continuation frame is only valid inside a message, and a new text or binary
                // frame is only valid between messages; either mismatch is a protocol error.
                if (opcode == 0) {
                    if (messageOpcode == -1) {
                        throw new FrameFormatException();
                    }
                } else {
                    if (messageOpcode != -1) {
                        throw new FrameFormatException();
                    }

                    // Binary messages may be up to 16 MiB, text messages up to 1 MiB.
                    if (opcode == 2) {
                        maxLen = 16777216L;
                    } else {
                        maxLen = 1048576L;
                    }
                    // Drops any buffer left from an earlier message before a new one starts.
                    bufferWrapper.release();
                    if (header.opcode == 2) {
                        Session session = this.engine.clients.get(this.connectionId);
                        // A binary message on a connection whose session is missing or not running
                        // stops reading: the engine is told, a close is scheduled, and the thread
                        // waits up to 6 seconds for closeSocket() before returning.
                        if (session == null || !session.running) {
                            this.engine.post(new SocketEvent(this.engine, this, (byte) 1));
                            TaskScheduler.scheduleClose(new TaskScheduler.CloseAction(this, (byte) 3));
                            this.cleanupLatch.await(6000L, TimeUnit.MILLISECONDS);
                            return;
                        }
                    }
                    currentLength = 0L;
                    skipping = false;
                    messageOpcode = opcode;
                }

                long remaining = header.length;
                // Once closing has begun, payloads are read and thrown away so the stream stays
                // aligned on frame boundaries.
                if (this.closeStarted.get()) {
                    if (!this.skipBytes(remaining)) {
                        throw new IOException("eof");
                    }
                    if (header.fin) {
                        messageOpcode = -1;
                    }
                    continue;
                }

                currentLength += remaining;
                // Lengths are summed over all fragments, so a text message of two 600 KiB
                // fragments passes the first check (600 KiB) and fails the second (1200 KiB
                // against 1 MiB).
                if (!skipping && currentLength <= maxLen) {
                    int maskOffset = 0;
                    int chunk;
                    for (; remaining > 0L; remaining -= chunk) {
                        // Payload is read in chunks of at most 64 KiB; for a 150000-byte frame the
                        // chunks are 65536, 65536 and 18928.
                        chunk = (int) Math.min(remaining, 65536L);
                        // When the buffer cannot grow, the rest of this frame is skipped and the
                        // message is reported as dropped (event 2 for binary, 4 for text) when its
                        // final fragment arrives.
                        if (!bufferWrapper.ensureCapacity(currentLength, chunk)) {
                            if (!this.skipBytes(remaining)) {
                                throw new IOException("eof");
                            }
                            if (header.fin) {
                                if (messageOpcode == 2) {
                                    this.engine.post(new SocketEvent(this.engine, this, (byte) 2));
                                } else {
                                    this.engine.post(new SocketEvent(this.engine, this, (byte) 4));
                                }
                                messageOpcode = -1;
                            }
                            skipping = true;
                            continue frames;
                        }

                        final InputStream in = this.input;
                        final byte[] mask = header.mask;
                        int read;
                        // InputStream.read may return fewer bytes than asked, so reading repeats
                        // until the whole chunk is filled.
                        for (int filled = 0; filled < chunk; filled += read) {
                            read = in.read(bufferWrapper.data, bufferWrapper.length + filled, chunk - filled);
                            if (read < 0) {
                                throw new IOException("eof");
                            }
                        }

                        final int start = bufferWrapper.length;
                        final int end = start + chunk;
                        // Unmasks only the bytes just read; the index into the 4-byte key is
                        // (maskOffset + offset within chunk) & 3, which continues the key sequence
                        // across chunks of one frame.
                        for (int pos = start; pos < end; pos++) {
                            byte[] data = bufferWrapper.data;
                            data[pos] = (byte) (mask[maskOffset + pos - bufferWrapper.length & 3] ^ data[pos]);
                        }
                        bufferWrapper.length += chunk;
                        // Carries the key position into the next chunk, e.g. after a 5-byte chunk
                        // from offset 0 the next byte uses key index 1; each frame restarts at 0
                        // because maskOffset is declared per frame.
                        maskOffset = maskOffset + chunk & 3;
                    }

                    if (!header.fin) {
                        continue;
                    }

                    byte[] payload = bufferWrapper.data;
                    if (payload.length != bufferWrapper.length) {
                        // The buffer can be larger than its filled length, so the payload is
                        // trimmed to exactly the assembled bytes before hand-off.
                        payload = Arrays.copyOf(payload, bufferWrapper.length);
                    }

                    bufferWrapper.release();
                    this.onMessage(messageOpcode, payload);
                    messageOpcode = -1;
                    continue;
                }

                // Message exceeds its limit: drop the rest of it.
                if (!skipping) {
                    bufferWrapper.release();
                    skipping = true;
                }
                // Oversized messages keep consuming their fragments until FIN, then a single drop
                // event is posted.
                if (!this.skipBytes(header.length)) {
                    throw new IOException("eof");
                }
                if (!header.fin) {
                    continue;
                }
                if (messageOpcode == 2) {
                    this.engine.post(new SocketEvent(this.engine, this, (byte) 2));
                } else {
                    this.engine.post(new SocketEvent(this.engine, this, (byte) 4));
                }
                messageOpcode = -1;
            }
        } finally {
            bufferWrapper.release();
        }
    }

    /**
     * Discards exactly target bytes in reads of up to 8 KiB; returns false if the stream ends
     * first, and true at once for a target of zero.
     */
    public final boolean skipBytes(final long target) throws IOException {
        final byte[] scratch = new byte[8192];
        long remaining = target;

        while (remaining > 0L) {
            final int want = (int) Math.min(scratch.length, remaining);
            final int n = input.read(scratch, 0, want);
            if (n < 0) {
                return false;
            }
            remaining -= n;
        }
        return true;
    }

    /**
     * Parses one frame header, returning null on EOF at any point in it so readLoop can report an
     * abnormal close.
     */
    public final FrameHeader readFrameHeader() throws IOException, FrameFormatException {
        InputStream is = this.input;
        int b1 = is.read();
        int b2 = is.read();
        if (b1 < 0 || b2 < 0) return null;

        boolean fin = (b1 & 0x80) != 0;
        // Any of the three reserved bits set is rejected, since no extension is negotiated here.
        if ((b1 & 0x70) != 0) throw new FrameFormatException();

        int opcode = b1 & 0x0F;
        if (!CodeUtils.setOf(new Integer[]{0, 1, 2, 8, 9, 10}).contains(opcode)) throw new FrameFormatException();

        // Client frames must be masked.
        if ((b2 & 0x80) == 0) throw new FrameFormatException();

        int lenCode = b2 & 0x7F;
        long length;

        // Payload length uses the 7-bit form up to 125, a 16-bit form for code 126 and a 64-bit
        // form for code 127.
        if (lenCode <= 125) {
            length = (long) lenCode;
        } else if (lenCode == 126) {
            int a = is.read();
            int b = is.read();
            if (a < 0 || b < 0) return null;
            // For example bytes 0x01 and 0x00 give 256; values under 126 must have used the short
            // form, so they are rejected.
            length = ((a << 8) | b) & 0xFFFF;
            if (length < 126) throw new FrameFormatException();
        } else {
            long rawLength = 0L;
            for (int i = 0; i < 8; i++) {
                int b = is.read();
                if (b < 0) return null;
                rawLength = (rawLength << 8) | b;
            }
            length = rawLength;
            // A set top bit makes the 64-bit length negative and is refused, as is any length that
            // fits in 16 bits and so was not encoded minimally.
            if (length < 0L) throw new FrameFormatException();
            if (length < 65536L) throw new FrameFormatException();
        }

        if (opcode >= 8) {
            // Control frames must be unfragmented and carry at most 125 bytes, which also bounds
            // the array allocated in processControlFrame.
            if (!fin || length > 125L) throw new FrameFormatException();
        }

        byte[] maskKey = new byte[4];
        int maskRead = 0;
        while (maskRead < 4) {
            int n = is.read(maskKey, maskRead, 4 - maskRead);
            if (n < 0) return null;
            maskRead += n;
        }

        return new FrameHeader(fin, opcode, length, maskKey);
    }

    /**
     * Handles ping, pong and close frames: pings are answered with a pong carrying the same
     * payload unless closing has begun, pongs are ignored, and a close frame always ends reading
     * by throwing ConnectionClosedException.
     */
    public final void processControlFrame(FrameHeader frame) throws IOException, ConnectionClosedException {
        final int payloadLength = (int) frame.length;
        final byte[] payload = new byte[payloadLength];
        int total = 0;

        while (total < payloadLength) {
            final int read = this.input.read(payload, total, payloadLength - total);
            if (read < 0) {
                throw new IOException("eof");
            }
            total += read;
        }

        for (int i = 0; i < payloadLength; i++) {
            // Control payloads are unmasked in place with the key index i & 3.
            payload[i] = (byte) (payload[i] ^ frame.mask[i & 3]);
        }

        int opcode = frame.opcode;
        final AtomicBoolean closeStarted = this.closeStarted;
        if (opcode != 8) {
            if (opcode == 9 && !closeStarted.get()) {
                byte[] pongFrame = WebSocketUtil.buildFrame(10, payload);
                try {
                    writeFrame(pongFrame);
                } catch (IOException e) {
                    closeSocket();
                }
            }
            return;
        }

        Pair parsed;
        // An empty close payload maps to 1005 (no status) and a one-byte payload to 1002 (protocol
        // error).
        if (payloadLength == 0) {
            parsed = new Pair(1005, "");
        } else if (payloadLength == 1) {
            parsed = new Pair(1002, "");
        } else {
            // Big-endian status code, e.g. bytes 0x03 0xE8 give 1000; accepted ranges are 1000 to
            // 1003, 1007 to 1011 and 3000 to 4999.
            int code = ((payload[0] & 255) << 8) | (payload[1] & 255);
            boolean validCode = (code >= 1000 && code < 1004)
                || (code >= 1007 && code < 1012)
                || (code >= 3000 && code < 5000);
            if (!validCode) {
                parsed = new Pair(1002, "");
            } else {
                try {
                    // A reason that is not valid UTF-8 turns the close into code 1007.
                    String reason = CodeUtils.decodeUtf8(payload, 2, payloadLength - 2);
                    parsed = new Pair(code, reason);
                } catch (JsonParseException e) {
                    parsed = new Pair(1007, "");
                }
            }
        }

        final int code = ((Number) parsed.first).intValue();
        String reason = (String) parsed.second;
        // Protocol and encoding errors are answered with their own close code; any other code is
        // echoed once, without the reason text.
        if (code == 1002) {
            sendClose(1002);
        } else if (code == 1007) {
            sendClose(1007);
        } else if (closeStarted.compareAndSet(false, true)) {
            // Echo the close; a close without status gets an empty payload.
            byte[] closeFrame = WebSocketUtil.buildFrame(8, code == 1005 ? EMPTY : WebSocketUtil.buildCloseFrame(code, ""));
            try {
                writeFrame(closeFrame);
            } catch (IOException ioEx) {
                closeSocket();
            }
        }

        // Releases anyone waiting in awaitCloseAndDisconnect before reporting the close; byRemote
        // is false only for the two error codes chosen here.
        this.shutdownLatch.countDown();
        finishClose(code, reason, code != 1002 && code != 1007);

        throw new ConnectionClosedException();
    }

    public final void serve() {
        ExecutorService workers = this.executor;
        final AtomicBoolean closeStarted = this.closeStarted;
        long nowMs = ((Number) this.engine.clock.call()).longValue();
        // The engine is told of the connection before any frame is read.
        this.engine.post(new RegisterAction(this.engine, this, nowMs));

        try {
            try {
                readLoop();
            } catch (FrameFormatException ffEx) {
                // Each failure type is mapped to a close code: malformed frames 1002, invalid text
                // 1007, I/O errors 1006 and anything else 1011; ConnectionClosedException needs
                // nothing because processControlFrame already reported the close.
                sendClose(1002);
                finishClose(1002, "", false);
            } catch (ProtocolViolationException pvEx) {
                sendClose(1007);
                finishClose(1007, "", false);
            } catch (ConnectionClosedException ccEx) {
            } catch (IOException ioEx) {
                finishClose(1006, "", !closeStarted.get());
            } catch (Throwable t) {
                try {
                    sendClose(1011);
                } catch (Throwable ignored) {
                }
                finishClose(1011, "", false);
            }
        } finally {
            // Runs on every exit: marks closing, stops the executor, closes the socket and reports
            // 1006, which is ignored if finishClose already ran.
            closeStarted.set(true);
            workers.shutdown();
            closeSocket();
            finishClose(1006, "", !closeStarted.get());
        }
    }

    /**
     * Fails the connection once: marks it failed, schedules a CloseAction, and writes the close on
     * its own daemon thread rather than the executor, so the daemon thread does not keep the JVM
     * alive.
     */
    public final void failAsync(String code, String reason) {
        if (this.closeStarted.getAndSet(true)) {
            return;
        }
        this.failed.set(true);
        TaskScheduler.scheduleClose(new TaskScheduler.CloseAction(this, (byte) 2));
        Thread th = new Thread(new CloseFrameTask(this, code, reason), "direct-fail-" + this.connectionId);
        th.setDaemon(true);
        th.start();
    }

    /**
     * Text messages must first be valid UTF-8, or ProtocolViolationException reaches serve() and
     * closes with 1007; a text message is then classified and always posted to the engine, while a
     * binary message is parsed as a tile frame.
     */
    public final void onMessage(int opcode, byte[] data) throws ProtocolViolationException {
        if (opcode == 1) {
            try {
                CodeUtils.decodeUtf8(data, 0, data.length);
            } catch (JsonParseException e) {
                throw new ProtocolViolationException();
            }

            DirectEngine engine = this.engine;
            SchemaValidator validator = engine.lfCmds.validator;
            WebSocketUtil decoded;

            check:
            {
                // Text accepted by the 1 MiB frame limit is still refused here above 64 KiB.
                if (data.length > 65536) {
                    decoded = new BadMessage("frame too large", null);
                    break check;
                }

                String raw;
                try {
                    // Reject a UTF-8 byte order mark.
                    if (data.length >= 3
                        && data[0] == -17
                        && data[1] == -69
                        && data[2] == -65) {
                        decoded = new BadMessage("bom", null);
                        break check;
                    }
                    raw = CodeUtils.decodeUtf8(data, 0, data.length);
                } catch (JsonParseException e) {
                    decoded = new BadMessage("utf-8", null);
                    break check;
                }

                JsonObject obj;
                try {
                    JsonParser parser = new JsonParser(raw);
                    JsonValue root = parser.parseValue(0);
                    parser.skipWhitespace();
                    // Only whitespace may follow the JSON value; anything else counts as a JSON
                    // error.
                    if (!parser.atEnd()) {
                        throw new JsonParseException("trailing content at " + parser.pos);
                    }
                    obj = root instanceof JsonObject ? (JsonObject) root : null;
                    if (obj == null) {
                        decoded = new BadMessage("not an object", null);
                        break check;
                    }
                } catch (JsonParseException e) {
                    decoded = new BadMessage("json", null);
                    break check;
                }

                // The "t" field selects the schema; an id is extracted where possible so the reply
                // can refer to the request.
                String type = CodeUtils.getString(obj, "t");
                if (type == null) {
                    Long lid = DirectEngine.parseId(obj);
                    decoded = new BadMessage("missing t", lid);
                    break check;
                }

                if (!MessageTypes.messageNames.contains(type)) {
                    Long lid = DirectEngine.parseId(obj);
                    decoded = new RefByHandle(lid);
                    break check;
                }

                String schemaPath = MapUtils.getOrThrow(MessageTypes.messagePaths, type);
                // Known types are validated against their own schema; only a hello gets the
                // fallback check against the looser hello schema.
                if (!validator.isValid(obj, schemaPath)) {
                    // Accept a hello that at least matches the minimal hello schema.
                    if (type.equals("hello") && validator.isValid(obj, "messages/__hello_any_proto.json")) {
                        decoded = new RelaxedProto(obj);
                        break check;
                    }
                    Long lid = DirectEngine.parseId(obj);
                    decoded = new BadMessage("schema", lid);
                    break check;
                }

                decoded = new ValidState(obj, type);
            }

            engine.post(new MessageHandler(engine, this, decoded, (byte) 0));
            return;
        }

        DirectEngine engine = this.engine;
        // Binary data for an unknown session is dropped silently; a stopped session gets an event
        // instead.
        Session session = engine.clients.get(this.connectionId);
        if (session == null) {
            return;
        }
        if (!session.running) {
            engine.post(new SocketEvent(engine, this, (byte) 3));
            return;
        }
        MessageSchema binarySchema = engine.lfFrames;
        int length = data.length;

        CodeUtils frameCodec;
        validate:
        {
            if (length > 16777216) {
                frameCodec = new Rejected("too_big", null);
                break validate;
            }

            // The frame must start with the 4 magic bytes followed by the 2-byte header length.
            if (length < 6 || data.length < 8 || !Arrays.equals(Arrays.copyOfRange(data, 0, 4), MessageSchema.HEADER_BYTES)) {
                frameCodec = new Rejected("bad_magic", null);
                break validate;
            }

            // Little-endian JSON header length; the header is padded to 4 bytes.
            int headerLen = (data[4] & 255) | ((data[5] & 255) << 8);
            // Rounds the header length up to a multiple of 4, e.g. 10 becomes 12, so the payload
            // then starts at 6 + 12 = 18.
            int paddedLen = (headerLen + 3) / 4 * 4;
            int payloadStart = 6 + paddedLen;

            // Header length must be 2 to 4096 bytes and the padded header must fit inside the
            // frame.
            if (headerLen < 2 || headerLen > 4096 || payloadStart > length) {
                frameCodec = new Rejected("bad_header", null);
                break validate;
            }

            JsonObject header;
            try {
                String headerText = CodeUtils.decodeUtf8(data, 6, headerLen);
                JsonParser parser = new JsonParser(headerText);
                JsonValue root = parser.parseValue(0);
                parser.skipWhitespace();
                if (!parser.atEnd()) {
                    throw new JsonParseException("trailing content at " + parser.pos);
                }
                header = root instanceof JsonObject ? (JsonObject) root : null;
                if (header == null) {
                    frameCodec = new Rejected("bad_header", null);
                    break validate;
                }
            } catch (JsonParseException e) {
                frameCodec = new Rejected("bad_header", null);
                break validate;
            }

            if (CodeUtils.getString(header, "t") == null) {
                frameCodec = new Rejected("bad_header", null);
                break validate;
            }

            // Every tile field must be present; if any is missing tile stays null and the frame is
            // rejected below as bad_header.
            TileRequest tile = null;
            parse:
            {
                String tileType = CodeUtils.getString(header, "t");
                if (tileType == null) break parse;
                Integer id = MessageSchema.getInt(header, "id");
                if (id == null) break parse;
                String profile = CodeUtils.getString(header, "profile");
                if (profile == null) break parse;
                Integer x = MessageSchema.getInt(header, "x");
                if (x == null) break parse;
                Integer y = MessageSchema.getInt(header, "y");
                if (y == null) break parse;
                Integer width = MessageSchema.getInt(header, "w");
                if (width == null) break parse;
                Integer height = MessageSchema.getInt(header, "h");
                if (height == null) break parse;
                String format = CodeUtils.getString(header, "fmt");
                if (format == null) break parse;
                Integer payloadLen = MessageSchema.getInt(header, "len");
                if (payloadLen == null) break parse;
                Long crc32 = CodeUtils.getLong(header, "crc32");
                if (crc32 == null) break parse;
                tile = new TileRequest(tileType, id, profile, x, y, width, height, format, payloadLen, crc32);
            }

            // Previews over 480 in either dimension are rejected as too_big before schema
            // validation, with the tile attached to the rejection.
            if (tile != null && tile.type.equals("preview") && (tile.width > 480 || tile.height > 480)) {
                frameCodec = new Rejected("too_big", tile);
                break validate;
            }

            if (tile == null || !binarySchema.validator.isValid(header, "binary_frame_header.json")) {
                frameCodec = new Rejected("bad_header", null);
                break validate;
            }

            if (tile.width > 1024 || tile.height > 1024) {
                frameCodec = new Rejected("too_big", tile);
                break validate;
            }

            // The declared len must end exactly at the frame end; e.g. payloadStart 18 and len
            // 1000 require a 1018-byte frame.
            int payloadEnd = payloadStart + tile.length;
            if (payloadEnd != length) {
                frameCodec = new Rejected("bad_header", tile);
                break validate;
            }

            CRC32 crc = new CRC32();
            crc.update(data, payloadStart, tile.length);
            // The CRC-32 of the payload bytes must equal the header's crc32 value.
            if (crc.getValue() != tile.crc32) {
                frameCodec = new Rejected("bad_crc", tile);
                break validate;
            }

            final byte[] tilePayload = Arrays.copyOfRange(data, payloadStart, payloadEnd);
            frameCodec = new ValidFrame(tile, tilePayload);
        }

        if (frameCodec instanceof Rejected) {
            Rejected rejected = (Rejected) frameCodec;
            engine.post(new MessageHandler(engine, this, rejected, (byte) 1));
            return;
        }

        if (!(frameCodec instanceof ValidFrame)) {
            throw new ContextException((byte) 1);
        }

        ValidFrame valid = (ValidFrame) frameCodec;
        long connId = this.connectionId;
        TileRequest tile = valid.tile;
        byte[] tilePayload = valid.payload;
        // Each accepted tile gets a sequence number from the engine counter, also used in the
        // queue-full notice.
        long jobSeq = engine.counter.incrementAndGet();
        // Account for the encoded payload plus the decoded 4-byte-per-pixel image.
        long cost = (long) tile.width * 4L * (long) tile.height + tilePayload.length;
        // Cost is reserved before submission; if the total pending across all connections would
        // pass 32 MiB, or the pool refuses the job, the reservation is undone and a queue-full
        // action is posted.
        if (engine.pendingBytes.addAndGet(cost) <= 33554432L) {
            TileDecodeTask job = new TileDecodeTask(engine, tile, tilePayload, connId, jobSeq, cost);
            try {
                engine.decodePool.execute(job);
                return;
            } catch (RejectedExecutionException e) {
                // Fall through to release the reserved budget.
            } catch (Throwable t) {
                // Other submission failures are only logged in debug mode and then handled like a
                // rejection.
                if (TypedHandler.enabled && TypedHandler.sink != null) {
                    try {
                        TypedHandler.appendLog("DirectEngine", "decoder pool rejected a job", t);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        engine.pendingBytes.addAndGet(-cost);
        engine.post(new QueueFullAction(engine, connId, jobSeq, tile));
    }

    public final void writeFrame(byte[] frame) throws IOException {
        synchronized (this.writeLock) {
            // A scheduled CloseAction is pushed before the write and cancelled, without
            // interrupting, once the write and flush return or throw; a null result means there is
            // nothing to cancel.
            Future<?> deadline = TaskScheduler.scheduleClose(new TaskScheduler.CloseAction(this, (byte) 1));
            try {
                this.output.write(frame);
                this.output.flush();
            } finally {
                if (deadline != null) {
                    deadline.cancel(false);
                }
            }
        }
    }

    /**
     * Write failures are not thrown here: the connection is marked as closing, so no close frame
     * is attempted later, and the socket is closed.
     */
    public final void writeFrameSafely(byte[] frame) {
        try {
            writeFrame(frame);
        } catch (IOException e) {
            this.closeStarted.set(true);
            closeSocket();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
