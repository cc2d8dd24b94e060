/*
 * Runnable for handlers that need two captured values, both held as Object and cast at run time
 * according to the type code. Types 0 to 4 select ChannelsActivity channel playback, entering a
 * section on the live playback controller, the HomeActivity copy-categories dialog,
 * PreloadActivity version info, and a scheduled search. Any other value loads more SeriesActivity
 * content.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class DispatchRunnable implements Runnable {

    public final int type;

    public final Object first;

    public final Object second;

    public DispatchRunnable(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // If first or second has the wrong class for the type code, the failure is a
        // ClassCastException here, not when the runnable is built.
        switch (this.type) {
            case 0:
                ChannelsActivity.playChannel$lambda$51((ChannelsActivity) this.first, (LiveStream) this.second);
                return;
            case 1:
                ChannelsLivePlaybackController.enterSection$lambda$25((ChannelsLivePlaybackController) this.first, (String) this.second);
                return;
            case 2:
                HomeActivity.showCopyCategoriesDialog$lambda$132((HomeActivity) this.first, (View) this.second);
                return;
            case 3:
                PreloadActivity.fetchVersionInfoIfAvailable$lambda$28$lambda$27$lambda$26((PreloadActivity) this.first, (String) this.second);
                return;
            case 4:
                SearchActivity.scheduleSearch$lambda$9((SearchActivity) this.first, (String) this.second);
                return;
            default:
                SeriesActivity.loadMoreContent$lambda$1((SeriesActivity) this.first, (String) this.second);
                return;
        }
    }
}
