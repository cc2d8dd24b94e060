/*
 * Forwards a click to FavoritesActivity.onBackButtonClick for mode 0 and to
 * LoginActivity.onLoginClick for every other mode, passing the stored activity and the view.
 */
package com.Brileren.supremoplay;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class AppActivityClickListener implements View.OnClickListener {
    public final int mode;
    public final AppCompatActivity activity;

    public AppActivityClickListener(AppCompatActivity appCompatActivity, int mode) {
        this.mode = mode;
        this.activity = appCompatActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // The activity is cast to the type the chosen mode expects. Mode 0 with anything
                // but a FavoritesActivity, or any other mode with anything but a LoginActivity,
                // throws ClassCastException on click rather than at construction.
                FavoritesActivity.onBackButtonClick((FavoritesActivity) this.activity, view);
                return;
            default:
                LoginActivity.onLoginClick((LoginActivity) this.activity, view);
                return;
        }
    }
}
