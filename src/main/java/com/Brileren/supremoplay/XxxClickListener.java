/*
 * Routes clicks within XxxActivity to five static handlers, keyed by mode: 0 is the primary view,
 * 1 the next page, 2 the movies tab and 3 the secondary view. The activity and the clicked view
 * pass through unchanged.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class XxxClickListener implements View.OnClickListener {
    public final int mode;
    public final XxxActivity activity;

    public XxxClickListener(XxxActivity xxxActivity, int mode) {
        this.mode = mode;
        this.activity = xxxActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                XxxActivity.onPrimaryViewClick(this.activity, view);
                return;
            case 1:
                XxxActivity.onNextPageClick(this.activity, view);
                return;
            case 2:
                XxxActivity.onMoviesTabClick(this.activity, view);
                return;
            case 3:
                XxxActivity.onSecondaryViewClick(this.activity, view);
                return;
            // The series tab handler also catches any mode outside 0 to 3, so it is the fallback
            // for unknown values.
            default:
                XxxActivity.onSeriesTabClick(this.activity, view);
                return;
        }
    }
}
