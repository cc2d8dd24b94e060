/*
 * Adapts two dialog callbacks to Kotlin's Function1, so they can be passed where a one-argument
 * lambda is expected. Mode 0 handles a chosen NotificationItem in HomeActivity. Any other mode
 * gives JogosDiaActivity an Integer along with a nested Function1 held in owner.
 */
package com.Brileren.supremoplay;

import android.app.AlertDialog;
import android.app.Dialog;

import kotlin.jvm.functions.Function1;

public final class HomeDialogFunction implements Function1 {
    public final int mode;
    public final Dialog dialog;
    public final Object owner;

    public HomeDialogFunction(Dialog dialog, Object owner, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                // The raw fields and argument are cast per mode, so their types must match the
                // mode or the call throws ClassCastException. Mode 0 needs a framework
                // AlertDialog, and the other mode needs an AndroidX one.
                return HomeActivity.onNotificationItemSelected((AlertDialog) this.dialog, (HomeActivity) this.owner, (NotificationItem) obj);
            default:
                return JogosDiaActivity.dismissAndSelectChannel((androidx.appcompat.app.AlertDialog) this.dialog, (Function1) this.owner, (Integer) obj);
        }
    }
}
