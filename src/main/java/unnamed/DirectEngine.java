/*
 * Runs the server side of a direct-mode tile protocol: it admits WebSocket client sessions through
 * a hello handshake, decodes incoming tile payloads into premultiplied bitmaps, caches them per
 * scene profile and tells the active client what was accepted, rejected or evicted. A successful
 * hello makes that session the single active client, resets the scene and calibration state, and
 * answers with a welcome message describing the display, tile limits and features. Decoded frames
 * are released by drainPending in ascending key order into onTileDecoded, which updates
 * sceneCache, queues eviction notices in pendingEvictions and then calls requestTiles to hand a
 * FrameState to the ui executor. tick is meant to be called repeatedly; it closes idle or
 * unhandshaken sessions, flushes the queued eviction notices as batched messages and prunes the
 * rate limiter. Work submitted through post runs on the single-thread scheduler.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

/** Owns the direct-mode protocol state: client sessions, the current scene and the tile caches. */
public final class DirectEngine {
    public static final ScaleRange DEFAULT = new ScaleRange();
    /**
     * Feature names sent, in this order, as the "features" array of the welcome message.
     */
    public static final List LAYERS = CollectionUtils.listOf(new String[] {"tiles", "preview", "overlay", "remotePan", "calibSave"});

    public final ServerAddresses env;
    public final AssetLoader store;
    public final PrefsStore settings;
    public final MessageListener events;
    public final Executor ui;
    public final TypedHandler listener;

    /**
     * Read by tick; its values are compared against the fixed intervals 200, 1000, 5000 and 20000
     * used there.
     */
    public final Task clock = ClockFunction.DEFAULT;
    public final MessageSchema lfCmds;
    public final MessageSchema lfFrames;
    /**
     * Holds the hello rate-limiting state: cache maps a client endpoint to its SampleRecord,
     * patterns is an ArrayDeque of global failure times, and entries is its own Task clock.
     */
    public final SchemaValidator rateLimiter = new SchemaValidator();

    public String mode = "direct";
    public HttpServer server;
    /**
     * Reported by sendState and passed to env.getServerUrls only while started is true.
     */
    public int port = 8899;
    public boolean started;
    /**
     * Set once the 100 ms tick has been scheduled, so a second start does not schedule another.
     */
    public boolean pollingStarted;
    /**
     * Maps a long session key to its Session; onTileDecoded looks sessions up by the key carried
     * with each decoded frame, and tick walks all values.
     */
    public final ConcurrentHashMap<Long, Session> clients = new ConcurrentHashMap<Long, Session>();
    /**
     * The one session that finished hello; a later successful hello from another session replaces
     * it and closes the old one with code 4100.
     */
    public Session activeClient;
    /**
     * Null right after every hello; while null, onTileDecoded nacks tiles with not_in_scene and
     * requestTiles only schedules a tick task.
     */
    public SceneState scene;
    /**
     * Ids of the last scene request; tilesReq falls back to them while scene is null.
     */
    public String sceneId;
    public String profileId;
    public OverlayState overlay;
    public boolean blanked;
    /**
     * Last times tick pruned the rate limiter and flushed eviction notices; starting at 0 lets the
     * first tick do both.
     */
    public long lastPruneTime;
    public long lastEvictCheck;

    // Tile caches per scene profile, oldest first; decoded frames are applied in key order.
    public final PrefsStore sceneCache = new PrefsStore((byte) 4);
    /**
     * Profile name to ProfileEvictions: items collects evicted tile keys; allEvicted marks that the whole
     * profile was dropped; tick sends and clears these.
     */
    public final LinkedHashMap pendingEvictions = new LinkedHashMap();
    /**
     * Latest decoded preview tile; requestTiles passes it to the frame only while some visible
     * tile is not cached.
     */
    public DecodedTile previewFrame;
    public final SecureRandom random = new SecureRandom();
    /**
     * When pairingRequired is true, the hello "code" must equal this exactly.
     */
    public String pairingCode = "";
    public boolean pairingRequired = true;
    public final AtomicLong counter = new AtomicLong(0L);
    /**
     * Frame key to PendingFrame; drainPending releases entries strictly in ascending key order
     * starting at nextFrameKey, and maxPending caps how many out-of-order frames may wait.
     */
    public final HashMap pendingFrames = new HashMap();
    public final int maxPending = 18;
    /**
     * Reduced by each frame's byte count in onTileDecoded.
     */
    public final AtomicLong pendingBytes = new AtomicLong(0L);
    public long nextFrameKey = 1L;
    /**
     * One thread that drops work rejected by the executor; post submits to it.
     */
    public final ScheduledThreadPoolExecutor scheduler;
    /**
     * Two fixed threads with a queue of 16; with the default rejection policy a full queue makes
     * execute throw RejectedExecutionException.
     */
    public final ThreadPoolExecutor decodePool;

    public boolean closed;
    public String label;
    public String tag;

    public DirectEngine(ServerAddresses env, TypedHandler log, AssetLoader store, PrefsStore settings,
            LinkedHashMap assets, MessageListener events, Executor ui, TypedHandler listener) {
        this.env = env;
        this.store = store;
        this.settings = settings;
        this.events = events;
        this.ui = ui;
        this.listener = listener;
        this.lfCmds = new MessageSchema(assets, (byte) 1);
        this.lfFrames = new MessageSchema(assets, (byte) 0);
        this.scheduler = new ScheduledThreadPoolExecutor(1,
                new DaemonThreadFactory((byte) 0), new ThreadPoolExecutor.DiscardPolicy());
        this.decodePool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(16), new DaemonThreadFactory((byte) 1));
        this.overlay = new OverlayState(new CalibOverlay(false, 10.0, new OverlayStyle(31)),
                new GridOverlay(false, 10.0, new OverlayStyle(12)),
                0.0);
    }

    // === intake ===

    public final DecodedTile decodeTile(TileRequest request, byte[] data) {
        int width = request.width;
        int height = request.height;
        // Computed in long so large dimensions cannot wrap: 40000 x 40000 gives 6,400,000,000
        // bytes here, while an int product would overflow.
        long expected = width * 4L * height;
        String format = request.format;
        PrefsStore pixels;
        if (format.equals("rgba8-deflate")) {
            byte[] inflated = null;
            long size = width * 4L * height;
            // A zero or negative size, or one too large for a Java array, leaves inflated null and
            // the tile is rejected.
            if (size > 0L && size <= 2147483646L) {
                int limit = (int) size;
                // One spare byte lets a stream holding more than one frame of data be noticed as
                // filled > limit instead of being silently cut short.
                int capacity = limit + 1;
                byte[] buffer = new byte[capacity];
                Inflater inflater = new Inflater();
                try {
                    inflater.setInput(data);
                    int filled = 0;
                    int read;
                    do {
                        try {
                            // A DataFormatException from corrupt input ends the loop with inflated
                            // still null.
                            read = inflater.inflate(buffer, filled, capacity - filled);
                        } catch (DataFormatException e) {
                            break;
                        }
                        filled += read;
                        if (inflater.finished()) {
                            // the stream must hold exactly one full RGBA frame
                            if (filled == limit && inflater.getRemaining() == 0) {
                                inflated = Arrays.copyOf(buffer, limit);
                            }
                            break;
                        }
                    } while ((read != 0 || !inflater.needsInput() && !inflater.needsDictionary())
                            && filled <= limit);
                } finally {
                    // Frees the inflater's native memory on every exit path, including the breaks.
                    inflater.end();
                }
            }
            // The byte array goes into storage and is read back below for the premultiply step.
            pixels = inflated != null ? new PrefsStore(inflated) : null;
        } else if (format.equals("png") || format.equals("jpeg")) {
            // Asks for unscaled, non-premultiplied ARGB_8888 so PNG and JPEG bytes reach the
            // shared premultiply step below in the same form as the deflate path.
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            options.inPreferredConfig = config;
            options.inScaled = false;
            options.inPremultiplied = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap != null) {
                // The image must match the declared size and be ARGB_8888; any other result is
                // recycled and the tile is rejected.
                if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                    byte[] rgba = new byte[width * height * 4];
                    // copyPixelsToBuffer fills the width * height * 4 byte array from the bitmap's
                    // pixel memory.
                    bitmap.copyPixelsToBuffer(ByteBuffer.wrap(rgba));
                    // Recycling right after the copy frees the bitmap's pixel memory before the
                    // new bitmap is created.
                    bitmap.recycle();
                    pixels = new PrefsStore(rgba);
                } else {
                    bitmap.recycle();
                    pixels = null;
                }
            } else {
                pixels = null;
            }
        } else {
            pixels = null;
        }
        if (pixels != null) {
            byte[] rgba = (byte[]) pixels.storage;
            // Every decode path must produce exactly width * 4 * height bytes;
            // copyPixelsFromBuffer below relies on that length.
            if (rgba.length == expected) {
                // premultiply the colour channels by alpha
                for (int i = 0; i + 3 < rgba.length; i += 4) {
                    int alpha = rgba[i + 3] & 0xff;
                    if (alpha != 255) {
                        // Rounds to nearest: colour 200 with alpha 128 gives (25600 + 127) / 255 =
                        // 100; alpha 0 zeroes the colour and alpha 255 is skipped because it
                        // leaves values unchanged.
                        rgba[i] = (byte) (((rgba[i] & 0xff) * alpha + 127) / 255);
                        rgba[i + 1] = (byte) (((rgba[i + 1] & 0xff) * alpha + 127) / 255);
                        rgba[i + 2] = (byte) (((rgba[i + 2] & 0xff) * alpha + 127) / 255);
                    }
                }
                // The fresh bitmap receives the already premultiplied bytes as they are.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
                return new DecodedTile(bitmap, width, height);
            }
        }
        // Null means an unknown format, corrupt data or a size mismatch; onTileDecoded turns that
        // into a decode_failed nack.
        return null;
    }

    /**
     * Releases decoded frames in key order, and when too many wait behind a missing key, gives up
     * on the gap.
     */
    public final void drainPending() {
        // Stops at the first gap: with nextFrameKey 5 and keys {5, 6, 8}, frames 5 and 6 are
        // handled, nextFrameKey becomes 7 and frame 8 waits.
        while (pendingFrames.containsKey(nextFrameKey)) {
            PendingFrame frame = (PendingFrame) pendingFrames.remove(Long.valueOf(nextFrameKey++));
            // Only frames with a positive byte count reach onTileDecoded, which also releases
            // those bytes from pendingBytes.
            if (frame.bytes > 0L) onTileDecoded(frame.key, frame.request, frame.decoded, frame.bytes);
        }
        // Up to 18 frames may wait for a missing key.
        if (pendingFrames.size() <= maxPending) return;
        // On overflow every waiting frame is reported in ascending key order as a decode failure,
        // even if it decoded, so each client still gets a nack.
        TreeMap<Long, PendingFrame> abandoned = new TreeMap<>(pendingFrames);
        for (PendingFrame frame : abandoned.values()) {
            if (frame.bytes > 0L) onTileDecoded(frame.key, frame.request, null, frame.bytes);
        }
        Long lastKey = null;
        Iterator<Long> keys = abandoned.keySet().iterator();
        while (keys.hasNext()) {
            lastKey = keys.next();
        }
        // Continues after the highest abandoned key: if it was 30, the next frame expected is 31.
        nextFrameKey = (lastKey != null ? lastKey.longValue() : nextFrameKey - 1L) + 1L;
        pendingFrames.clear();
    }

    /**
     * Accounts for one finished decode, then either nacks the tile or stores it and acknowledges
     * it, and finally refreshes the visible frame.
     */
    public final void onTileDecoded(long sessionKey, TileRequest request, DecodedTile decoded, long bytes) {
        // Released before any early return so the byte count stays balanced even when the session
        // has gone.
        pendingBytes.addAndGet(-bytes);
        Session u = clients.get(sessionKey);
        // A result for a disconnected session is dropped without a reply.
        if (u == null) return;
        if (decoded == null) {
            sendTileNack(u, request, "decode_failed");
            return;
        }
        Bitmap pixels = decoded.bitmap;
        SceneState sc = scene;
        if (sc == null) {
            sendTileNack(u, request, "not_in_scene");
            return;
        }
        String profile = request.profile;
        int ty = request.y, tx = request.x, id = request.id;
        // Tiles are accepted only for the profile of the current scene.
        if (!profile.equals(sc.profile)) {
            sendTileNack(u, request, "unknown_profile");
            return;
        }
        // A preview is kept as previewFrame, never cached per tile, and acknowledged with
        // previewAck.
        if (request.type.equals("preview")) {
            previewFrame = decoded;
            send(u, CodeUtils.buildMessage(new Pair("t", "previewAck"), new Pair("id", id)));
        } else {
            TileKey key = new TileKey(tx, ty);
            // The same env.getCacheBudget() value is sent as cacheBudget in the welcome message; here it
            // caps the number of tiles kept per profile.
            int budget = env.getCacheBudget();
            ArrayList evictions = new ArrayList();
            PrefsStore scenes = sceneCache;
            ArrayList lru = (ArrayList) scenes.storage;
            // Null when the profile has no cache entry yet.
            LruCache profileCache = scenes.touch(profile);
            if (profileCache == null) {
                // At most two profile caches: adding a third drops the one at index 0 and queues a
                // whole-profile removal notice for it.
                if (lru.size() >= 2) {
                    LruCache head = (LruCache) lru.remove(0);
                    evictions.add(new TileRemoval(head.name));
                }
                profileCache = new LruCache(profile);
                lru.add(profileCache);
            }
            LinkedHashMap cache = profileCache.entries;
            // Re-putting an existing key replaces the pixels; the map is access-ordered, so the
            // resent tile, like every tile read for a redraw, becomes the newest.
            cache.put(key, pixels);
            // With a budget of 100 and 102 entries, over is 2 and the two oldest entries are
            // removed.
            int over = cache.size() - budget;
            if (over > 0) {
                ArrayList victims = new ArrayList(over);
                Iterator it = cache.entrySet().iterator();
                int taken = 0;
                while (it.hasNext() && taken < over) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Entries matching the key just stored are skipped, so the tile being
                    // acknowledged is never evicted.
                    if (CodeUtils.areEqual(entry.getKey(), key)) continue;
                    victims.add(entry.getKey());
                    it.remove();
                    taken++;
                }
                if (!victims.isEmpty()) evictions.add(new Tiles(profile, victims));
            }
            // Changes become per-profile queues instead of messages, so tick can send one batched
            // tilesEvicted message per profile.
            for (Object change : evictions) {
                if (change instanceof Tiles) {
                    Tiles e = (Tiles) change;
                    String p = e.profile;
                    Object q = pendingEvictions.get(p);
                    if (q == null) { q = new ProfileEvictions(); pendingEvictions.put(p, q); }
                    ((ProfileEvictions) q).items.addAll(e.tiles);
                } else if (change instanceof TileRemoval) {
                    TileRemoval r = (TileRemoval) change;
                    String p = r.profile;
                    Object q = pendingEvictions.get(p);
                    if (q == null) { q = new ProfileEvictions(); pendingEvictions.put(p, q); }
                    ((ProfileEvictions) q).allEvicted = true;
                } else {
                    // Only Tiles and TileRemoval are produced above.
                    throw new ContextException((byte) 1);
                }
            }
            // The ack goes out after the cache update, so the tile is already stored when the
            // client sees it.
            send(u, CodeUtils.buildMessage(new Pair("t", "tileAck"), new Pair("id", id),
                    new Pair("profile", profile), new Pair("x", tx), new Pair("y", ty)));
        }
        // Runs after every accepted tile, previews included, so the UI picks up the new pixels.
        requestTiles();
    }

    // === session ===

    public final void handleHello(Session u, JsonObject m) {
        // Built from the peer endpoint for the log only.
        String greeting = "hello from ".concat(u.source.endpoint);
        if (TypedHandler.enabled && TypedHandler.sink != null) {
            try {
                TypedHandler.appendLog("DirectEngine", greeting, null);
            } catch (Throwable ignored) {
                // logging never interrupts the handshake
            }
        }
        // Null for a missing or out-of-range id; every reply in this method then carries that
        // null.
        Long id = parseId(m);
        // A second hello on a handshaken session is answered with an error, but the session stays
        // open.
        if (u.running) {
            sendError(u, id, "bad_request", "hello after handshake");
            return;
        }
        Long proto = CodeUtils.getLong(m, "proto");
        // Only protocol 1 is accepted; anything else is rejected and closed with 4010.
        if (proto == null || proto.longValue() != 1L) {
            sendReject(u, id, "proto_unsupported", 0L);
            closeClient(u, 4010);
            return;
        }
        SchemaValidator rl = rateLimiter;
        String ip = u.source.endpoint;
        Allowed allowed = Allowed.INSTANCE;
        HashMap records = (HashMap) rl.cache;
        long now = ((Number) ((Task) rl.entries).call()).longValue();
        rl.pruneTimes(now);
        ArrayDeque globalTimes = (ArrayDeque) rl.patterns;
        CodeUtils decision;
        // Global lockout: while 50 failure times remain after pruning, every hello is refused
        // until the oldest is 60000 old; an oldest time of now - 59000 gives a retry of 1000,
        // never less than 1.
        if (globalTimes.size() >= 50 && !globalTimes.isEmpty()) {
            long left = ((Number) globalTimes.first()).longValue() + 60000L - now;
            decision = new Banned(left < 1L ? 1L : left);
        } else {
            SampleRecord record = (SampleRecord) records.get(ip);
            if (record != null) {
                // startTime holds the endpoint's ban deadline; an expired ban removes the record
                // and with it the failure count, while a record without a ban (0) is kept.
                long bannedUntil = record.startTime;
                if (bannedUntil > now) {
                    decision = new Banned(bannedUntil - now);
                } else {
                    if (bannedUntil > 0L) records.remove(ip);
                    decision = allowed;
                }
            } else {
                decision = allowed;
            }
        }
        if (decision instanceof Banned) {
            sendReject(u, id, "rate_limited", ((Banned) decision).retryAfterMs);
            closeClient(u, 4003);
            return;
        }
        // Only the shared Allowed instance may get past this point.
        if (!decision.equals(allowed)) {
            throw new ContextException((byte) 1);
        }
        String code = CodeUtils.getString(m, "code");
        // A missing code counts as empty.
        if (code == null) code = "";
        // With pairing off the code is not checked at all.
        if (pairingRequired) {
            if (code.length() == 0) {
                sendReject(u, id, "pairing_required", 0L);
                closeClient(u, 4004);
                return;
            }
            if (!code.equals(pairingCode)) {
                long failedAt = ((Number) ((Task) rl.entries).call()).longValue();
                rl.pruneTimes(failedAt);
                ((ArrayDeque) rl.patterns).addLast(failedAt);
                // Once 1024 endpoint records exist, evictExpired runs before a new one is added.
                if (records.size() >= 1024) {
                    rl.evictExpired(failedAt);
                }
                Object failures = records.get(ip);
                if (failures == null) {
                    SampleRecord fresh = new SampleRecord();
                    fresh.sampleCount = 0;
                    fresh.startTime = 0L;
                    fresh.endTime = failedAt;
                    failures = fresh;
                    records.put(ip, failures);
                }
                SampleRecord record = (SampleRecord) failures;
                // The fifth wrong code from one endpoint sets a ban until now + 60000; the count
                // keeps growing until the record is removed.
                int attempts = ++record.sampleCount;
                record.endTime = failedAt;
                if (attempts >= 5) record.startTime = failedAt + 60000L;
                sendReject(u, id, "bad_code", 0L);
                closeClient(u, 4001);
                return;
            }
        }
        ((HashMap) rateLimiter.cache).remove(u.source.endpoint);
        Session old = activeClient;
        activeClient = u;
        u.running = true;
        JsonObject client = CodeUtils.getObject(m, "client");
        String clientName;
        String rawName;
        if (client != null && (rawName = CodeUtils.getString(client, "name")) != null) {
            // A missing client object or name leaves the label null; longer names are cut to 64
            // characters.
            clientName = StringsKt.takeFirstChars(64, rawName);
        } else {
            clientName = null;
        }
        u.label = clientName;
        // The old active client is told taken_over and then closed with 4100.
        if (old != null && old != u) {
            send(old, CodeUtils.typeMessage("taken_over"));
            closeClient(old, 4100);
        }
        // Every new active client starts with no scene, no preview and no pending scene change.
        scene = null;
        sceneId = null;
        profileId = null;
        blanked = false;
        previewFrame = null;
        OverlayState previous = overlay;
        Pair calibDefaults = settings.loadCalibration();
        // Calibration comes from stored settings when present, otherwise from the first defaultCalibration
        // value divided by 100.
        overlay = OverlayState.copy(previous, null, null,
                calibDefaults != null ? ((Number) calibDefaults.first).doubleValue()
                : ((Number) CodeUtils.defaultCalibration((Context) env.context).first).doubleValue() / 100.0, 3);
        Pair screenSize = env.getScreenSize();
        int w = ((Number) screenSize.first).intValue();
        int h = ((Number) screenSize.second).intValue();
        Pair prefCal = settings.loadCalibration();
        double box = prefCal != null ? ((Number) prefCal.second).doubleValue() : 10.0;
        // The session id is made from 16 SecureRandom bytes, each written as two lowercase hex
        // digits.
        byte[] sessionBytes = new byte[16];
        random.nextBytes(sessionBytes);
        StringBuilder hex = new StringBuilder();
        hex.append((CharSequence) "");
        int count = 0;
        for (byte b : sessionBytes) {
            count++;
            if (count > 1) hex.append((CharSequence) "");
            hex.append((CharSequence) String.format(Locale.ROOT, "%02x", new Object[] {Byte.valueOf(b)}));
        }
        hex.append((CharSequence) "");
        String sessionId = hex.toString();
        String name = StringsKt.takeFirstChars(64, StringsKt.trimWhitespace(((DeviceName) env.deviceName).text).toString());
        // A name that is empty after trimming and cutting falls back to "Android"; the model gets
        // the same fallback.
        String serverName = name.length() == 0 ? "Android" : name;
        int release = Build.VERSION.SDK_INT;
        String rawModel = Build.MODEL;
        String model = StringsKt.takeFirstChars(64, StringsKt.trimWhitespace(rawModel == null ? "Android" : rawModel).toString());
        String modelName = model.length() != 0 ? model : "Android";
        Iterable supported = Formats.list;
        int cacheBudget = env.getCacheBudget();
        double calibX = prefCal != null ? ((Number) prefCal.first).doubleValue()
                : ((Number) CodeUtils.defaultCalibration((Context) env.context).first).doubleValue() / 100.0;
        // True only when a calibration is stored in settings.
        boolean valid = prefCal != null;
        Iterable features = LAYERS;
        Pair typeField = new Pair("t", "welcome");
        Pair idField = new Pair("id", id);
        Pair protoField = new Pair("proto", Integer.valueOf(1));
        Pair sessionField = new Pair("session", sessionId);
        Pair nameField = new Pair("name", new JsonString(serverName));
        Pair verField = new Pair("ver", new JsonString("1.0.0"));
        Pair flavorField = new Pair("flavor", new JsonString("lite"));
        Pair apiField = new Pair("api", CodeUtils.numberOf(release));
        Pair modelField = new Pair("model", new JsonString(modelName));
        Pair serverField = new Pair("server", CodeUtils.buildObject(nameField, verField, flavorField, apiField, modelField));
        Pair widthField = new Pair("w", CodeUtils.numberOf(w));
        Pair heightField = new Pair("h", CodeUtils.numberOf(h));
        Pair displayField = new Pair("display", CodeUtils.buildObject(widthField, heightField));
        Pair sizeField = new Pair("size", CodeUtils.numberOf(512L));
        Pair maxSideField = new Pair("maxSide", CodeUtils.numberOf(1024L));
        ArrayList formatValues = new ArrayList(CollectionUtils.sizeOf(supported));
        for (Object format : supported) {
            formatValues.add(new JsonString((String) format));
        }
        Pair fmtsField = new Pair("fmts", new JsonArray(formatValues));
        Pair budgetField = new Pair("cacheBudget", CodeUtils.numberOf(cacheBudget));
        Pair tileField = new Pair("tile", CodeUtils.buildObject(sizeField, maxSideField, fmtsField, budgetField));
        Pair pxPerCmField = new Pair("pxPerCm", new NumValue(calibX, null));
        Pair boxField = new Pair("boxSizeCm", new NumValue(box, null));
        JsonBoolean validValue = valid ? JsonValue.TRUE : JsonValue.FALSE;
        Pair validField = new Pair("valid", validValue);
        Pair calibField = new Pair("calib", CodeUtils.buildObject(pxPerCmField, boxField, validField));
        Pair textMaxField = new Pair("textFrameMax", CodeUtils.numberOf(65536L));
        Pair binaryMaxField = new Pair("binaryFrameMax", CodeUtils.numberOf(16777216L));
        Pair payloadMaxField = new Pair("tilePayloadMax", CodeUtils.numberOf(8388608L));
        Pair limitsField = new Pair("limits", CodeUtils.buildObject(textMaxField, binaryMaxField, payloadMaxField));
        ArrayList featureValues = new ArrayList(CollectionUtils.sizeOf(features));
        for (Object feature : features) {
            featureValues.add(new JsonString((String) feature));
        }
        Pair featuresField = new Pair("features", new JsonArray(featureValues));
        String string = CodeUtils.buildMessage(typeField, idField, protoField, sessionField, serverField, displayField,
                tileField, calibField, limitsField, featuresField);
        // The welcome is sent first, then the frame and status refreshes reflect the new session.
        send(u, string);
        requestTiles();
        sendState();
    }

    /**
     * Closes with 4004 but, unlike closeClient, leaves running untouched.
     */
    public final void rejectBeforeWelcome(Session u, Long id) {
        sendError(u, id, "bad_request", "message not allowed before welcome");
        u.source.closeAsync(4004, "handshake violation");
    }

    public static void closeClient(Session u, int code) {
        // Cleared before the close is started, so the session no longer counts as handshaken.
        u.running = false;
        u.source.closeAsync(code, "rejected");
    }

    public final void sendError(Session u, Long id, String code, String msg) {
        Map fields = new LinkedHashMap();
        fields.put("t", new JsonString("error"));
        // The id field is written only when an id was parsed.
        if (id != null) {
            long value = id;
            fields.put("id", new NumValue(value, id));
        }
        fields.put("code", new JsonString(code));
        fields.put("msg", new JsonString(msg));
        String text = CodeUtils.serialize(new JsonObject(fields));
        send(u, text);
    }

    public static Long parseId(JsonObject obj) {
        Long id = CodeUtils.getLong(obj, "id");
        if (id != null) {
            long value = id.longValue();
            // Accepts ids from 0 to 2147483647; negative or larger values give null, as if no id
            // was sent.
            if (0L <= value && value <= 2147483647L) {
                return id;
            }
        }
        return null;
    }

    public static Long messageId(WebSocketUtil message) {
        // JSON frames get the range check of parseId; binary and plain id frames return their
        // stored id as it is; any other frame type throws.
        if (message instanceof ValidState) {
            return parseId(((ValidState) message).root);
        }
        if (message instanceof RelaxedProto) {
            return parseId(((RelaxedProto) message).root);
        }
        if (message instanceof BadMessage) {
            return ((BadMessage) message).messageId;
        }
        if (!(message instanceof RefByHandle)) {
            throw new ContextException((byte) 1);
        }
        return ((RefByHandle) message).id;
    }

    /** Applies the overrides present in {@code spec} on top of {@code base}. */
    public static OverlayStyle mergeStyle(OverlayStyle base, JsonObject spec) {
        // A null spec returns base itself.
        if (spec == null) {
            return base;
        }
        String color = CodeUtils.getString(spec, "color");
        int rgb;
        if (color != null) {
            // The first character is dropped and the rest read as hex: "#ff8800" gives 16746496;
            // non-hex text makes parseInt throw NumberFormatException to the caller.
            String hexDigits = color.substring(1);
            CodeUtils.checkRadix(16);
            rgb = Integer.parseInt(hexDigits, 16);
        } else {
            rgb = base.color;
        }
        Long line = CodeUtils.getLong(spec, "line");
        // The long is narrowed to int by the cast.
        int lineWidth = line != null ? (int) line.longValue() : base.lineWidth;
        Boolean ticks = CodeUtils.getBoolean(spec, "ticks");
        boolean showTicks = ticks != null ? ticks.booleanValue() : base.ticks;
        Boolean cross = CodeUtils.getBoolean(spec, "cross");
        boolean showCross = cross != null ? cross.booleanValue() : base.cross;
        Double opacity = CodeUtils.getDouble(spec, "opacity");
        double alpha = opacity != null ? opacity.doubleValue() : base.opacity;
        // Every key absent from spec keeps base's value.
        return new OverlayStyle(rgb, lineWidth, showTicks, showCross, alpha);
    }

    // === scene / fetch ===

    public final void sendBadScene(Session u, Long id) {
        sendError(u, id, "bad_request", "malformed scene");
    }

    /**
     * Builds a tileNack for the session, filling fields from the request when one is given.
     */
    public final void sendTileNack(Session u, TileRequest request, String reason) {
        String profile;
        if (request != null) {
            profile = request.profile;
        } else {
            SceneState sc = scene;
            // Without a request and without a scene, the fixed placeholder profile string is sent.
            profile = sc != null ? sc.profile : "0000000000000000";
        }
        Integer id = request != null ? Integer.valueOf(request.id) : null;
        // Preview nacks and request-less nacks report the tile at 0, 0.
        int x = request != null && !request.type.equals("preview") ? request.x : 0;
        int y = request != null && !request.type.equals("preview") ? request.y : 0;
        Map fields = new LinkedHashMap();
        fields.put("t", new JsonString("tileNack"));
        if (id != null) {
            long value = id.intValue();
            fields.put("id", new NumValue(value, value));
        }
        fields.put("profile", new JsonString(profile));
        long xValue = x;
        fields.put("x", new NumValue(xValue, xValue));
        long yValue = y;
        fields.put("y", new NumValue(yValue, yValue));
        fields.put("reason", new JsonString(reason));
        send(u, CodeUtils.serialize(new JsonObject(fields)));
    }

    /**
     * Collects the cached tiles covering the visible canvas and posts them, with preview and
     * calibration state, to the ui executor.
     */
    public final void requestTiles() {
        SceneState sc = scene;
        int visited = 0;
        if (sc == null) {
            // With no scene only an EngineTickTask is posted and no frame is built.
            ui.execute(new EngineTickTask(this, (byte) 0));
            return;
        }
        // The view offset is rounded to whole pixels before tile indices are taken.
        int offsetX = (int) Math.round(sc.viewX);
        int offsetY = (int) Math.round(sc.viewY);
        ArrayList present = new ArrayList();
        int canvasW = sc.canvasW, canvasH = sc.canvasH, tileSize = sc.tile;
        List grid = Collections.EMPTY_LIST;
        if (canvasW > 0 && canvasH > 0 && tileSize > 0) {
            // The visible range runs from canvas pixel 0 to pixel size - 1, shifted by the offset,
            // converted to tile indices on each axis.
            int colFrom = WebSocketUtil.floorDiv(-offsetX, tileSize);
            int colTo = WebSocketUtil.floorDiv(canvasW - 1 - offsetX, tileSize);
            int rowFrom = WebSocketUtil.floorDiv(-offsetY, tileSize);
            int rowTo = WebSocketUtil.floorDiv(canvasH - 1 - offsetY, tileSize);
            // The product is taken in long so it cannot wrap; views needing more than 8192 tiles
            // keep an empty grid and show no cached tiles.
            if ((rowTo - rowFrom + 1L) * (colTo - colFrom + 1L) <= 8192L) {
                ArrayList keys = new ArrayList();
                grid = keys;
                if (rowFrom <= rowTo) {
                    // The loops stop on equality, so an upper bound of Integer.MAX_VALUE cannot
                    // wrap the counter.
                    for (int row = rowFrom;; row++) {
                        if (colFrom <= colTo) {
                            for (int col = colFrom;; col++) {
                                keys.add(new TileKey(col, row));
                                if (col == colTo) break;
                            }
                        }
                        if (row == rowTo) break;
                    }
                }
            }
        }
        for (Object item : grid) {
            TileKey tile = (TileKey) item;
            visited++;
            LruCache cached = sceneCache.touch(sc.profile);
            Object pixels = cached != null ? cached.entries.get(tile) : null;
            // Tiles missing from the cache are counted in visited but not added, which is what
            // makes the preview appear.
            if (pixels == null) continue;
            present.add(new TileEntry(tile, pixels));
        }
        // the preview fills in only while some visible tile is missing
        DecodedTile preview = present.size() != visited ? previewFrame : null;
        FrameState frame = new FrameState(sc, present, preview, overlay, blanked, offsetX, offsetY);
        // The frame is only built here; drawing happens in the task run on the ui executor.
        ui.execute(new EngineTask(this, frame, (byte) 1));
    }

    // === egress ===

    public final void sendReject(Session u, Long id, String reason, long retryAfterMs) {
        Pair typeField = new Pair("t", "reject");
        Pair idField = new Pair("id", id);
        Pair reasonField = new Pair("reason", reason);
        // retryAfterMs is always present, 0 when the client gets no retry delay.
        send(u, CodeUtils.buildMessage(typeField, idField, reasonField, new Pair("retryAfterMs", retryAfterMs)));
    }

    /** Queues a text frame; a client whose outbound queue overflows is closed. */
    public final void send(Session u, String text) {
        // Per-socket outbound depth is capped at 256 queued frames.
        WebSocketConnection socket = u.source;
        AtomicInteger depth = socket.counter;
        // A socket that has already started closing is handled like an overflow.
        boolean overflow = socket.closeStarted.get();
        if (!overflow) {
            // The increment is checked first and undone when it passes 256, so the count never
            // stays above the cap.
            if (depth.incrementAndGet() > 256) {
                depth.decrementAndGet();
                overflow = true;
            } else {
                byte[] data = text.getBytes(Charsets.UTF_8);
                // Opcode 1 is the WebSocket text frame opcode.
                byte[] frame = WebSocketUtil.buildFrame(1, data);
                try {
                    socket.executor.execute(new EngineTask(socket, frame, (byte) 5));
                } catch (RejectedExecutionException ignored) {
                    // A refusing executor undoes the increment and counts as overflow.
                    depth.decrementAndGet();
                    overflow = true;
                }
            }
        }
        if (overflow) {
            // The active client is closed through failAsync with an error message; any other
            // session gets close code 1011.
            if (u == activeClient) {
                if (TypedHandler.enabled && TypedHandler.sink != null) {
                    try {
                        TypedHandler.appendLog("DirectEngine", "outbound queue overflow, closing with bye(error)", null);
                    } catch (Throwable ignored) {
                        // logging never interrupts the close
                    }
                }
                u.source.failAsync(CodeUtils.typeMessage("error"), "send queue overflow");
            } else {
                u.source.closeAsync(1011, "send queue overflow");
            }
        }
    }

    public final void sendState() {
        // Server addresses are listed only while started; otherwise an empty list is sent.
        boolean running = started;
        int currentPort = port;
        Session client = activeClient;
        ConnectionState status = new ConnectionState(running, currentPort, client != null, client != null ? client.label : null,
                pairingRequired, pairingCode, running ? env.getServerUrls(currentPort) : Collections.EMPTY_LIST, mode);
        ui.execute(new EngineTask(this, status, (byte) 0));
    }

    /** Hands both the current frame and the status to the UI; sendState alone never redraws. */
    public final void publishState() {
        requestTiles();
        sendState();
    }

    // === api ===

    public final void post(Task task) {
        // Tasks run one at a time on the scheduler thread.
        try {
            scheduler.execute(new EngineTask(task, this));
        } catch (RejectedExecutionException ignored) {
            // the scheduler no longer accepts work
        }
    }

    public final void setMode(String mode) {
        // Only "direct" and "airplay" are accepted; the check runs on the caller's thread and the
        // change itself is posted.
        if (!mode.equals("direct") && !mode.equals("airplay")) {
            String message = "unknown mode ".concat(mode);
            throw new IllegalArgumentException(message);
        }
        post(new SocketEvent(this, mode, (byte) 5));
    }

    public final void tick() {
        long now = ((Number) clock.call()).longValue();
        Collection sessions = clients.values();
        for (Object item : CollectionsKt.toList(sessions)) {
            Session u = (Session) item;
            // A session has 5000 clock units to finish hello; once closed here it skips the idle
            // check below.
            if (!u.running && now - u.createdAt >= 5000L) {
                u.source.closeAsync(4004, "handshake timeout");
                continue;
            }
            if (now - u.lastActivity >= 20000L) {
                // Handshaken sessions are told timeout before the close; others are closed
                // silently.
                if (u.running) send(u, CodeUtils.typeMessage("timeout"));
                u.source.closeAsync(4102, "timeout");
            }
        }
        // Notices are flushed at most once per 200 clock units, and only when some are waiting.
        if (!pendingEvictions.isEmpty() && now - lastEvictCheck >= 200L) {
            lastEvictCheck = now;
            Session target = activeClient;
            if (target == null) {
                // With no active client the queued notices are discarded.
                pendingEvictions.clear();
            } else {
                for (Object item : pendingEvictions.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    String profile = (String) entry.getKey();
                    ProfileEvictions queue = (ProfileEvictions) entry.getValue();
                    Iterable tiles;
                    // A whole-profile removal sends no tile list, only all = true.
                    if (queue.allEvicted) {
                        tiles = null;
                    } else {
                        ArrayList items = queue.items;
                        KeyExtractor[] selectors = {new TypedHandler((byte) 4), new TypedHandler((byte) 5)};
                        // Tiles are ordered by a comparator that chains the two key selectors.
                        List ordered = CollectionsKt.sortedWith(items, new KeyChainComparator(selectors));
                        // At most 8192 tiles go out per profile; the rest are dropped when the
                        // queue is cleared below.
                        if (8192 < ordered.size()) {
                            ArrayList head = new ArrayList(8192);
                            Iterator it = ordered.iterator();
                            int taken = 0;
                            while (it.hasNext()) {
                                head.add(it.next());
                                if (++taken == 8192) {
                                    break;
                                }
                            }
                            int size = head.size();
                            if (size != 0) {
                                if (size != 1) {
                                    tiles = head;
                                } else {
                                    tiles = Collections.singletonList(head.get(0));
                                }
                            } else {
                                tiles = Collections.EMPTY_LIST;
                            }
                        } else {
                            tiles = CollectionsKt.toList(ordered);
                        }
                    }
                    boolean all = queue.allEvicted;
                    JsonArray tileArray;
                    if (tiles != null) {
                        ArrayList pairs = new ArrayList(CollectionUtils.sizeOf(tiles));
                        for (Object tile : tiles) {
                            TileKey key = (TileKey) tile;
                            long x = key.tileX;
                            long y = key.tileY;
                            // Each evicted tile is written as an [x, y] pair.
                            JsonValue[] coords = {new NumValue(x, x), new NumValue(y, y)};
                            pairs.add(new JsonArray(Arrays.asList(coords)));
                        }
                        tileArray = new JsonArray(pairs);
                    } else {
                        tileArray = null;
                    }
                    send(target, CodeUtils.buildMessage(new Pair("t", "tilesEvicted"), new Pair("profile", profile),
                            new Pair("tiles", tileArray), new Pair("all", Boolean.valueOf(all))));
                }
                // Cleared after sending, so each notice is delivered once.
                pendingEvictions.clear();
            }
        }
        // The rate limiter is pruned at most once per 1000 clock units, using its own clock for
        // the prune.
        if (now - lastPruneTime >= 1000L) {
            lastPruneTime = now;
            SchemaValidator rl = rateLimiter;
            long pruneNow = ((Number) ((Task) rl.entries).call()).longValue();
            rl.pruneTimes(pruneNow);
            rl.evictExpired(pruneNow);
        }
    }
}
