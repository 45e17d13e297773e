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
                DirectEngine directEngine = DirectRuntime.runtime;
                // Nothing happens when no engine is running.
                if (directEngine != null) {
                    boolean enabled = DirectRuntime.wrapContext(activity).isPairingEnabled();
                    // Draws a value in 0..999999 from SecureRandom and zero-pads it to six digits,
                    // so 42 becomes "000042".
                    String code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1000000));
                    // The PairingUpdate carries the engine, the enabled state read from the wrapped
                    // activity, and the code.
                    directEngine.post(new PairingUpdate(directEngine, enabled, code));
                    return;
                }
                return;
            case 1:
                Intent settingsIntent = new Intent().setClassName(activity.getApplicationContext(), "com.quavebex.receiver.SettingsActivity");
                settingsIntent.getClass();
                PackageManager packageManager = activity.getPackageManager();
                // A null from resolveActivity means nothing matches the explicit class name. The
                // intent is then dropped instead of started, which avoids
                // ActivityNotFoundException.
                if (packageManager.resolveActivity(settingsIntent, 0) == null) {
                    settingsIntent = null;
                }
                if (settingsIntent != null) {
                    activity.startActivity(settingsIntent);
                    return;
                }
                return;
            default:
                Intent homeIntent = new Intent().setClassName(activity.getApplicationContext(), "com.quavebex.receiver.HomeActivity");
                homeIntent.getClass();
                if (activity.getPackageManager().resolveActivity(homeIntent, 0) == null) {
                    homeIntent = null;
                }
                if (homeIntent != null) {
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(homeIntent);
                }
                // finish runs whether or not the home activity could be started.
                activity.finish();
                return;
        }
    }
}
