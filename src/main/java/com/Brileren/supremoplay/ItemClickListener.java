/*
 * Handles clicks on list items. The owner and item are both stored as Object and cast per mode: a
 * HomeActivity with a HomeCategory, or one of two episode adapters with an Episode or a Gson
 * JsonObject. The handlers expect the arguments in different orders, and each case passes them in
 * the order its handler needs.
 */
package com.Brileren.supremoplay;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object item;
    public final int position;

    /**
     * The three-argument constructor below sets mode 0 directly and takes a HomeActivity, with the
     * position before the category.
     */
    public ItemClickListener(RecyclerView.Adapter owner, Object item, int position, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.item = item;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                HomeActivity.onCategoryChipClick((HomeActivity) this.owner, this.position, (HomeCategory) this.item, view);
                return;
            case 1:
                SeriesDetailActivity.EpisodeAdapter.onEpisodeClicked((SeriesDetailActivity.EpisodeAdapter) this.owner, (Episode) this.item, this.position, view);
                return;
            // Any mode other than 0 and 1 needs a SeriesDetailActivityNew.EpisodesAdapter owner
            // and a JsonObject item, or the casts throw.
            default:
                SeriesDetailActivityNew.EpisodesAdapter.onEpisodeClick((SeriesDetailActivityNew.EpisodesAdapter) this.owner, (JsonObject) this.item, this.position, view);
                return;
        }
    }

    public ItemClickListener(HomeActivity homeActivity, int position, HomeCategory homeCategory) {
        this.mode = 0;
        this.owner = homeActivity;
        this.position = position;
        this.item = homeCategory;
    }
}
