/*
 * Wraps a focus request on a RecyclerView as a Runnable, so it can be posted and run later. Mode 0
 * calls HomeActivity.focusFirstNotification, and any other mode calls
 * JogosDiaActivity.requestFirstChannelFocus, both with the captured list.
 */
package com.Brileren.supremoplay;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerViewRunnable implements Runnable {
    public final int mode;
    public final RecyclerView view;

    public RecyclerViewRunnable(RecyclerView recyclerView, int mode) {
        this.mode = mode;
        this.view = recyclerView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                HomeActivity.focusFirstNotification(this.view);
                return;
            default:
                JogosDiaActivity.requestFirstChannelFocus(this.view);
                return;
        }
    }
}
