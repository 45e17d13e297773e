/*
 * Saves the port typed into the settings dialog when OK is pressed. Only 1024 to 65535 is saved,
 * under "port", and the settings row is refreshed; anything else shows the allowed range in a
 * toast and saves nothing.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.quavebex.receiver.R;
import com.quavebex.receiver.SettingsActivity;

public final class PortSaveListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final EditText editText;

    public PortSaveListener(SettingsActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int port;
        try {
            port = Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            port = -1;
        }
        // The same range that PrefsStore.getPort accepts.
        if (port < 1024 || port > 65535) {
            Toast.makeText(activity, R.string.settings_port_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        ((SharedPreferences) activity.prefs.storage).edit().putInt("port", port).apply();
        activity.refreshUi();
    }
}
