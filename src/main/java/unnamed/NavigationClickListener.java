/*
 * Turns one click into an activity launch chosen by the action byte: 0 opens the license viewer
 * for an asset name, 1 starts a session screen and closes the current one, and anything else
 * starts a screen from the home activity. The activity and payload are stored without checks and
 * cast only in onClick. Each action must therefore be paired with the matching activity subclass
 * and payload type, or the click fails with ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quavebex.direct.android.DirectActivity;
import com.quavebex.receiver.AboutActivity;
import com.quavebex.receiver.HomeActivity;
import com.quavebex.receiver.LicenseActivity;

import java.io.Serializable;

/**
 * Launches an activity from a button click.
 */
public final class NavigationClickListener implements View.OnClickListener {
  public final byte action;
  public final Activity activity;
  public final Serializable payload;

  public NavigationClickListener(Activity activity, Serializable payload, byte action) {
    this.action = action;
    this.activity = activity;
    this.payload = payload;
  }

  @Override public void onClick(View v) {
    switch(action) {
      case 0:
        launchLicense((AboutActivity) activity, (String) payload);
        break;
      case 1:
        launchSession((DirectActivity) activity, (Class<?>) payload);
        break;
      default:
        launchHome((HomeActivity) activity, (Class<?>) payload);
    }
  }

  static void launchSession(DirectActivity activity, Class<?> clz) {
    DirectEngine listener = DirectRuntime.runtime;
    // The engine may not be running; when it is, it is switched to the airplay mode before the new
    // screen starts.
    if (listener != null) {
      listener.setMode("airplay");
    }
    Intent intent = new Intent(activity, clz);
    activity.startActivity(intent);
    // Finishing removes this activity from the back stack, so Back from the session does not
    // return here.
    activity.finish();
  }

  static void launchHome(HomeActivity activity, Class<?> clz) {
    activity.startActivity(new Intent(activity, clz));
  }

  static void launchLicense(AboutActivity activity, String sourceFile) {
    RegexWrapper namePattern = LicenseActivity.FILE_PATTERN;
    // Only asset names accepted by the license viewer may be opened.
    if (!namePattern.pattern.matcher(sourceFile).matches()) {
      // A name that fails the full match throws here, so the viewer is never started with it.
      throw new IllegalArgumentException("bad license file name");
    }
    Intent intent = new Intent(activity, LicenseActivity.class).putExtra("asset", sourceFile);
    activity.startActivity(intent);
  }
}
