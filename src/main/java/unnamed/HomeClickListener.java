/*
 * Routes each home-screen button to its action by the kind byte: 0 sets up the app globals and
 * opens DirectActivity, 1 opens settings, and 2 opens about. Any other value only shows a short
 * toast saying the airplay option is unavailable. Screens are started by class name on the
 * application context, so a wrong name surfaces only at click time, when startActivity fails.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.quavebex.receiver.HomeActivity;
import com.quavebex.receiver.R;

/**
 * Handles clicks on the home screen's buttons.
 */
public final class HomeClickListener implements View.OnClickListener {
  public final byte kind;

  public final HomeActivity activity;

  public HomeClickListener(HomeActivity activity, byte kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override public void onClick(View v) {
    switch(kind) {
      case 0:
        onLaunchLocalCast(activity);
        break;
      case 1:
        onLaunchSettings(activity);
        break;
      case 2:
        onLaunchAbout(activity);
        break;
      default:
      	onLaunchRemoteCast(activity);
      	break;
    }

  }

  private static void onLaunchLocalCast(Context context) {
    // Configuration is done first, before the casting screen is started.
    DirectRuntime.configure(context);
    context.startActivity(new Intent()
        .setClassName(context.getApplicationContext(), "com.quavebex.direct.android.DirectActivity"));
  }

  private static void onLaunchRemoteCast(Context context) {
    Toast.makeText(context, R.string.home_airplay_unavailable, Toast.LENGTH_SHORT).show();
  }

  private static void onLaunchSettings(Context context) {
    context.startActivity(new Intent()
        .setClassName(context.getApplicationContext(), "com.quavebex.receiver.SettingsActivity"));
  }

  private static void onLaunchAbout(Context context) {
    context.startActivity(new Intent()
        .setClassName(context.getApplicationContext(), "com.quavebex.receiver.AboutActivity"));
  }

}
