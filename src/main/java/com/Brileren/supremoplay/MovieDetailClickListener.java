/*
 * Click listener for MovieDetailActivity. Type 0 calls the onCreate click handler and any other
 * value calls the delete-favorite dialog handler, each with the activity and the clicked view.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class MovieDetailClickListener implements View.OnClickListener {

    public final int type;

    public final MovieDetailActivity activity;

    public MovieDetailClickListener(MovieDetailActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                MovieDetailActivity.onCreate$lambda$3(this.activity, view);
                return;
            default:
                MovieDetailActivity.showDeleteFavoriteDialog$lambda$14(this.activity, view);
                return;
        }
    }
}
