/*
 * Routes focus changes on an indexed button to a styling handler: mode 0 in HomeActivity, mode 1
 * for SettingsActivity's logout button, and any other mode for StoreActivity's download style. No
 * activity is held, so each handler works only from the index, the captured button, the view and
 * the focus flag.
 */
package com.Brileren.supremoplay;

import android.view.View;
import android.widget.Button;

public final class IndexedButtonFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final int index;
    public final Button button;

    public IndexedButtonFocusListener(int index, Button button, int mode) {
        this.mode = mode;
        this.index = index;
        this.button = button;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.mode) {
            case 0:
                HomeActivity.onIndexedButtonFocusChanged(this.index, this.button, view, hasFocus);
                return;
            case 1:
                SettingsActivity.onLogoutButtonFocusChanged(this.index, this.button, view, hasFocus);
                return;
            default:
                StoreActivity.applyDownloadFocusStyle(this.index, this.button, view, hasFocus);
                return;
        }
    }
}
