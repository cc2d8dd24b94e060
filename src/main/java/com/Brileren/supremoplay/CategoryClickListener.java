/*
 * Click listener for MoviesActivity category items that calls one of two onBindViewHolder handlers
 * with the captured adapter, the position and the clicked view. Type 0 selects the $1 handler and
 * any other value the $2 handler. The listener keeps no state beyond what its constructor stores.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class CategoryClickListener implements View.OnClickListener {

    public final int type;

    public final MoviesActivity.CategoriesAdapter adapter;

    public final int position;

    public CategoryClickListener(MoviesActivity.CategoriesAdapter adapter, int position, int type) {
        this.type = type;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                MoviesActivity.CategoriesAdapter.onBindViewHolder$lambda$1(this.adapter, this.position, view);
                return;
            default:
                MoviesActivity.CategoriesAdapter.onBindViewHolder$lambda$2(this.adapter, this.position, view);
                return;
        }
    }
}
