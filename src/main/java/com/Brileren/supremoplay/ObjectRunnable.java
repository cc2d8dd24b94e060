/*
 * Runs deferred work against one of five targets, with mode choosing the static call and the
 * single Object target cast to match. Mode 0 calls playAutoplayEpisode for
 * SeriesDetailActivityNew, mode 1 runSoftRetry on a playback controller, mode 2 restartStream on a
 * LiveTvActivity, mode 3 selectTitleFocus on a search view holder, and any other mode focusButton
 * on a Button.
 */
package com.Brileren.supremoplay;

import android.widget.Button;

public final class ObjectRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public ObjectRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                SeriesDetailActivityNew$loadSeriesData$1.playAutoplayEpisode((SeriesDetailActivityNew) this.target);
                return;
            case 1:
                ChannelsLivePlaybackController.runSoftRetry((ChannelsLivePlaybackController) this.target);
                return;
            case 2:
                LiveTvActivity.restartStream((LiveTvActivity) this.target);
                return;
            case 3:
                SearchAdapter.SearchViewHolder.selectTitleFocus((SearchAdapter.SearchViewHolder) this.target);
                return;
            default:
                StoreActivity.focusButton((Button) this.target);
                return;
        }
    }
}
