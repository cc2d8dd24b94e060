package com.Brileren.supremoplay;

import android.view.View;

import androidx.appcompat.app.j_2;

/**
 * Dialogs on several screens share this one listener, and the mode picks the handler.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final int mode;
    public final j_2 activity;

    public ActivityClickListener(j_2 dialog, int i) {
        this.mode = i;
        this.activity = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ChannelsActivity.handleExitConfirmation(this.activity, view);
                return;
            case 1:
                JogosDiaActivity.dismissConfirmationDialog(this.activity, view);
                return;
            case 2:
                JogosDiaActivity.dismissChannelDialog(this.activity, view);
                return;
            case 3:
                SettingsActivity.onDismissDialogClick(this.activity, view);
                return;
            // Mode 4 and every unlisted value land here, so a wrong mode calls the store handler
            // instead of failing.
            default:
                StoreActivity.dismissDialog(this.activity, view);
                return;
        }
    }
}
