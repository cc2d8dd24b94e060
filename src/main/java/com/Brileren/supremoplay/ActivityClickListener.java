/*
 * Routes a click to one of five static dialog handlers across four activities, chosen by the
 * integer mode fixed at construction. The stored AndroidX dialog and the clicked view are passed
 * through unchanged, and the listener holds no other state.
 */
package com.Brileren.supremoplay;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class ActivityClickListener implements View.OnClickListener {
    public final int mode;
    public final AlertDialog dialog;

    public ActivityClickListener(AlertDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ChannelsActivity.handleExitConfirmation(this.dialog, view);
                return;
            case 1:
                JogosDiaActivity.dismissConfirmationDialog(this.dialog, view);
                return;
            case 2:
                JogosDiaActivity.dismissChannelDialog(this.dialog, view);
                return;
            case 3:
                SettingsActivity.onDismissDialogClick(this.dialog, view);
                return;
            // Any mode other than 0 to 3, including negative values, falls through to
            // StoreActivity.dismissDialog, so an out-of-range mode never throws here.
            default:
                StoreActivity.dismissDialog(this.dialog, view);
                return;
        }
    }
}
