/*
 * Connects SeriesDetailActivityNew's buttons to their static handlers: mode 0 is play, mode 1 is
 * seasons, and every other mode is favorite. The activity reference and the clicked view are
 * passed unchanged, so instances for different buttons differ only in mode.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class SeriesDetailClickListener implements View.OnClickListener {
    public final int mode;
    public final SeriesDetailActivityNew activity;

    public SeriesDetailClickListener(SeriesDetailActivityNew seriesDetailActivityNew, int mode) {
        this.mode = mode;
        this.activity = seriesDetailActivityNew;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                SeriesDetailActivityNew.onPlayClick(this.activity, view);
                return;
            case 1:
                SeriesDetailActivityNew.onSeasonsClick(this.activity, view);
                return;
            default:
                SeriesDetailActivityNew.onFavoriteClick(this.activity, view);
                return;
        }
    }
}
