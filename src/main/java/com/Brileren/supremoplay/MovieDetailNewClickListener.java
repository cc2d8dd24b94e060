/*
 * Click listener for MovieDetailActivityNew. It routes a click to onActionClick for type 0 or to
 * onSecondaryActionClick for any other value, passing the activity and the view.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class MovieDetailNewClickListener implements View.OnClickListener {

    public final int type;

    public final MovieDetailActivityNew activity;

    public MovieDetailNewClickListener(MovieDetailActivityNew activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                MovieDetailActivityNew.onActionClick(this.activity, view);
                return;
            default:
                MovieDetailActivityNew.onSecondaryActionClick(this.activity, view);
                return;
        }
    }
}
