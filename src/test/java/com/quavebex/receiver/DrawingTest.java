/*
 * Sends drawing messages to the running engine over a WsClient and checks three things: the JSON
 * replies, the PageView's FrameState and what the page draws. connect starts the direct screen and
 * pairs with the runtime's code, storing the screen, socket and welcome message in fields that
 * stop releases afterwards. The helpers scene, tile and frame(byte[], String, byte[]) build the
 * text and binary messages. frame(String, Predicate) idles until the page's state matches, and
 * draw renders the page onto a canvas that records each call. Binary tile frames go through
 * ws.send(2, …) and text messages through ws.send(String).
 */
package com.quavebex.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import unnamed.DirectRuntime;
import unnamed.FrameState;
import unnamed.MessageSchema;
import unnamed.PageView;
import unnamed.TileEntry;

/** The drawing jobs (scene, tiles, preview, overlay, blank, clear, calibSave) through the server to the PageView. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    /**
     * Opaque magenta, used as the solid colour of the PNG and JPEG test tiles and compared with
     * assertNear after decoding.
     */
    private static final int MAGENTA = 0xFFFF00FF;
    private Activity direct;
    private WsClient ws;
    private JSONObject welcome;

    /**
     * ws is null when the test failed before connect opened it; the socket is closed before the
     * host stops.
     */
    @After
    public void stop() throws Exception {
        if (ws != null) {
            ws.close();
        }
        TestHost.stop();
    }

    @Test
    public void sceneAndTilesReqAnswerWithTheTilesReply() throws Exception {
        connect();
        ws.send("{\"t\":\"tilesReq\",\"id\":2,\"profile\":\"p\"}");
        // A tilesReq before any scene is refused with the request's id.
        assertError(2, "no scene");
        ws.send(scene(3, "s1", "p", 2048, 4, 4));
        // The requested tile side 2048 is over the engine's maxSide of 1024, and the message names
        // both numbers.
        assertError(3, "scene.tile 2048 > maxSide 1024");
        // The view object is present but empty, without x and y, which counts as malformed just
        // like the scene without view, canvas and display below.
        ws.send("{\"t\":\"scene\",\"id\":4,\"scene\":\"s1\",\"profile\":\"p\",\"tile\":2,\"view\":{},"
                + "\"canvas\":{\"w\":4,\"h\":4},\"display\":{\"rot\":0,\"mirrorX\":false}}");
        assertError(4, "malformed scene");
        ws.send("{\"t\":\"scene\",\"id\":8,\"scene\":\"s1\",\"profile\":\"p\",\"tile\":2}");
        assertError(8, "malformed scene");

        ws.send(scene(5, "s1", "p", 2, 4, 4));
        JSONObject reply = ws.json();
        assertEquals("5 s1 p []", reply.getInt("id") + " " + reply.getString("scene") + " " + reply.getString("profile")
                + " " + reply.getJSONArray("have"));
        // The scene reply repeats the tile cache budget announced in the welcome.
        assertEquals(welcome.getJSONObject("tile").getInt("cacheBudget"), reply.getInt("cacheBudget"));
        FrameState f = frame("the scene", s -> s.scene != null);
        assertEquals("s1", f.scene.scene);
        assertEquals(4, f.scene.canvasW);

        // id 7 has no profile; since the next reply read carries id 6, no reply to id 7 came
        // before it.
        ws.send("{\"t\":\"tilesReq\",\"id\":7}");
        ws.send("{\"t\":\"tilesReq\",\"id\":6,\"profile\":\"p\"}");
        JSONObject again = ws.json();
        // A tilesReq is answered with the same message type as the scene reply.
        assertEquals(reply.getString("t") + " 6 s1", again.getString("t") + " " + again.getInt("id") + " " + again.getString("scene"));
    }

    @Test
    public void tilesInEachFormatReachTheScreenUntilBlankOrClear() throws Exception {
        connect();
        ws.send(scene(1, "s", "p", 2, 4, 4));
        ws.json();
        // Robolectric's default (legacy) bitmaps keep ARGB where a device keeps RGBA bytes, so the
        // images are opaque with full blue, which the premultiply step leaves alone on both.
        JSONArray fmts = welcome.getJSONObject("tile").getJSONArray("fmts");
        assertEquals(3, fmts.length());
        // Four slots for the four cells of a 2x2 grid, but only three formats; slot 3, cell (1,1),
        // stays null until the PNG tile sent later fills that cell.
        String[] fmtAt = new String[4];
        for (int i = 0; i < fmts.length(); i++) {
            String fmt = fmts.getString(i);
            byte[] payload = fmt.equals("rgba8-deflate") ? rgba(2, 2, 200, 100, 50, 128)
                    : image(2, 2, MAGENTA, fmt.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
            // Format i goes to cell (i % 2, i / 2): i = 0, 1, 2 give (0,0), (1,0), (0,1).
            ws.send(2, tile("tile", 10 + i, "p", i % 2, i / 2, 2, 2, fmt, payload, crc(payload)));
            JSONObject ack = ws.json();
            assertEquals("tileAck " + (10 + i) + " p " + i % 2 + "," + i / 2, ack.getString("t") + " " + ack.getInt("id")
                    + " " + ack.getString("profile") + " " + ack.getInt("x") + "," + ack.getInt("y"));
            fmtAt[i] = fmt;
        }
        FrameState f = frame("three tiles", s -> s.tiles.size() == 3);
        for (Object o : f.tiles) {
            TileEntry e = (TileEntry) o;
            Bitmap b = (Bitmap) e.value;
            assertEquals(2, b.getWidth());
            // tileX + 2 * tileY reverses that mapping; cell (0,1) gives slot 2.
            String fmt = fmtAt[e.key.tileX + 2 * e.key.tileY];
            if (fmt.equals("rgba8-deflate")) {
                // straight (200,100,50) at alpha 128, premultiplied
                assertEquals("[100, 50, 25, -128]", Arrays.toString(Arrays.copyOf(bytes(b), 4)));
            } else {
                // A channel tolerance of 8 absorbs JPEG loss.
                assertNear(fmt, MAGENTA, b.getPixel(1, 1));
            }
        }
        // Each tile at its cell index times the tile size (the recording canvas leaves out "at (0,0)").
        String tiles = "\nBitmap (2 x 2)\nBitmap (2 x 2) at (2,0)\nBitmap (2 x 2) at (0,2)";
        // endsWith requires the three tile draws to be the last things drawn; positions are cell
        // index times tile size 2.
        assertTrue(draw().getDescription().endsWith(tiles));

        // The preview fills in while the cell (1,1) is missing, and no longer once it is there.
        byte[] cyan = image(4, 4, 0xFF00FFFF, Bitmap.CompressFormat.PNG);
        ws.send(2, tile("preview", 20, "p", 0, 0, 4, 4, "png", cyan, crc(cyan)));
        assertEquals("{\"t\":\"previewAck\",\"id\":20}", ws.json().toString());
        // Pixel (3,3) of the 4x4 preview lies in the still-missing cell (1,1), which covers pixels
        // 2 to 3 on each axis.
        assertNear("preview", 0xFF00FFFF, frame("the preview", s -> s.decodedTile != null).decodedTile.bitmap.getPixel(3, 3));
        assertTrue(draw().getDescription().contains("Bitmap (4 x 4)"));
        byte[] png = image(2, 2, MAGENTA, Bitmap.CompressFormat.PNG);
        ws.send(2, tile("tile", 21, "p", 1, 1, 2, 2, "png", png, crc(png)));
        assertEquals("tileAck", ws.json().getString("t"));
        // Once all four cells are present, the frame no longer holds the preview.
        assertNull(frame("four tiles", s -> s.tiles.size() == 4).decodedTile);

        // Faulty frames get tileNack with the reason.
        byte[] bad = tile("tile", 30, "p", 1, 0, 2, 2, "png", png, crc(png));
        // Corrupting the first byte of the magic is enough for bad_magic.
        bad[0] = 'X';
        assertNack(bad, "bad_magic");
        // "{]" is not valid JSON. Even then, assertNack still expects profile, x and y keys in the
        // nack.
        assertNack(frame(MessageSchema.HEADER_BYTES, "{]", new byte[0]), "bad_header");
        // XOR with 1 flips the lowest bit of the checksum, so the CRC cannot match.
        assertNack(tile("tile", 31, "p", 1, 0, 2, 2, "png", png, crc(png) ^ 1), "bad_crc");
        assertNack(tile("tile", 32, "p", 1, 0, 2000, 2, "png", png, crc(png)), "too_big");
        assertNack(tile("tile", 33, "q", 1, 0, 2, 2, "png", png, crc(png)), "unknown_profile");
        // A width of 0 is not refused as too_big; the failure is reported as decode_failed.
        assertNack(tile("tile", 34, "p", 1, 0, 0, 2, "png", png, crc(png)), "decode_failed");

        ws.send("{\"t\":\"blank\",\"id\":40,\"on\":true}");
        assertEquals("{\"t\":\"blankAck\",\"id\":40,\"on\":true}", ws.json().toString());
        frame("hidden", s -> s.hidden);
        assertFalse("nothing drawn while blanked", draw().getDescription().contains("Bitmap (2 x 2)"));
        // on:null is taken as off: the ack says false and all four tiles return.
        ws.send("{\"t\":\"blank\",\"id\":41,\"on\":null}");
        assertFalse(ws.json().getBoolean("on"));
        assertEquals(4, frame("shown", s -> !s.hidden).tiles.size());
        assertTrue(draw().getDescription().contains(tiles));

        ws.send("{\"t\":\"clear\",\"id\":42}");
        assertEquals("{\"t\":\"clearAck\",\"id\":42}", ws.json().toString());
        TestHost.idleUntil("a black page", 5000, () -> page().pageState == null);
        ws.send("{\"t\":\"tilesReq\",\"id\":43,\"profile\":\"p\"}");
        assertError(43, "no scene");
        ws.send(scene(44, "s", "p", 2, 4, 4));
        // After clear the page is black, tilesReq finds no scene, and a new scene reports an empty
        // have list, so the clear also dropped the cached tiles.
        assertEquals("cache dropped", 0, ws.json().getJSONArray("have").length());
    }

    @Test
    public void pastTheBudgetOldTilesAndProfilesAreEvicted() throws Exception {
        connect();
        int budget = welcome.getJSONObject("tile").getInt("cacheBudget");
        // Tile side 1 on a 1x1 canvas makes only cell (0,0) visible.
        ws.send(scene(1, "s", "a", 1, 1, 1));
        ws.json();
        byte[] px = rgba(1, 1, 1, 2, 3, 255);
        // i <= budget sends budget + 1 tiles, one more than the cache holds, so exactly one
        // eviction notice follows the last ack.
        for (int i = 0; i <= budget; i++) {
            ws.send(2, tile("tile", i, "a", i, 0, 1, 1, "rgba8-deflate", px, crc(px)));
            assertEquals("tileAck", ws.json().getString("t"));
        }
        // The visible tile (0,0) was read for every frame, so (1,0) is the least recently used.
        assertEquals("{\"t\":\"tilesEvicted\",\"profile\":\"a\",\"tiles\":[[1,0]],\"all\":false}", ws.json().toString());
        // This tilesReq has no id yet is answered, unlike the one without a profile in the first
        // test.
        ws.send("{\"t\":\"tilesReq\",\"profile\":\"a\"}");
        JSONArray have = ws.json().getJSONArray("have");
        // The evicted (1,0) is missing, leaving budget tiles.
        assertEquals(budget, have.length());
        assertEquals("[0,0]", have.get(0).toString());
        assertEquals("[2,0]", have.get(1).toString());

        // Switching to profile b and then to c evicts profile a entirely, and that notice arrives
        // after c's scene reply.
        ws.send(scene(2, "s", "b", 1, 1, 1));
        ws.json();
        ws.send(scene(3, "s", "c", 1, 1, 1));
        ws.json();
        assertEquals("{\"t\":\"tilesEvicted\",\"profile\":\"a\",\"all\":true}", ws.json().toString());
    }

    @Test
    public void overlayAndCalibrationReachTheFrameAndSettings() throws Exception {
        connect();
        assertFalse(welcome.getJSONObject("calib").getBoolean("valid"));
        // Tile 100 on a 400x400 canvas with the view point at (0,0).
        ws.send(scene(1, "s", "p", 100, 400, 400));
        ws.json();
        frame("the scene", s -> s.scene != null);
        ShadowLegacyCanvas before = draw();
        assertEquals(0, before.getLinePaintHistoryCount());
        ws.send("{\"t\":\"overlay\",\"calib\":{\"show\":true,\"pxPerCm\":40,\"sizeCm\":5,"
                + "\"style\":{\"color\":\"#ff8800\",\"line\":3}},\"grid\":{\"show\":true,\"stepCm\":2}}");
        FrameState f = frame("the overlay", s -> s.overlay.calib.show && s.overlay.grid.show);
        assertEquals(40.0, f.overlay.runtimePxPerCm, 0);
        assertEquals(5.0, f.overlay.calib.sizeCm, 0);
        // "#ff8800" is kept as 0xff8800 with no alpha byte added.
        assertEquals(0xff8800, f.overlay.calib.style.color);
        assertEquals(3, f.overlay.calib.style.lineWidth);
        assertEquals(2.0, f.overlay.grid.stepCm, 0);
        // 80 px grid steps over the 400 px canvas from the view point: 6 lines each way
        ShadowLegacyCanvas after = draw();
        // 2 cm at 40 px/cm is an 80 px step; 400 / 80 = 5 steps give lines at 0, 80, …, 400, six
        // each way, twelve in all.
        assertEquals(12, after.getLinePaintHistoryCount());
        assertEquals(80f, after.getDrawnLine(1).startX, 0);
        // the 5 cm square at 40 px/cm, centred on the view point
        assertEquals(before.getRectPaintHistoryCount() + 1, after.getRectPaintHistoryCount());
        // 5 cm at 40 px/cm is 200 px, so the square runs 100 px to each side of (0,0).
        assertEquals(new RectF(-100, -100, 100, 100), after.getLastDrawnRect().rect);

        ws.send("{\"t\":\"overlay\",\"id\":2,\"calib\":{\"pxPerCm\":500,\"show\":false}}");
        assertError(2, "calib.pxPerCm out of range");
        ws.send("{\"t\":\"calibSave\",\"id\":3,\"pxPerCm\":300,\"boxSizeCm\":8.5}");
        assertError(3, "calibSave out of range");
        ws.send("{\"t\":\"calibSave\",\"id\":5,\"pxPerCm\":37.5}");
        assertError(5, "calibSave without boxSizeCm");
        // None of the three refused calibSave requests wrote the scale to preferences.
        assertFalse(TestHost.prefs().contains("calib_px_per_cm"));

        ws.send("{\"t\":\"calibSave\",\"id\":4,\"pxPerCm\":37.5,\"boxSizeCm\":8.5}");
        assertEquals("{\"t\":\"calibSaved\",\"id\":4,\"pxPerCm\":37.5,\"boxSizeCm\":8.5}", ws.json().toString());
        // Waits until the saved 37.5 replaces the runtime scale of 40.
        f = frame("the new scale", s -> s.overlay.runtimePxPerCm != 40);
        assertEquals(37.5, f.overlay.runtimePxPerCm, 0);
        assertTrue("the refused overlay changed nothing", f.overlay.calib.show);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(TestHost.screenText(settings.getWindow().getDecorView()).contains("37.50 px/cm, box 8.50 cm"));

        // A second connection's welcome already reports the saved calibration as valid.
        try (WsClient next = new WsClient(TestHost.port)) {
            next.send(hello());
            JSONObject calib = next.json().getJSONObject("calib");
            assertTrue(calib.getBoolean("valid"));
            assertEquals(37.5, calib.getDouble("pxPerCm"), 0);
        }
    }

    private void connect() throws Exception {
        direct = TestHost.startDirect();
        ws = new WsClient(TestHost.port);
        ws.send(hello());
        welcome = ws.json();
        assertEquals("welcome", welcome.getString("t"));
    }

    /**
     * The hello has no id and no client object; the runtime's current pairing code is used.
     */
    private static String hello() {
        return "{\"t\":\"hello\",\"proto\":1,\"code\":\"" + DirectRuntime.runtime.pairingCode + "\"}";
    }

    /**
     * The view point is fixed at (0,0), with no rotation or mirroring.
     */
    private static String scene(int id, String scene, String profile, int tile, int w, int h) {
        return "{\"t\":\"scene\",\"id\":" + id + ",\"scene\":\"" + scene + "\",\"profile\":\"" + profile + "\",\"tile\":"
                + tile + ",\"view\":{\"x\":0,\"y\":0},\"canvas\":{\"w\":" + w + ",\"h\":" + h
                + "},\"display\":{\"rot\":0,\"mirrorX\":false}}";
    }

    private void assertError(int id, String msg) throws Exception {
        // Reads the next message and requires a bad_request error for that id with exactly that
        // text; the first assert shows the whole JSON on failure.
        JSONObject e = ws.json();
        assertEquals(e.toString(), "error", e.getString("t"));
        assertEquals(id, e.getInt("id"));
        assertEquals("bad_request", e.getString("code"));
        assertEquals(msg, e.getString("msg"));
    }

    private void assertNack(byte[] frame, String reason) throws Exception {
        // 2 is the WebSocket binary opcode, so the frame goes out as a binary message.
        ws.send(2, frame);
        JSONObject n = ws.json();
        assertEquals(n.toString(), "tileNack", n.getString("t"));
        assertEquals(reason, n.getString("reason"));
        // Every nack must carry profile, x and y keys.
        assertTrue(n.has("profile") && n.has("x") && n.has("y"));
    }

    private PageView page() {
        return find(direct.getWindow().getDecorView());
    }

    private static PageView find(View v) {
        // Searches children before testing the view itself, and looks the PageView up again on
        // each call.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            PageView p = find(((ViewGroup) v).getChildAt(i));
            if (p != null) {
                return p;
            }
        }
        return v instanceof PageView ? (PageView) v : null;
    }

    /** Idles the main looper until the screen's frame matches. */
    private FrameState frame(String what, Predicate<FrameState> p) throws Exception {
        // Ten seconds, longer than the other waits; the state is re-read after the wait, so it may
        // be newer than the one that matched.
        TestHost.idleUntil(what, 10000, () -> page().pageState != null && p.test(page().pageState));
        return page().pageState;
    }

    /** Draws the page as the screen does, on a canvas that records what is drawn on it. */
    private ShadowLegacyCanvas draw() {
        PageView v = page();
        // The page must already be laid out at a nonzero size, or the recording canvas would be
        // empty.
        assertTrue("laid out", v.getWidth() > 0 && v.getHeight() > 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        // Robolectric's legacy canvas shadow records each draw call, which the tests read back as
        // a description and as line and rect histories.
        return Shadow.extract(canvas);
    }

    private static byte[] bytes(Bitmap b) {
        // Copies raw pixel bytes in the bitmap's storage order; the first four bytes are pixel
        // (0,0).
        ByteBuffer buf = ByteBuffer.allocate(b.getByteCount());
        b.copyPixelsToBuffer(buf);
        return buf.array();
    }

    private static void assertNear(String what, int expected, int color) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Compares each of the four 8-bit channels. Example: expected 0xFFFF00FF against
            // 0xFFF805FA gives differences 5, -5, 7 and 0, all within 8, so it passes.
            int d = ((expected >>> shift) & 255) - ((color >>> shift) & 255);
            assertTrue(what + ": " + Integer.toHexString(color), Math.abs(d) <= 8);
        }
    }

    private static byte[] image(int w, int h, int color, Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100; PNG ignores this value.
        b.compress(format, 100, out);
        return out.toByteArray();
    }

    /** A zlib stream of w x h pixels of the straight RGBA bytes px. */
    private static byte[] rgba(int w, int h, int... px) {
        byte[] raw = new byte[w * h * 4];
        for (int i = 0; i < raw.length; i++) {
            // px is cycled every four bytes, so every pixel gets the same four values, and px
            // needs exactly four entries.
            raw[i] = (byte) px[i % 4];
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        // A single deflate call into a buffer 64 bytes larger than the input; n is the number of
        // bytes written, and the array is cut to it.
        int n = d.deflate(buf);
        d.end();
        return Arrays.copyOf(buf, n);
    }

    private static long crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        // CRC-32 as an unsigned value in a long, the number written as the crc32 header field.
        return c.getValue();
    }

    private static byte[] tile(String t, int id, String profile, int x, int y, int w, int h, String fmt, byte[] payload,
            long crc) {
        // Locale.ROOT keeps %d as ASCII digits under any default locale; len is the payload
        // length.
        return frame(MessageSchema.HEADER_BYTES, String.format(Locale.ROOT,
                "{\"t\":\"%s\",\"id\":%d,\"profile\":\"%s\",\"x\":%d,\"y\":%d,\"w\":%d,\"h\":%d,\"fmt\":\"%s\",\"len\":%d,"
                        + "\"crc32\":%d}", t, id, profile, x, y, w, h, fmt, payload.length, crc), payload);
    }

    /** Magic, u16 LE header length, the header padded to 4 bytes, then the payload. */
    private static byte[] frame(byte[] magic, String header, byte[] payload) {
        byte[] head = header.getBytes(StandardCharsets.UTF_8);
        // Rounds up to a multiple of 4: 41 header bytes give 44, 40 stay 40.
        int padded = (head.length + 3) / 4 * 4;
        ByteBuffer b = ByteBuffer.allocate(6 + padded + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        // The header starts at offset 6, after the magic and the two-byte length; this layout
        // needs a four-byte magic. The length written is the unpadded header size.
        b.put(magic).putShort((short) head.length).put(head);
        // Skips the padding, left zero by allocate, so the payload starts at offset 6 + padded.
        b.position(6 + padded);
        b.put(payload);
        return b.array();
    }
}
