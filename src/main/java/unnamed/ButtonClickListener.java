/*
 * Handles clicks on DirectActivity buttons, and the action byte picks the behavior. Action 0 posts
 * a new six-digit code to the running DirectEngine, and action 1 opens a settings activity. Any
 * other value opens a home activity and then finishes the current one.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.quavebex.direct.android.DirectActivity;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

public final class ButtonClickListener implements View.OnClickListener {
    public final byte action;
    public final DirectActivity activity;

    public ButtonClickListener(DirectActivity directActivity, byte action) {
        this.action = action;
        this.activity = directActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                DirectActivity directActivity = this.activity;
                DirectRuntime directRuntime = DirectRuntime.INSTANCE;
                DirectEngine directEngine = DirectRuntime.runtime;
                // Nothing happens when no engine is running.
                if (directEngine != null) {
                    boolean enabled = DirectRuntime.wrapContext(directActivity).isPairingEnabled();
                    RegexWrapper regexWrapper = PairingPatterns.PAIRING_CODE_PATTERN;
                    // Draws a value in 0..999999 from SecureRandom and zero-pads it to six digits,
                    // so 42 becomes "000042".
                    String format = String.format(Locale.ROOT, "%06d", Arrays.copyOf(new Object[]{Integer.valueOf(new SecureRandom().nextInt(1000000))}, 1));
                    // The PairingUpdate carries the engine, the enabled state read from the wrapped
                    // activity, and the code.
                    directEngine.post(new PairingUpdate(directEngine, enabled, format));
                    return;
                }
                return;
            case 1:
                DirectActivity directActivity2 = this.activity;
                Intent settingsIntent = new Intent().setClassName(directActivity2.getApplicationContext(), "com.quavebex.receiver.SettingsActivity");
                settingsIntent.getClass();
                PackageManager packageManager = directActivity2.getPackageManager();
                // A null from resolveActivity means nothing matches the explicit class name. The
                // intent is then dropped instead of started, which avoids
                // ActivityNotFoundException.
                if (packageManager.resolveActivity(settingsIntent, 0) == null) {
                    settingsIntent = null;
                }
                if (settingsIntent != null) {
                    directActivity2.startActivity(settingsIntent);
                    return;
                }
                return;
            default:
                DirectActivity directActivity3 = this.activity;
                Intent homeIntent = new Intent().setClassName(directActivity3.getApplicationContext(), "com.quavebex.receiver.HomeActivity");
                homeIntent.getClass();
                PackageManager packageManager2 = directActivity3.getPackageManager();
                if (packageManager2.resolveActivity(homeIntent, 0) == null) {
                    homeIntent = null;
                }
                if (homeIntent != null) {
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    directActivity3.startActivity(homeIntent);
                }
                // finish runs whether or not the home activity could be started.
                directActivity3.finish();
                return;
        }
    }
}
