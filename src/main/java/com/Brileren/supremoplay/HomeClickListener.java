/*
 * Dispatches clicks from HomeActivity's buttons to one of eight static handlers, with mode
 * selecting which. The activity and the clicked view pass straight through. Modes 0 to 6 map in
 * order to quick Xxx, notifications, store, favorites, search, refresh and update.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class HomeClickListener implements View.OnClickListener {
    public final int mode;
    public final HomeActivity activity;

    public HomeClickListener(HomeActivity homeActivity, int mode) {
        this.mode = mode;
        this.activity = homeActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                HomeActivity.onQuickXxxButtonClick(this.activity, view);
                return;
            case 1:
                HomeActivity.onNotificationsButtonClick(this.activity, view);
                return;
            case 2:
                HomeActivity.onStoreButtonClick(this.activity, view);
                return;
            case 3:
                HomeActivity.onFavoritesButtonClick(this.activity, view);
                return;
            case 4:
                HomeActivity.onSearchButtonClick(this.activity, view);
                return;
            case 5:
                HomeActivity.onRefreshButtonClick(this.activity, view);
                return;
            case 6:
                HomeActivity.onUpdateButtonClick(this.activity, view);
                return;
            // Every other mode, including 7 and any negative value, reaches the settings handler.
            // A new button therefore needs its own case added above this default, not just the
            // next free number.
            default:
                HomeActivity.onSettingsButtonClick(this.activity, view);
                return;
        }
    }
}
