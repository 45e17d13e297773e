/*
 * Drives the direct engine over real sockets and checks its session rules. TestHost starts the app
 * and the server on a fresh port, WsClient talks WebSocket to it, and the assertions read both the
 * JSON replies and the texts on the direct screen. Helpers build hello messages, skip ahead to a
 * message of one type, and check one-shot rejections together with their close codes. One test
 * calls SchemaValidator directly instead of going through the server.
 */
package com.quavebex.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.DirectRuntime;
import unnamed.JsonObject;
import unnamed.JsonParser;
import unnamed.SchemaValidator;

/** The WebSocket session rules of the direct engine, through the real server and screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Stops the engine after each test, so the next test's startDirect brings up its own server on
     * a new port.
     */
    @After
    public void stop() {
        TestHost.stop();
    }

    /**
     * Builds a hello with id 1 and proto 1; a null code leaves the code field out, e.g.
     * hello(null, "A") gives {"t":"hello","id":1,"proto":1,"client":{"name":"A"}}.
     */
    private static String hello(String code, String name) {
        return "{\"t\":\"hello\",\"id\":1,\"proto\":1" + (code == null ? "" : ",\"code\":\"" + code + "\"")
                + ",\"client\":{\"name\":\"" + name + "\"}}";
    }

    /**
     * Reads the current pairing code straight from the running engine, so tests can pair without
     * reading it off the screen.
     */
    private static String code() {
        return DirectRuntime.runtime.pairingCode;
    }

    /** The next text message whose "t" is the given type. */
    private static JSONObject next(WsClient ws, String type) throws Exception {
        // Discards frames of other types; it ends only on a match, on a close frame (json throws)
        // or when the socket's read timeout expires.
        while (true) {
            JSONObject m = ws.json();
            if (m.getString("t").equals(type)) {
                return m;
            }
        }
    }

    private static void showsOnScreen(Activity direct, String text) throws Exception {
        // Runs the main looper between checks for up to 10 s, so texts posted to it get a chance
        // to appear.
        TestHost.idleUntil("\"" + text + "\" on the direct screen", 10000,
                () -> TestHost.screenText(direct.getWindow().getDecorView()).contains(text));
    }

    @Test
    public void welcomedClientIsServedTakenOverAndRemoved() throws Exception {
        Activity direct = TestHost.startDirect();
        WsClient first = new WsClient(TestHost.port);
        // ping is answered before the welcome too
        first.send("{\"t\":\"ping\",\"id\":3,\"ts\":\"12345.5\"}");
        // The pong echoes the id and the ts string exactly, even though no hello has been sent
        // yet.
        assertEquals("{\"t\":\"pong\",\"id\":3,\"ts\":\"12345.5\"}", first.json().toString());

        first.send(hello(code(), "Tester"));
        JSONObject welcome = first.json();
        assertEquals("welcome", welcome.getString("t"));
        assertEquals(1, welcome.getInt("id"));
        assertEquals(1, welcome.getInt("proto"));
        // The session id must be exactly 32 lowercase hex characters.
        assertTrue(welcome.getString("session").matches("[0-9a-f]{32}"));
        assertEquals(direct.getString(R.string.quavebex_app_name), welcome.getJSONObject("server").getString("name"));
        assertTrue(welcome.getJSONObject("display").getInt("w") > 0);
        assertTrue(welcome.getJSONObject("display").getInt("h") > 0);
        JSONObject tile = welcome.getJSONObject("tile");
        assertEquals(512, tile.getInt("size"));
        assertEquals(1024, tile.getInt("maxSide"));
        assertEquals("[\"rgba8-deflate\",\"png\",\"jpeg\"]", tile.getJSONArray("fmts").toString());
        assertTrue(tile.getInt("cacheBudget") > 0);
        // A freshly started engine is expected to report no valid calibration.
        assertFalse(welcome.getJSONObject("calib").getBoolean("valid"));
        assertEquals(65536, welcome.getJSONObject("limits").getInt("textFrameMax"));
        assertEquals(16777216, welcome.getJSONObject("limits").getInt("binaryFrameMax"));
        assertEquals(8388608, welcome.getJSONObject("limits").getInt("tilePayloadMax"));
        assertEquals("[\"tiles\",\"preview\",\"overlay\",\"remotePan\",\"calibSave\"]",
                welcome.getJSONArray("features").toString());
        // Once welcomed, the screen shows the client name that was sent in the hello.
        showsOnScreen(direct, direct.getString(R.string.direct_status_connected_label, "Tester"));

        first.send("{\"t\":\"dance\",\"id\":7}");
        JSONObject unknown = first.json();
        assertEquals("error", unknown.getString("t"));
        assertEquals("unknown_type", unknown.getString("code"));
        assertEquals(7, unknown.getInt("id"));
        // the overlay schema's colour pattern keeps text that is not #rrggbb from the handler
        first.send("{\"t\":\"overlay\",\"id\":8,\"grid\":{\"style\":{\"color\":\"red\"}}}");
        JSONObject schema = first.json();
        assertEquals("bad_request", schema.getString("code"));
        assertEquals("invalid text frame: schema", schema.getString("msg"));
        assertEquals(8, schema.getInt("id"));

        // 120 text frames in a second pass (pings without ts get no reply), the 121st does not
        Thread.sleep(1100);
        for (int i = 0; i < 119; i++) {
            first.send("{\"t\":\"ping\"}");
        }
        // The 120th frame carries a ts, so its pong proves all 120 were accepted; the 119 earlier
        // pings produced no replies that json would have to skip.
        first.send("{\"t\":\"ping\",\"ts\":120}");
        assertEquals(120, first.json().getInt("ts"));
        first.send("{\"t\":\"ping\",\"ts\":121}");
        // The 121st frame within the second gets an error instead of a pong.
        assertEquals("too_many_messages", first.json().getString("code"));

        // A second client pairing with the same code replaces the first.
        WsClient second = new WsClient(TestHost.port);
        second.send(hello(code(), "Second"));
        assertEquals("welcome", second.json().getString("t"));
        // next skips any frames still queued for the first client before its bye; the reason is
        // taken_over and the close code is 4100.
        assertEquals("taken_over", next(first, "bye").getString("reason"));
        assertEquals(4100, first.awaitClose());
        first.close();
        showsOnScreen(direct, direct.getString(R.string.direct_status_connected_label, "Second"));

        // Opcode 8 is a close frame; the bytes 0x03 0xE8 are close code 1000, and the server is
        // expected to answer with the same code.
        second.send(8, new byte[] {0x03, (byte) 0xE8});
        assertEquals(1000, second.awaitClose());
        second.close();
        // Once the only session ends, the screen returns to its listening text with the port.
        showsOnScreen(direct, direct.getString(R.string.direct_status_listening, TestHost.port));
        // The session must also leave the runtime's client list, which is polled for up to 5 s.
        TestHost.idleUntil("no sessions", 5000, () -> DirectRuntime.runtime.clients.isEmpty());
    }

    /** One hello on a fresh connection; returns the reply and checks the close code. */
    private static JSONObject rejected(String hello, int closeCode) throws Exception {
        // The reply has to arrive before the close frame, because json fails on a close;
        // try-with-resources closes the socket after the close code is read.
        try (WsClient ws = new WsClient(TestHost.port)) {
            ws.send(hello);
            JSONObject reply = ws.json();
            assertEquals(closeCode, ws.awaitClose());
            return reply;
        }
    }

    @Test
    public void handshakeRulesPairingAndRateLimit() throws Exception {
        Activity direct = TestHost.startDirect();
        // A non-hello first frame is answered with bad_request carrying its id, and the connection
        // is then closed with 4004.
        JSONObject early = rejected("{\"t\":\"clear\",\"id\":4}", 4004);
        assertEquals("error", early.getString("t"));
        assertEquals("bad_request", early.getString("code"));
        assertEquals(4, early.getInt("id"));

        assertEquals("proto_unsupported",
                rejected("{\"t\":\"hello\",\"proto\":2,\"code\":\"" + code() + "\"}", 4010).getString("reason"));
        // With pairing on, a hello without a code is rejected with pairing_required.
        JSONObject noCode = rejected(hello(null, "A"), 4004);
        assertEquals("reject", noCode.getString("t"));
        assertEquals("pairing_required", noCode.getString("reason"));

        // pairing off in Settings: no code needed
        TestHost.click(direct.getWindow().getDecorView(), direct.getString(R.string.direct_settings));
        // The Settings tap starts SettingsActivity through an intent that Robolectric records, and
        // the test builds the activity from that intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        View screen = settings.getWindow().getDecorView();
        // This first tap turns pairing off; the second tap below turns it back on for the
        // rate-limit checks.
        TestHost.click(screen, settings.getString(R.string.settings_pairing));
        assertFalse(settings.pairingSwitch.isChecked());
        try (WsClient open = new WsClient(TestHost.port)) {
            open.send(hello(null, "Open"));
            // With pairing off, a hello without a code is welcomed.
            assertEquals("welcome", open.json().getString("t"));
        }
        TestHost.click(screen, settings.getString(R.string.settings_pairing));

        // Picks a code certain to differ from the real one: 000000, unless that is the pairing
        // code.
        String wrong = code().equals("000000") ? "000001" : "000000";
        // Five wrong codes, each on its own connection, are each rejected with bad_code and close
        // 4001.
        for (int i = 0; i < 5; i++) {
            assertEquals("bad_code", rejected(hello(wrong, "B"), 4001).getString("reason"));
        }
        // After those five failures even the right code is refused with rate_limited and close
        // 4003, with a retryAfterMs of more than 50 s.
        JSONObject limited = rejected(hello(code(), "B"), 4003);
        assertEquals("rate_limited", limited.getString("reason"));
        assertTrue(limited.getLong("retryAfterMs") > 50000);
    }

    /** Patterns match anywhere in the string; a closed object allows what its branches declare. */
    @Test
    public void schemaPatternsAndClosedObjects() {
        // Schema s declares a with a pattern, declares b only inside an anyOf branch, and forbids
        // any other property.
        SchemaValidator validator = new SchemaValidator(Collections.singletonMap("s",
                "{\"properties\":{\"a\":{\"pattern\":\"[0-9]+\"}},"
                        + "\"anyOf\":[{\"properties\":{\"b\":{}}}],\"additionalProperties\":false}"));
        // x12y passes because the pattern only needs to match somewhere in the string, and b is
        // allowed through the anyOf branch.
        assertTrue(validator.isValid(parse("{\"a\":\"x12y\",\"b\":1}"), "s"));
        // xy contains no digit, so the pattern finds no match.
        assertFalse(validator.isValid(parse("{\"a\":\"xy\"}"), "s"));
        // c is declared neither at top level nor in a branch, so additionalProperties false
        // rejects it.
        assertFalse(validator.isValid(parse("{\"c\":1}"), "s"));
    }

    private static JsonObject parse(String text) {
        return (JsonObject) new JsonParser(text).parseValue(0);
    }

    @Test
    public void tickClosesSilentAndIdleSessions() throws Exception {
        TestHost.startDirect();
        long start = System.currentTimeMillis();
        // Both sockets connect at once; silent never sends a frame.
        try (WsClient silent = new WsClient(TestHost.port); WsClient idle = new WsClient(TestHost.port)) {
            // The read timeout is raised past WsClient's 15 s so the wait for the idle bye, which
            // comes after about 20 s, does not time out first.
            idle.socket.setSoTimeout(30000);
            // The hello is the last frame idle sends, so its idle time is counted from here.
            long lastFrame = System.currentTimeMillis();
            idle.send(hello(code(), "Idle"));
            assertEquals("welcome", idle.json().getString("t"));
            // no hello within 5 s: closed without a bye
            assertEquals(4004, silent.awaitClose());
            long silentFor = System.currentTimeMillis() - start;
            // The close must come no earlier than 50 ms short of 5 s after connecting.
            assertTrue(silentFor + " ms", silentFor >= 4950);
            // 20 s without a frame from the client
            assertEquals("timeout", next(idle, "bye").getString("reason"));
            // The idle close code is 4102, distinct from the 4100 used for a takeover.
            assertEquals(4102, idle.awaitClose());
            long idleFor = System.currentTimeMillis() - lastFrame;
            assertTrue(idleFor + " ms", idleFor >= 19950);
        }
    }
}
