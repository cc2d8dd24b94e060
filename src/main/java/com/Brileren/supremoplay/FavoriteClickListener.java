package com.Brileren.supremoplay;

import android.view.View;

/**
 * The item is captured at construction, so the click always acts on that item. Mode 0 opens the
 * item and any other value removes it.
 */
public final class FavoriteClickListener implements View.OnClickListener {
    public final int mode;
    public final FavoritesActivity activity;
    public final FavoriteDisplayItem item;

    public FavoriteClickListener(FavoritesActivity favoritesActivity, FavoriteDisplayItem favoriteDisplayItem, int mode) {
        this.mode = mode;
        this.activity = favoritesActivity;
        this.item = favoriteDisplayItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.activity.openItem(this.item);
                return;
            default:
                this.activity.removeItem(this.item);
                return;
        }
    }
}
