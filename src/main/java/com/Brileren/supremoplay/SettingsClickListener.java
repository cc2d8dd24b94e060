/*
 * Dispatches clicks from SettingsActivity's controls to five static handlers, chosen by mode and
 * given the activity and the view. Modes 0 to 3 map in order to logout, clear cache, about and
 * check update.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class SettingsClickListener implements View.OnClickListener {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity settingsActivity, int mode) {
        this.mode = mode;
        this.activity = settingsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                SettingsActivity.onLogoutClick(this.activity, view);
                return;
            case 1:
                SettingsActivity.onClearCacheClick(this.activity, view);
                return;
            case 2:
                SettingsActivity.onAboutClick(this.activity, view);
                return;
            case 3:
                SettingsActivity.onCheckUpdateClick(this.activity, view);
                return;
            // Every remaining mode, not just 4, reaches onUpdateClick, so a mistyped mode triggers
            // the update handler without any error.
            default:
                SettingsActivity.onUpdateClick(this.activity, view);
                return;
        }
    }
}
