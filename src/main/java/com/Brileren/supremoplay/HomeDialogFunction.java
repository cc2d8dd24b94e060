package com.Brileren.supremoplay;

import android.app.AlertDialog;
import android.app.Dialog;

import androidx.appcompat.app.j_2;

import z1.l_2;

/**
 * Dialog and owner are cast according to the mode. invoke's argument must be a NotificationItem
 * for mode 0 and an Integer otherwise, and the handler's result is returned.
 */
public final class HomeDialogFunction implements l_2 {
    public final int mode;
    public final Dialog dialog;
    public final Object owner;

    public HomeDialogFunction(Dialog dialog, Object obj, int i) {
        this.mode = i;
        this.dialog = dialog;
        this.owner = obj;
    }

    @Override // z1.l_2
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                return HomeActivity.onNotificationItemSelected((AlertDialog) this.dialog, (HomeActivity) this.owner, (NotificationItem) obj);
            default:
                return JogosDiaActivity.dismissAndSelectChannel((j_2) this.dialog, (l_2) this.owner, (Integer) obj);
        }
    }
}
