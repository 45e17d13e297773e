package com.quavebex.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, Settings, About, the licence viewer and the diagnostic log. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void stop() {
        TestHost.stop();
    }

    private static Activity next() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static String text(Activity a) {
        return TestHost.screenText(root(a));
    }

    private static SettingsActivity settings() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.entry_settings).performClick();
        return (SettingsActivity) next();
    }

    private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
        return out;
    }

    private static File log() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/direct.log");
    }

    private static List<String> logLines() throws Exception {
        return Files.readAllLines(log().toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void homeFocusesDirectGreysAirPlayAndOpensSettingsAndAbout() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.findViewById(R.id.card_direct).isFocused());
        String unavailable = home.getString(R.string.home_airplay_unavailable);
        TextView title = home.findViewById(R.id.airplay_title);
        assertEquals(unavailable, ((TextView) home.findViewById(R.id.airplay_desc)).getText().toString());
        assertNotEquals(0xFFE6E6EA, title.getCurrentTextColor());
        home.findViewById(R.id.card_airplay).performClick();
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        home.findViewById(R.id.entry_settings).performClick();
        assertTrue(next() instanceof SettingsActivity);
        home.findViewById(R.id.entry_about).performClick();
        assertTrue(next() instanceof AboutActivity);
    }

    @Test
    public void settingsSwitchesAndCodeApplyToTheNextDirectScreen() throws Exception {
        SettingsActivity s = settings();
        TestHost.click(root(s), s.getString(R.string.settings_pairing));
        assertFalse(s.pairingSwitch.isChecked());
        assertFalse(TestHost.prefs().getBoolean("pairing_enabled", true));
        TestHost.click(root(s), s.getString(R.string.settings_pairing));
        assertTrue(s.pairingSwitch.isChecked());
        assertTrue(TestHost.prefs().getBoolean("pairing_enabled", false));

        TestHost.click(root(s), s.getString(R.string.settings_regenerate));
        String code = TestHost.prefs().getString("pending_pairing_code", "");
        assertTrue(code, code.matches("\\d{6}"));
        assertEquals(s.getString(R.string.settings_regenerate_done, code), ShadowToast.getTextOfLatestToast());

        TestHost.click(root(s), s.getString(R.string.settings_keep_screen_on));
        assertFalse(s.keepScreenOnSwitch.isChecked());
        assertFalse(TestHost.prefs().getBoolean("keep_screen_on", true));

        Activity direct = TestHost.startDirect();
        TestHost.idleUntil("the code made in Settings", 5000, () -> text(direct).contains(code + "\n"));
        assertFalse(TestHost.prefs().contains("pending_pairing_code"));
        assertEquals(0, direct.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void portDialogSavesOnlyValidPorts() throws Exception {
        SettingsActivity s = settings();
        assertEquals("8899", s.portLabel.getText().toString());
        for (String typed : Arrays.asList("65535", "1023", "65536", "")) {
            ShadowToast.reset();
            TestHost.click(root(s), s.getString(R.string.settings_port));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText edit = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
            assertEquals(typed.equals("65535") ? "8899" : "65535", edit.getText().toString());
            edit.setText(typed);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertEquals(65535, TestHost.prefs().getInt("port", 0));
            assertEquals("65535", s.portLabel.getText().toString());
            assertEquals(typed.equals("65535") ? null : s.getString(R.string.settings_port_hint),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void calibrationRowShowsSavedValuesAndResetBringsBackTheEstimate() throws Exception {
        TestHost.prefs().edit().putString("calib_px_per_cm", "37.8").putString("calib_box_size_cm", "10").commit();
        SettingsActivity s = settings();
        assertTrue(text(s), text(s).contains(s.getString(R.string.settings_calibration_value, "37.80", "10.00")));

        TestHost.click(root(s), s.getString(R.string.settings_reset_calibration));
        assertFalse(TestHost.prefs().contains("calib_px_per_cm"));
        assertFalse(TestHost.prefs().contains("calib_box_size_cm"));
        assertEquals(s.getString(R.string.settings_reset_calibration_done), ShadowToast.getTextOfLatestToast());
        String estimate = String.format(Locale.ROOT, "%.2f", s.getResources().getDisplayMetrics().xdpi / 2.54);
        assertTrue(text(s), text(s).contains(s.getString(R.string.settings_calibration_default, estimate)));
    }

    @Test
    public void diagnosticLogWritesWhileOnAndStopsWhenOff() throws Exception {
        SettingsActivity s = settings();
        assertFalse(log().exists());
        TestHost.click(root(s), s.getString(R.string.settings_diag_log));
        assertTrue(s.diagLogSwitch.isChecked());
        assertTrue(logLines().get(0).endsWith(": diagnostic log enabled"));

        TestHost.startDirect();
        TestHost.idleUntil("the engine's line", 5000, () -> {
            try {
                return logLines().toString().contains("server listening on port " + TestHost.port);
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(logLines().toString().contains("Lifecycle: DirectActivity resumed"));

        TestHost.click(root(s), s.getString(R.string.settings_diag_log));
        assertFalse(s.diagLogSwitch.isChecked());
        long size = log().length();
        Robolectric.buildActivity(AboutActivity.class).setup().pause().stop().destroy();
        TestHost.stop();
        assertEquals(size, log().length());
    }

    @Test
    public void appStartAppliesTheSavedLogSwitch() throws Exception {
        TestHost.prefs().edit().putBoolean("diagnostic_log", true).commit();
        ((QuaveBexApp) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(logLines().get(0).endsWith(": diagnostic log enabled"));
    }

    @Test
    public void aboutListsLicencesThatOpenInTheViewer() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.entry_about).performClick();
        Activity about = next();
        String shown = text(about);
        for (int id : new int[] {R.string.about_title, R.string.about_flavor_lite, R.string.about_source_none,
                R.string.about_licenses, R.string.about_license_lite, R.string.about_components,
                R.string.about_component_lite}) {
            assertTrue(shown, shown.contains(about.getString(id) + "\n"));
        }
        assertTrue(shown, shown.contains(about.getString(R.string.about_version, "1.0.0")));

        List<String> files = new ArrayList<>(Arrays.asList(about.getAssets().list("licenses")));
        assertFalse(files.isEmpty());
        files.sort(String.CASE_INSENSITIVE_ORDER);
        StringBuilder rows = new StringBuilder();
        for (String f : files) {
            rows.append(about.getString(R.string.about_view_license, f.replace(".txt", ""))).append('\n');
        }
        assertTrue(shown, shown.endsWith(rows.toString()));

        TestHost.click(root(about), about.getString(R.string.about_view_license, files.get(0).replace(".txt", "")));
        Activity licence = next();
        String content;
        try (InputStream in = about.getAssets().open("licenses/" + files.get(0))) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        TextView body = null;
        for (TextView tv : views(root(licence), TextView.class, new ArrayList<>())) {
            if (tv.getText().toString().equals(content)) {
                body = tv;
            }
        }
        assertTrue(text(licence), body != null && content.length() > 1000);
        assertEquals(Typeface.MONOSPACE, body.getTypeface());

        Activity missing = Robolectric.buildActivity(LicenseActivity.class,
                new Intent().putExtra("asset", "missing.txt")).setup().get();
        assertTrue(text(missing).contains(missing.getString(R.string.about_source_none)));
    }
}
