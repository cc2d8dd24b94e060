/*
 * Routes focus changes on HomeActivity views to one of three static handlers. Each call passes the
 * captured position first, then the activity, the view and the focus flag. Mode 0 serves header
 * buttons, mode 1 category chips, and every other value dialog buttons.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class HomeFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    /**
     * The position is fixed per instance, so each indexed view needs its own listener to report
     * which index gained or lost focus.
     */
    public final int position;
    public final HomeActivity activity;

    public HomeFocusListener(HomeActivity homeActivity, int position, int mode) {
        this.mode = mode;
        this.activity = homeActivity;
        this.position = position;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.mode) {
            case 0:
                HomeActivity.onHeaderButtonFocusChanged(this.position, this.activity, view, hasFocus);
                return;
            case 1:
                HomeActivity.onCategoryChipFocusChanged(this.position, this.activity, view, hasFocus);
                return;
            default:
                HomeActivity.onDialogButtonFocusChanged(this.position, this.activity, view, hasFocus);
                return;
        }
    }

    // Always uses the dialog button focus handler
    public HomeFocusListener(HomeActivity homeActivity, int position) {
        // The value 2 is simply one that reaches the default branch; any value other than 0 or 1
        // would behave the same.
        this.mode = 2;
        this.position = position;
        this.activity = homeActivity;
    }
}
