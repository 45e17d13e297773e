/*
 * A FrameLayout that holds references to the status screen's widgets, plus helpers that build
 * styled buttons and text views. The widget fields start null and must be assigned before their
 * getters run. Each getter otherwise calls CodeUtils.throwUninitialized with the field name, and
 * the throw null after it keeps the getter from returning normally. Pixel sizes are derived from
 * the display density.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class StatusView extends FrameLayout {
    public TextView url;
    public Button buttonRegenerate;
    public Button buttonAirPlay;
    public TextView pairingLabel;

    public TextView status;

    public TextView pairingCode;

    public Button buttonExit;
    public ImageView qrCode;
    public Button buttonSettings;
    public TextView offlineHint;
    public final Button createButton(String str) {
        Button button = new Button(getContext());
        button.setText(str);
        button.setAllCaps(false);
        button.setFocusable(true);
        button.setTextSize(18.0f);
        button.setTextColor(Color.WHITE);
        button.setPadding(dpToPx(20.0f), dpToPx(12.0f), dpToPx(20.0f), dpToPx(12.0f));
        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setCornerRadius(dpToPx(12.0f));
        focused.setColor(858641599);
        focused.setStroke(dpToPx(3.0f), -13773633);
        // This fill and the 3dp stroke apply only while focused.
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focused);
        GradientDrawable idle = new GradientDrawable();
        idle.setCornerRadius(dpToPx(12.0f));
        idle.setColor(0);
        idle.setStroke(dpToPx(1.5f), -10855840);
        // The empty state set matches any state, so it must be added after the specific one,
        // because StateListDrawable uses the first state that matches.
        stateListDrawable.addState(new int[0], idle);

        button.setBackground(stateListDrawable);
        // The end margin puts 12dp between buttons. These params take effect when the button sits
        // in a LinearLayout.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginEnd(dpToPx(12.0f));
        button.setLayoutParams(layoutParams);
        return button;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. Example: 3dp at density 1.5 gives
     * 4.5 + 0.5 = 5.
     */
    public final int dpToPx(float dp) {
        return (int) ((dp * getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    public final TextView createTextView(String str, float spSize, int color, boolean bold) {
        TextView textView = new TextView(getContext());
        textView.setText(str);
        textView.setTextColor(color);
        // setTextSize(float) takes scaled pixels, so spSize is passed through without conversion.
        textView.setTextSize(spSize);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return textView;
    }

    public final float spToPx(float spSize) {
        // Unlike dpToPx, this returns an unrounded float from TypedValue.applyDimension with unit
        // COMPLEX_UNIT_SP.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spSize, getContext().getResources().getDisplayMetrics());
    }

    public final Button getButtonAirPlay() {
        Button button = this.buttonAirPlay;
        if (button != null) {
            return button;
        }
        CodeUtils.throwUninitialized("buttonAirPlay");
        throw null;
    }

    public final Button getButtonExit() {
        Button button = this.buttonExit;
        if (button != null) {
            return button;
        }
        CodeUtils.throwUninitialized("buttonExit");
        throw null;
    }

    public final Button getButtonRegenerate() {
        Button button = this.buttonRegenerate;
        if (button != null) {
            return button;
        }
        CodeUtils.throwUninitialized("buttonRegenerate");
        throw null;
    }

    public final Button getButtonSettings() {
        Button button = this.buttonSettings;
        if (button != null) {
            return button;
        }
        CodeUtils.throwUninitialized("buttonSettings");
        throw null;
    }

    public final List<Button> getFocusableButtons() {
        // The getters throw if any of the four buttons is unset, hidden buttons included.
        Iterable buttons = ListsKt.listOf(new Button[]{getButtonAirPlay(), getButtonRegenerate(), getButtonSettings(), getButtonExit()});
        ArrayList arrayList = new ArrayList();
        Iterator it = buttons.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            // Only visible buttons are kept, in the fixed order AirPlay, Regenerate,
            // Settings, Exit.
            if (((Button) next).getVisibility() == View.VISIBLE) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    public final TextView getOfflineHint() {
        TextView textView = this.offlineHint;
        if (textView != null) {
            return textView;
        }
        CodeUtils.throwUninitialized("offlineHint");
        throw null;
    }

    public final TextView getPairingCode() {
        TextView textView = this.pairingCode;
        if (textView != null) {
            return textView;
        }
        CodeUtils.throwUninitialized("pairingCode");
        throw null;
    }

    public final TextView getPairingLabel() {
        TextView textView = this.pairingLabel;
        if (textView != null) {
            return textView;
        }
        CodeUtils.throwUninitialized("pairingLabel");
        throw null;
    }

    public final ImageView getQrCode() {
        ImageView imageView = this.qrCode;
        if (imageView != null) {
            return imageView;
        }
        CodeUtils.throwUninitialized("qrCode");
        throw null;
    }

    public final TextView getStatus() {
        TextView textView = this.status;
        if (textView != null) {
            return textView;
        }
        CodeUtils.throwUninitialized("status");
        throw null;
    }

    public final TextView getUrl() {
        TextView textView = this.url;
        if (textView != null) {
            return textView;
        }
        CodeUtils.throwUninitialized("url");
        throw null;
    }

    /**
     * Only calls the FrameLayout constructor; no child views are created and no fields are set
     * here.
     */
    public StatusView(Context context) {
        super(context);
    }
}
