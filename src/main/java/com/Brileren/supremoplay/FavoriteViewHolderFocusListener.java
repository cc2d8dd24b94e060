package com.Brileren.supremoplay;

import android.view.View;

/**
 * Both handlers use the same view holder. Mode 0 handles the remove button's focus and any other
 * value handles the card's focus.
 */
public final class FavoriteViewHolderFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final FavoritesActivity.FavoritesGridAdapter.ViewHolder holder;

    public FavoriteViewHolderFocusListener(FavoritesActivity.FavoritesGridAdapter.ViewHolder viewHolder, int i) {
        this.mode = i;
        this.holder = viewHolder;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        switch (this.mode) {
            case 0:
                FavoritesActivity.FavoritesGridAdapter.ViewHolder.onRemoveFocusChange(this.holder, view, z);
                return;
            default:
                FavoritesActivity.FavoritesGridAdapter.ViewHolder.onCardFocusChange(this.holder, view, z);
                return;
        }
    }
}
