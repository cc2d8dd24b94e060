/*
 * Focus listener for MovieDetailActivityNew. Type 0 forwards the view and focus flag to the
 * onCreate focus handler; any other value forwards them to onActionFocusChange. Both handlers are
 * called on gaining and on losing focus.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class MovieDetailNewFocusListener implements View.OnFocusChangeListener {

    public final int type;

    public final MovieDetailActivityNew activity;

    public MovieDetailNewFocusListener(MovieDetailActivityNew activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.type) {
            case 0:
                MovieDetailActivityNew.onCreate$lambda$1(this.activity, view, hasFocus);
                return;
            default:
                MovieDetailActivityNew.onActionFocusChange(this.activity, view, hasFocus);
                return;
        }
    }
}
