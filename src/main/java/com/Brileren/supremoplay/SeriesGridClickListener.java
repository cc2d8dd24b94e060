/*
 * Routes clicks on a SeriesActivity grid footer to one of two static handlers in
 * SeriesGridAdapter, passing the footer holder and the view. Mode 0 calls onFooterClick and any
 * other mode onFooterCardClick, so two listeners on the same holder can serve different footer
 * views.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class SeriesGridClickListener implements View.OnClickListener {
    public final int mode;
    public final SeriesGridFooterHolder holder;

    public SeriesGridClickListener(SeriesGridFooterHolder footerHolder, int mode) {
        this.mode = mode;
        this.holder = footerHolder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                SeriesActivity.SeriesGridAdapter.onFooterClick(this.holder, view);
                return;
            default:
                SeriesActivity.SeriesGridAdapter.onFooterCardClick(this.holder, view);
                return;
        }
    }
}
