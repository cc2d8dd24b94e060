/*
 * Click listener for movie grid items. It passes a MoviesSupplier, not the activity, together with
 * the clicked view to one of two grid adapter handlers. Type 0 selects the $6$lambda$5 handler and
 * any other value the $4$lambda$3 handler.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class MoviesGridClickListener implements View.OnClickListener {

    public final int type;

    public final MoviesSupplier supplier;

    public MoviesGridClickListener(MoviesSupplier supplier, int type) {
        this.type = type;
        this.supplier = supplier;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                MoviesActivity.MoviesGridAdapter.onBindViewHolder$lambda$6$lambda$5(this.supplier, view);
                return;
            default:
                MoviesActivity.MoviesGridAdapter.onBindViewHolder$lambda$4$lambda$3(this.supplier, view);
                return;
        }
    }
}
