/*
 * The direct screen, built in code: a black full-screen PageView that draws the engine's frames,
 * under a StatusView overlay with the server status, its addresses and the QR code of the first
 * one, the pairing code, an offline hint and the AirPlay, Regenerate, Settings and Exit buttons.
 * From onResume until onDestroy it is DirectRuntime.activity, so TypedHandler kind 7 hands it the
 * engine's status and frames on the main thread. The overlay gives way while a connected client has
 * a scene on screen; any key or touch brings it back for a while.
 */
package com.quavebex.direct.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quavebex.receiver.R;

import java.util.List;

import unnamed.ButtonClickListener;
import unnamed.ConnectionState;
import unnamed.DirectRuntime;
import unnamed.FrameState;
import unnamed.HideHintRunnable;
import unnamed.NavigationClickListener;
import unnamed.PageView;
import unnamed.SafeLazy;
import unnamed.StatusView;
import unnamed.TypedHandler;
import unnamed.ViewInvalidateTask;
import unnamed.WindowUtil;

public final class DirectActivity extends Activity {
    private static final int TEXT = 0xFFE6E6EA;
    private static final int ACCENT = 0xFF2DD4BF;
    /** How long the hint stays, and how long the controls stay over a scene without input. */
    private static final long HINT_MS = 5000L;
    private static final long CONTROLS_MS = 8000L;

    /** Hidden by HideHintRunnable kind 1 a few seconds after the screen resumes. */
    public View hint;
    private PageView pageView;
    private StatusView statusView;

    private final HideHintRunnable hideControls = new HideHintRunnable(this, (byte) 0);
    private final HideHintRunnable hideHint = new HideHintRunnable(this, (byte) 1);
    /** From the last status: a client has finished its hello. */
    private boolean connected;
    /** The controls are out of the way because a connected client shows (or blanks) a scene. */
    private boolean contentShown;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        pageView = new PageView(this);
        root.addView(pageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        StatusView overlay = new StatusView(this);
        statusView = overlay;
        overlay.setBackgroundColor(0xE6000000);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        overlay.status = overlay.createTextView(getString(R.string.direct_status_starting), 26f, TEXT, true);
        column.addView(overlay.status);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.HORIZONTAL);
        info.setGravity(Gravity.CENTER_VERTICAL);
        info.setPadding(0, overlay.dpToPx(24f), 0, 0);
        overlay.qrCode = new ImageView(this);
        int qrSize = overlay.dpToPx(200f);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(qrSize, qrSize);
        qrParams.setMarginEnd(overlay.dpToPx(32f));
        overlay.qrCode.setVisibility(View.GONE);
        info.addView(overlay.qrCode, qrParams);
        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        overlay.url = overlay.createTextView("", 22f, ACCENT, true);
        overlay.pairingLabel = overlay.createTextView(getString(R.string.direct_pairing_label), 18f, TEXT, false);
        overlay.pairingLabel.setPadding(0, overlay.dpToPx(16f), 0, 0);
        overlay.pairingCode = overlay.createTextView("", 44f, 0xFFFFFFFF, true);
        overlay.offlineHint = overlay.createTextView(getString(R.string.direct_offline), 18f, 0xFFFBBF24, false);
        details.addView(overlay.url);
        details.addView(overlay.pairingLabel);
        details.addView(overlay.pairingCode);
        details.addView(overlay.offlineHint);
        overlay.pairingLabel.setVisibility(View.GONE);
        overlay.pairingCode.setVisibility(View.GONE);
        overlay.offlineHint.setVisibility(View.GONE);
        info.addView(details);
        column.addView(info);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(0, overlay.dpToPx(32f), 0, 0);
        overlay.buttonAirPlay = overlay.createButton(getString(R.string.direct_airplay));
        overlay.buttonRegenerate = overlay.createButton(getString(R.string.direct_regenerate));
        overlay.buttonSettings = overlay.createButton(getString(R.string.direct_settings));
        overlay.buttonExit = overlay.createButton(getString(R.string.direct_exit));
        // The AirPlay receiver is an optional class; without it (the lite build) the button is
        // hidden.
        Class<?> airplay = (Class<?>) new SafeLazy(new TypedHandler((byte) 3)).getValue();
        if (airplay != null) {
            overlay.buttonAirPlay.setOnClickListener(new NavigationClickListener(this, airplay, (byte) 1));
        } else {
            overlay.buttonAirPlay.setVisibility(View.GONE);
        }
        overlay.buttonRegenerate.setOnClickListener(new ButtonClickListener(this, (byte) 0));
        overlay.buttonRegenerate.setVisibility(View.GONE);
        overlay.buttonSettings.setOnClickListener(new ButtonClickListener(this, (byte) 1));
        overlay.buttonExit.setOnClickListener(new ButtonClickListener(this, (byte) 2));
        buttons.addView(overlay.buttonAirPlay);
        buttons.addView(overlay.buttonRegenerate);
        buttons.addView(overlay.buttonSettings);
        buttons.addView(overlay.buttonExit);
        column.addView(buttons);
        overlay.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView hintText = overlay.createTextView(getString(R.string.direct_hint), 16f, 0xFF9A9AA0, false);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hintParams.bottomMargin = overlay.dpToPx(24f);
        root.addView(hintText, hintParams);
        hint = hintText;
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowUtil.setEdgeToEdge(getWindow());
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (((SharedPreferences) DirectRuntime.wrapContext(this).storage).getBoolean("keep_screen_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        DirectRuntime.activity = this;
        // Builds the engine if there is none; otherwise re-sends the pairing state, so a status
        // sent while this screen was not yet registered, or a code made in Settings, shows now.
        DirectRuntime.configure(this);
        pageView.paused = false;
        if (hint.getVisibility() == View.VISIBLE) {
            DirectRuntime.mainHandler.postDelayed(hideHint, HINT_MS);
        }
        updateUi(!contentShown);
    }

    @Override
    public final void onPause() {
        pageView.paused = true;
        DirectRuntime.mainHandler.removeCallbacks(hideControls);
        DirectRuntime.mainHandler.removeCallbacks(hideHint);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        if (DirectRuntime.activity == this) {
            DirectRuntime.activity = null;
        }
        super.onDestroy();
    }

    /** Shows or hides the overlay. Shown over a scene, it hides itself again after a while. */
    public void updateUi(boolean showControls) {
        DirectRuntime.mainHandler.removeCallbacks(hideControls);
        StatusView overlay = statusView;
        overlay.setVisibility(showControls ? View.VISIBLE : View.GONE);
        if (showControls) {
            if (overlay.findFocus() == null) {
                List<Button> buttons = overlay.getFocusableButtons();
                if (!buttons.isEmpty()) buttons.get(0).requestFocus();
            }
            if (contentShown) DirectRuntime.mainHandler.postDelayed(hideControls, CONTROLS_MS);
        }
    }

    /** The engine's status, on the main thread (TypedHandler kind 7). */
    public void onStatus(ConnectionState state) {
        StatusView overlay = statusView;
        connected = state.clientConnected;
        if (!state.running) {
            overlay.getStatus().setText(R.string.direct_status_stopped);
        } else if (state.clientConnected) {
            overlay.getStatus().setText(state.clientLabel != null
                    ? getString(R.string.direct_status_connected_label, state.clientLabel)
                    : getString(R.string.direct_status_connected));
        } else {
            overlay.getStatus().setText(getString(R.string.direct_status_listening, state.port));
        }
        List addresses = state.addresses;
        StringBuilder urls = new StringBuilder();
        for (Object address : addresses) {
            if (urls.length() > 0) urls.append('\n');
            urls.append(address);
        }
        overlay.getUrl().setText(urls);
        overlay.getUrl().setVisibility(addresses.isEmpty() ? View.GONE : View.VISIBLE);
        String first = addresses.isEmpty() ? null : (String) addresses.get(0);
        overlay.getQrCode().setImageBitmap(first != null ? renderQr(first, overlay.dpToPx(200f)) : null);
        overlay.getQrCode().setVisibility(first != null ? View.VISIBLE : View.GONE);
        int pairing = state.pairingRequired ? View.VISIBLE : View.GONE;
        overlay.getPairingLabel().setVisibility(pairing);
        overlay.getPairingCode().setVisibility(pairing);
        overlay.getPairingCode().setText(state.pairingCode);
        overlay.getButtonRegenerate().setVisibility(pairing);
        overlay.getOfflineHint().setVisibility(state.running && addresses.isEmpty() ? View.VISIBLE : View.GONE);
        refreshControls();
    }

    /** The engine's frame (null for none), on the main thread; redraws are coalesced. */
    public void onFrame(FrameState frame) {
        PageView view = pageView;
        view.pageState = frame;
        if (!view.invalidatePending) {
            view.invalidatePending = true;
            view.postOnAnimation(new ViewInvalidateTask(view, (byte) 0));
        }
        refreshControls();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            // A key on hidden controls only brings them back; on shown ones it restarts their
            // timer.
            if (statusView.getVisibility() != View.VISIBLE) {
                updateUi(true);
                return true;
            }
            if (contentShown) updateUi(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && statusView.getVisibility() != View.VISIBLE) {
            updateUi(true);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void refreshControls() {
        FrameState frame = pageView.pageState;
        boolean content = connected && frame != null && (frame.scene != null || frame.hidden);
        if (content != contentShown) {
            contentShown = content;
            updateUi(!content);
        }
    }

    /** Black modules on white, with the library's quiet zone; null if the text does not fit. */
    private static Bitmap renderQr(String text, int size) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        } catch (WriterException e) {
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
