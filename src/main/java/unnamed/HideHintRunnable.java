/*
 * Runnable that performs one of two UI actions on a DirectActivity, chosen by kind: kind 0 calls
 * updateUi(false), and any other kind hides the activity's hint view.
 */
package unnamed;

import android.view.View;

import com.quavebex.direct.android.DirectActivity;

public final class HideHintRunnable implements Runnable {
    public final byte kind;
    public final DirectActivity activity;

    public HideHintRunnable(DirectActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        byte b = this.kind;
        DirectActivity diThis = this.activity;
        switch (b) {
            case 0:
                diThis.updateUi(false);
                return;
            default:
                View view = diThis.hint;
                if (view != null) {
                    // Unlike INVISIBLE, GONE also stops the hint taking layout space.
                    view.setVisibility(View.GONE);
                    return;
                } else {
                    // A hint that was never set is reported as an uninitialized property; this
                    // branch never completes normally.
                    CodeUtils.throwUninitialized("hint");
                    throw null;
                }
        }
    }
}
