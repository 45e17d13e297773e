package com.quavebex.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.DirectRuntime;

/**
 * The app's start. No device or emulator runs here, so Robolectric is the host: this does what
 * Android's launcher does and prints what the screens show. Alone:
 * mvn -q test -Dtest=LaunchTest [-Dlaunch.direct=true] [-Dlaunch.seconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void stop() {
        DirectRuntime.INSTANCE.shutdown();
        DirectRuntime.networkMonitor = null;
    }

    @Test
    public void launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quavebex.receiver");
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        String homeText = TestHost.screenText(home.getWindow().getDecorView());
        System.out.println("[home]\n" + homeText);
        assertTrue(homeText.contains(home.getString(R.string.home_airplay_unavailable)));
        if (!Boolean.getBoolean("launch.direct")) {
            return;
        }
        home.findViewById(R.id.card_direct).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity direct = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        TestHost.reportNetwork();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 0L);
        String[] shown = {""};
        TestHost.idleUntil("the direct screen's URL", 15000 + end - System.currentTimeMillis(), () -> {
            String text = TestHost.screenText(direct.getWindow().getDecorView());
            if (!text.equals(shown[0])) {
                shown[0] = text;
                System.out.println("[direct]\n" + text);
            }
            return text.contains("http://") && System.currentTimeMillis() >= end;
        });
    }
}
