/*
 * Defers a call into XxxActivity with a captured position, so the call can be posted and run
 * later. Mode 0 goes to onFocusIndexChanged and any other mode to onFocusStateChanged. The
 * position is the value current when the runnable was created.
 */
package com.Brileren.supremoplay;

public final class FocusScrollRunnable implements Runnable {
    public final int mode;
    public final XxxActivity activity;
    public final int position;

    public FocusScrollRunnable(XxxActivity xxxActivity, int position, int mode) {
        this.mode = mode;
        this.activity = xxxActivity;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                XxxActivity.onFocusIndexChanged(this.activity, this.position);
                return;
            default:
                XxxActivity.onFocusStateChanged(this.activity, this.position);
                return;
        }
    }
}
