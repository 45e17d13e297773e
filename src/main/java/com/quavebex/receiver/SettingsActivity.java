/*
 * Settings screen built in code: onCreate gets a PrefsStore, makes one row per option, and gives
 * each row a SettingsClickListener whose byte tag from 0 to 5 picks its action. Widgets that show
 * values are kept in fields so that refreshUi can later write the current preference values back
 * into them. onCreate sets up prefs first, then the widgets, then the content view, and only then
 * calls refreshUi.
 */
package com.quavebex.receiver;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import unnamed.CodeUtils;
import unnamed.DirectRuntime;
import unnamed.Pair;
import unnamed.PrefsStore;
import unnamed.SettingsClickListener;

/** 设置页面：配对、端口、屏幕常亮、诊断日志与校准。 */
public final class SettingsActivity extends Activity {

    /**
     * Assigned at the start of onCreate, before any widget reads it.
     */
    public PrefsStore prefs;

    public Switch pairingSwitch;
    public TextView portLabel;
    public Switch keepScreenOnSwitch;

    public Switch diagLogSwitch;
    public TextView calibrationText;

    /**
     * Reads pairing, screen-on, diagnostic log, port and calibration from prefs and pushes them
     * into the widgets. It must run only after onCreate has assigned every widget field, or it
     * dereferences null.
     */
    public final void refreshUi() {
        pairingSwitch.setChecked(prefs.isPairingEnabled());
        keepScreenOnSwitch.setChecked(
                ((SharedPreferences) prefs.storage).getBoolean("keep_screen_on", true));
        diagLogSwitch.setChecked(
                ((SharedPreferences) prefs.storage).getBoolean("diagnostic_log", false));
        portLabel.setText(getString(R.string.settings_port_value, prefs.getPort()));
        // A null pair means no saved calibration; the default message then shows CodeUtils'
        // default first value divided by 100, e.g. 150 becomes "1.50", while a saved pair is shown
        // without scaling.
        Pair<?, ?> calibration = prefs.loadCalibration();
        calibrationText.setText(calibration != null
                ? getString(R.string.settings_calibration_value,
                        formatTwoDecimals(((Number) calibration.first).doubleValue()),
                        formatTwoDecimals(((Number) calibration.second).doubleValue()))
                : getString(R.string.settings_calibration_default,
                        formatTwoDecimals(
                                ((Number) CodeUtils.defaultCalibration(this).first).doubleValue() / 100.0)));
    }

    /**
     * Locale.ROOT always gives a '.' separator, e.g. 0.5 becomes "0.50" even on devices set to a
     * locale that uses a decimal comma.
     */
    public static String formatTwoDecimals(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // wrapContext is called with this Activity; the switches created below read their initial
        // state from it.
        prefs = DirectRuntime.INSTANCE.wrapContext(this);

        Pair<ScrollView, LinearLayout> layout = CodeUtils.createRoot(this);
        ScrollView scroll = layout.first;
        LinearLayout root = layout.second;

        root.addView(CodeUtils.makeTitle(this, getString(R.string.settings_title)));

        // 配对开关
        pairingSwitch = CodeUtils.makeSwitch(this, prefs.isPairingEnabled());
        View pairingRow = CodeUtils.makeRow(this, getString(R.string.settings_pairing),
                getString(R.string.settings_pairing_desc), pairingSwitch);
        pairingRow.setOnClickListener(new SettingsClickListener(this, (byte) 0));
        root.addView(pairingRow);

        // 重新生成
        View regenRow = CodeUtils.makeRow(this, getString(R.string.settings_regenerate),
                getString(R.string.settings_regenerate_desc), null);
        regenRow.setOnClickListener(new SettingsClickListener(this, (byte) 1));
        root.addView(regenRow);

        // 端口
        portLabel = CodeUtils.makeValueText(this, "", 18f, 0xFF2DD4BF, true);
        View portRow = CodeUtils.makeRow(this, getString(R.string.settings_port), null, portLabel);
        portRow.setOnClickListener(new SettingsClickListener(this, (byte) 2));
        root.addView(portRow);

        // 保持屏幕常亮
        keepScreenOnSwitch = CodeUtils.makeSwitch(this,
                ((SharedPreferences) prefs.storage).getBoolean("keep_screen_on", true));
        View keepRow = CodeUtils.makeRow(this, getString(R.string.settings_keep_screen_on),
                getString(R.string.settings_keep_screen_on_desc), keepScreenOnSwitch);
        keepRow.setOnClickListener(new SettingsClickListener(this, (byte) 3));
        root.addView(keepRow);

        // 诊断日志
        diagLogSwitch = CodeUtils.makeSwitch(this,
                ((SharedPreferences) prefs.storage).getBoolean("diagnostic_log", false));
        View diagRow = CodeUtils.makeRow(this, getString(R.string.settings_diag_log),
                getString(R.string.settings_diag_log_desc), diagLogSwitch);
        diagRow.setOnClickListener(new SettingsClickListener(this, (byte) 4));
        root.addView(diagRow);

        // 校准：分栏标题 + 当前值
        root.addView(CodeUtils.makeHeader(this, getString(R.string.settings_calibration)));
        // Left blank here and filled by refreshUi from either the saved or the default
        // calibration.
        calibrationText = CodeUtils.makeText(this, "");
        root.addView(calibrationText);

        // 重置校准
        View calRow = CodeUtils.makeRow(this, getString(R.string.settings_reset_calibration),
            getString(R.string.settings_reset_calibration_desc), null);
        // Tag 5 is the last action index; rows and tags correspond one to one in the order they
        // are added.
        calRow.setOnClickListener(new SettingsClickListener(this, (byte) 5));
        root.addView(calRow);

        setContentView(scroll);
        // Runs after every field is assigned, so the displayed values come from prefs at this
        // moment.
        refreshUi();
    }
}
