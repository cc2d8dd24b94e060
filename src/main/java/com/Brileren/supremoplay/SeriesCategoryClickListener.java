/*
 * Handles clicks on SeriesActivity's category chips by passing the adapter and the chip's captured
 * position to a static handler. Mode 0 goes to the search chip handler, and any other mode to the
 * ordinary category chip handler. The position is fixed when the listener is made, so a chip whose
 * position changes needs a new listener.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class SeriesCategoryClickListener implements View.OnClickListener {
    public final int mode;
    public final SeriesActivity.CategoryAdapter adapter;
    public final int position;

    public SeriesCategoryClickListener(SeriesActivity.CategoryAdapter categoryAdapter, int position, int mode) {
        this.mode = mode;
        this.adapter = categoryAdapter;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                SeriesActivity.CategoryAdapter.onSearchChipClick(this.adapter, this.position, view);
                return;
            default:
                SeriesActivity.CategoryAdapter.onCategoryChipClick(this.adapter, this.position, view);
                return;
        }
    }
}
