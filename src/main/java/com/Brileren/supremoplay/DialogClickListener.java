/*
 * Dispatches a click to one of five HomeActivity handlers, each named for dismissing a different
 * dialog, with mode picking the handler. It holds the framework android.app.AlertDialog, not the
 * AndroidX one in ActivityClickListener, so the two listeners cannot be swapped.
 */
package com.Brileren.supremoplay;

import android.app.AlertDialog;
import android.view.View;

public final class DialogClickListener implements View.OnClickListener {
    public final int mode;
    public final AlertDialog dialog;

    public DialogClickListener(AlertDialog alertDialog, int mode) {
        this.mode = mode;
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                HomeActivity.dismissPinDialogClick(this.dialog, view);
                return;
            case 1:
                HomeActivity.dismissStoreClick(this.dialog, view);
                return;
            case 2:
                HomeActivity.dismissNotificationsClick(this.dialog, view);
                return;
            case 3:
                HomeActivity.dismissUpdateClick(this.dialog, view);
                return;
            // Any mode above 3 or below 0 lands on dismissDetailClick.
            default:
                HomeActivity.dismissDetailClick(this.dialog, view);
                return;
        }
    }
}
