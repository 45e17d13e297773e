/*
 * One click listener class serves several settings buttons and chooses its behaviour from the
 * action byte given at construction. Each branch reads or writes keys in the SharedPreferences
 * held by activity.prefs. Most branches then call activity.refreshUi so the screen shows the new
 * values. Branches that touch pairing also post a PairingUpdate to the engine whenever
 * DirectRuntime.runtime is non-null.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quavebex.receiver.R;
import com.quavebex.receiver.SettingsActivity;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public final class SettingsClickListener implements View.OnClickListener {
    /**
     * 0 toggles pairing, 1 makes a new pairing code and 2 edits the port. 3 toggles
     * keep-screen-on, 4 toggles diagnostic logging, and any other value resets calibration.
     */
    public final byte action;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        byte action = this.action;
        SettingsActivity activity = this.activity;

        switch (action) {
            case 0: {
                PrefsStore prefs = activity.prefs;
                // A null prefs is reported through CodeUtils.throwUninitialized. The throw null
                // after it makes sure the branch never goes on with a null store.
                if (prefs == null) {
                    CodeUtils.throwUninitialized("prefs");
                    throw null;
                }
                // The current value is read before writing, so the toggle flips whatever is
                // stored. apply updates the in-memory preferences at once and writes to disk in
                // the background.
                boolean newPairing = !prefs.isPairingEnabled();
                prefs = activity.prefs;
                if (prefs == null) {
                    CodeUtils.throwUninitialized("prefs");
                    throw null;
                }
                ((SharedPreferences) prefs.storage).edit().putBoolean("pairing_enabled", newPairing).apply();
                DirectEngine runtime = DirectRuntime.runtime;
                // Only a running engine is notified; it gets the new flag and a null code.
                if (runtime != null) {
                    runtime.post(new PairingUpdate(runtime, newPairing, null));
                }
                activity.refreshUi();
                return;
            }
            case 1: {
                // nextInt(1000000) yields 0 to 999999 and %06d pads it, so 42 becomes "000042".
                // The result always has six digits and matches PAIRING_CODE_PATTERN.
                Random rng = new SecureRandom();
                String code = String.format(Locale.ROOT, "%06d", 
                    Arrays.copyOf(new Object[]{Integer.valueOf(rng.nextInt(1000000))}, 1));

                PrefsStore prefs = activity.prefs;
                if (prefs == null) {
                    CodeUtils.throwUninitialized("prefs");
                    throw null;
                }
                // The code is stored as the pending code first. The engine then gets it along with
                // the current pairing flag, which this branch leaves unchanged.
                SharedPreferences.Editor editor = ((SharedPreferences) prefs.storage).edit();
                editor.putString("pending_pairing_code", code);
                editor.apply();

                DirectEngine runtime = DirectRuntime.runtime;
                if (runtime != null) {
                    prefs = activity.prefs;
                    if (prefs == null) {
                        CodeUtils.throwUninitialized("prefs");
                        throw null;
                    }
                    boolean pairingEnabled = prefs.isPairingEnabled();
                    runtime.post(new PairingUpdate(runtime, pairingEnabled, code));
                }
                Toast.makeText(activity, 
                    activity.getString(R.string.settings_regenerate_done, code), Toast.LENGTH_SHORT).show();
                return;
            }
            case 2: {
                EditText editText = new EditText(activity);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                PrefsStore prefs = activity.prefs;
                if (prefs == null) {
                    CodeUtils.throwUninitialized("prefs");
                    throw null;
                }
                editText.setText(String.valueOf(prefs.getPort()));
                editText.setHint(activity.getString(R.string.settings_port_hint));
                
                float density = activity.getResources().getDisplayMetrics().density;
                // Converts 20 dp to pixels with rounding; at density 2.0 that gives 40.
                int padding = (int)(20.0F * density + 0.5F);
                LinearLayout container = new LinearLayout(activity);
                container.setPadding(padding, 0, padding, 0);
                container.addView(editText);

                // Reading and saving the port happen in PortSaveListener when OK is pressed;
                // Cancel just closes the dialog.
                new AlertDialog.Builder(activity)
                    .setTitle(R.string.settings_port_dialog_title)
                    .setView(container)
                    .setPositiveButton(R.string.ok, new PortSaveListener(activity, editText))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
                return;
            }
            case 3: {
                PrefsStore prefs = activity.prefs;
                if (prefs == null) {
                    CodeUtils.throwUninitialized("prefs");
                    throw null;
                }
                SharedPreferences sp = (SharedPreferences) prefs.storage;
                // A missing key counts as true, so the first tap stores false.
                boolean isKeepScreenOn = !sp.getBoolean("keep_screen_on", true);
                sp.edit().putBoolean("keep_screen_on", isKeepScreenOn).apply();
                activity.refreshUi();
                return;
            }
            case 4: {
                DirectRuntime runtime = DirectRuntime.INSTANCE;
                PrefsStore prefs = activity.prefs;
                if (prefs == null) {
                    CodeUtils.throwUninitialized("prefs");
                    throw null;
                }
                // A missing key counts as false, so the first tap turns logging on.
                boolean diagnosticLog = ((SharedPreferences) prefs.storage).getBoolean("diagnostic_log", false);
                boolean newDiagnosticLog = !diagnosticLog;

                ((SharedPreferences) DirectRuntime.wrapContext(activity).storage).edit().putBoolean("diagnostic_log", newDiagnosticLog).apply();
                Context applicationContext = activity.getApplicationContext();
                // Besides storing the flag, the logger is switched at once using the application
                // context.
                FileLog.setEnabled(applicationContext, newDiagnosticLog);
                activity.refreshUi();
                return;
            }
            default: {
                PrefsStore prefs = activity.prefs;
                if (prefs == null) {
                    CodeUtils.throwUninitialized("prefs");
                    throw null;
                }
                ((SharedPreferences) prefs.storage).edit()
                    .remove("calib_px_per_cm")
                    .remove("calib_box_size_cm")
                    .commit();
                Toast.makeText(activity, R.string.settings_reset_calibration_done, Toast.LENGTH_SHORT).show();
                activity.refreshUi();
            }
        }
    }
}
