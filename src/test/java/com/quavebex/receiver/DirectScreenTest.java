/*
 * Drives the direct screen under Robolectric and checks what it shows and how it reacts. Each test
 * starts the screen through TestHost, then reads its text, its six-digit pairing code and the QR
 * image, clicks its buttons by label, and in one case talks to the running server over a WsClient.
 * Engine changes reach the screen asynchronously, so every check after a click or a message polls
 * with TestHost.idleUntil under a five-second limit. TestHost.stop runs after every test.
 */
package com.quavebex.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import unnamed.DirectRuntime;
import unnamed.PageView;

/** The direct screen, from the home screen's Direct card. */
@RunWith(RobolectricTestRunner.class)
public class DirectScreenTest {
    /**
     * (?m) lets ^ and $ match at every line break, so only a line made of exactly six digits
     * counts; digits inside the URL or other text never match.
     */
    private static final Pattern CODE = Pattern.compile("(?m)^(\\d{6})$");

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void stop() {
        TestHost.stop();
    }

    private static String text(Activity a) {
        return TestHost.screenText(a.getWindow().getDecorView());
    }

    /** The six-digit pairing code on screen, or null when none shows. */
    private static String code(Activity a) {
        // find takes the first matching line, so if two six-digit lines showed, the first would be
        // reported.
        Matcher m = CODE.matcher(text(a));
        return m.find() ? m.group(1) : null;
    }

    /** What the QR code on screen says, read back with ZXing's reader. */
    private static String qrText(Activity a) throws Exception {
        // Uses the first visible ImageView found in the window; the cast needs its drawable to be
        // a BitmapDrawable.
        Bitmap b = ((BitmapDrawable) imageView(a.getWindow().getDecorView()).getDrawable()).getBitmap();
        // The ARGB pixels are read row by row into width times height ints. HybridBinarizer
        // thresholds them and QRCodeReader decodes them; decode throws when no code is found,
        // which fails the test.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /**
     * Depth-first search that tests a view before its children; visibility is checked only on the
     * view itself, not on its parents.
     */
    private static ImageView imageView(View v) {
        if (v instanceof ImageView && v.getVisibility() == View.VISIBLE) {
            return (ImageView) v;
        }
        // For a view that is not a ViewGroup the loop never runs and the method returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = imageView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Activity next() throws Exception {
        // Takes the next Activity the app asked to start, as recorded by Robolectric, and builds
        // it through setup(); with no pending intent, next is null and the test fails here.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    @Test
    public void showsUrlAndCodeAndRegenerates() throws Exception {
        Activity direct = TestHost.startDirect();
        String shown = text(direct);
        assertTrue(shown, shown.contains("http://" + TestHost.machineAddress().getHostAddress() + ":" + TestHost.port));
        String code = code(direct);
        assertNotNull(shown, code);
        assertEquals(DirectRuntime.runtime.pairingCode, code);
        assertEquals(shown.substring(shown.indexOf("http://")).split("\n")[0], qrText(direct));
        assertTrue((direct.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        TestHost.click(direct.getWindow().getDecorView(), direct.getString(R.string.direct_regenerate));
        // code still holds the first code, so the wait ends only when a code is shown again and it
        // differs from that one.
        TestHost.idleUntil("a new code", 5000, () -> code(direct) != null && !code.equals(code(direct)));
    }

    @Test
    public void settingsFromTheDirectScreenReachTheRunningEngine() throws Exception {
        Activity direct = TestHost.startDirect();
        TestHost.click(direct.getWindow().getDecorView(), direct.getString(R.string.direct_settings));
        Activity settings = next();
        assertTrue(settings instanceof SettingsActivity);

        TestHost.click(settings.getWindow().getDecorView(), settings.getString(R.string.settings_regenerate));
        // The code made in Settings is read from preferences under pending_pairing_code; the toast
        // and then the direct screen must show this same value.
        String made = TestHost.prefs().getString("pending_pairing_code", null);
        assertEquals(settings.getString(R.string.settings_regenerate_done, made), ShadowToast.getTextOfLatestToast());
        TestHost.idleUntil("the code made in Settings", 5000, () -> made.equals(code(direct)));

        TestHost.click(settings.getWindow().getDecorView(), settings.getString(R.string.settings_pairing));
        // This second click switches pairing off, so both the code line and the pairing label must
        // disappear.
        TestHost.idleUntil("no code", 5000, () -> code(direct) == null
                && !text(direct).contains(direct.getString(R.string.direct_pairing_label)));
    }

    @Test
    public void exitReturnsHomeAndFreesThePort() throws Exception {
        Activity direct = TestHost.startDirect();
        TestHost.click(direct.getWindow().getDecorView(), direct.getString(R.string.direct_exit));
        assertTrue(direct.isFinishing());
        Activity home = next();
        assertTrue(home instanceof HomeActivity);
        TestHost.idleUntil("the port to be free", 5000, () -> {
            try (ServerSocket s = new ServerSocket(TestHost.port, 1, InetAddress.getByName("127.0.0.1"))) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aSceneReachesThePageViewAndHidesTheControls() throws Exception {
        Activity direct = TestHost.startDirect();
        // Relies on the layout: the content root's first child is a frame with the PageView at
        // index 0 and the controls at index 1.
        ViewGroup root = (ViewGroup) direct.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        PageView page = (PageView) frame.getChildAt(0);
        View controls = frame.getChildAt(1);
        try (WsClient ws = new WsClient(TestHost.port)) {
            // The hello carries the code now on screen; the server must answer welcome before a
            // scene is accepted.
            ws.send("{\"t\":\"hello\",\"id\":1,\"proto\":1,\"code\":\"" + code(direct)
                    + "\",\"client\":{\"name\":\"Tester\"}}");
            assertEquals("welcome", ws.json().getString("t"));
            ws.send("{\"t\":\"scene\",\"id\":2,\"scene\":\"s1\",\"profile\":\"p1\",\"tile\":512,\"view\":{\"x\":0,\"y\":0},"
                    + "\"canvas\":{\"w\":640,\"h\":480},\"display\":{\"rot\":0,\"mirrorX\":false}}");
            // Three waits in order: the scene reaches pageState, the controls are GONE, and no
            // invalidation is pending, meaning the redraw was done.
            TestHost.idleUntil("the scene on the page", 5000,
                    () -> page.pageState != null && page.pageState.scene != null);
            TestHost.idleUntil("the controls to give way", 5000, () -> controls.getVisibility() == View.GONE);
            TestHost.idleUntil("the redraw", 5000, () -> !page.invalidatePending);
        }
    }
}
