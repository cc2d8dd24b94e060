/*
 * Forwards focus changes on a dialog button to a styling handler in SettingsActivity or
 * StoreActivity, chosen by mode. The drawable, position and button captured at construction are
 * sent with each call, together with the focused view and the new focus state. Each instance
 * therefore stays bound to one button and its background.
 */
package com.Brileren.supremoplay;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

public final class ButtonFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final GradientDrawable drawable;
    public final int position;
    public final Button button;

    public ButtonFocusListener(GradientDrawable gradientDrawable, int position, Button button, int mode) {
        this.mode = mode;
        this.drawable = gradientDrawable;
        this.position = position;
        this.button = button;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.mode) {
            case 0:
                SettingsActivity.onDialogButtonFocusChanged(this.drawable, this.position, this.button, view, hasFocus);
                return;
            case 1:
                StoreActivity.applyDialogFocusStyle(this.drawable, this.position, this.button, view, hasFocus);
                return;
            // Modes other than 0 and 1 all reach applyDialogButtonFocusStyle. This is a different
            // handler from mode 1's applyDialogFocusStyle, even though both take the same
            // arguments.
            default:
                StoreActivity.applyDialogButtonFocusStyle(this.drawable, this.position, this.button, view, hasFocus);
                return;
        }
    }
}
