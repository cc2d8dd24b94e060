/*
 * Runnable that hands a stored integer to a view or an activity when run. The target is typed as
 * KeyEvent.Callback, which TextView and activities both implement, and it is cast according to the
 * type code. Type 0 sends the value to a ChannelsActivity TextView handler, 1 to HomeActivity and
 * 2 to MoviesActivity; any other value goes to PreloadActivity.
 */
package com.Brileren.supremoplay;

import android.view.KeyEvent;
import android.widget.TextView;

public final class CallbackRunnable implements Runnable {

    public final int type;

    public final KeyEvent.Callback target;

    /**
     * The value is passed unchanged; its meaning depends on the handler the type code selects.
     */
    public final int value;

    public CallbackRunnable(KeyEvent.Callback target, int value, int type) {
        this.type = type;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ChannelsActivity.updateNowLineRunnable$lambda$50((TextView) this.target, this.value);
                return;
            case 1:
                HomeActivity.onIndexPosted((HomeActivity) this.target, this.value);
                return;
            case 2:
                MoviesActivity.scrollGridContainerToTop$lambda$18((MoviesActivity) this.target, this.value);
                return;
            default:
                PreloadActivity.onValuePosted((PreloadActivity) this.target, this.value);
                return;
        }
    }
}
