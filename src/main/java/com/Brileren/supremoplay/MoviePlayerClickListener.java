/*
 * Click listener for MoviePlayerActivity, each call getting the activity and the clicked view.
 * Types 0 and 1 reach the click handlers in the next-episode fetch callbacks (onSuccess and
 * onResponse). Type 2 cancels auto-play, and any other value starts auto-play of the next episode.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class MoviePlayerClickListener implements View.OnClickListener {

    public final int type;

    public final MoviePlayerActivity activity;

    public MoviePlayerClickListener(MoviePlayerActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                MoviePlayerActivity$fetchNextEpisodeInfo$1$1.onSuccess$lambda$0(this.activity, view);
                return;
            case 1:
                MoviePlayerActivity$fetchNextEpisodeInfo$1$2.onResponse$lambda$0(this.activity, view);
                return;
            case 2:
                MoviePlayerActivity.cancelAutoPlay$lambda$11(this.activity, view);
                return;
            default:
                MoviePlayerActivity.startAutoPlayNextEpisode$lambda$10(this.activity, view);
                return;
        }
    }
}
