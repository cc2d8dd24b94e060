/*
 * Keeps a favorites grid card's focus look in step as focus moves between the card and a second
 * view on it. Each mode also checks whether the other view is focused right now, so the card stays
 * highlighted while focus is anywhere on it.
 */
package com.Brileren.supremoplay;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class FavoriteViewHolderFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final FavoritesActivity.FavoritesGridAdapter.ViewHolder holder;

    public FavoriteViewHolderFocusListener(FavoritesActivity.FavoritesGridAdapter.ViewHolder viewHolder, int mode) {
        this.mode = mode;
        this.holder = viewHolder;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.mode) {
            case 0:
                // Mode 0 checks the card's own itemView, so it serves a view other than the card.
                // The highlight stays on if either that view has just gained focus or the card
                // still holds it.
                this.holder.applyCardFocus(hasFocus || this.holder.itemView.isFocused());
                // A new rounded rectangle is built on each change. The radius is 4 dp in pixels,
                // for example 4 × 2.0 density = 8 px. The fill switches between the focus border
                // color and 0xCC000000, a partly transparent black.
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.RECTANGLE);
                bg.setCornerRadius(4f * view.getResources().getDisplayMetrics().density);
                bg.setColor(hasFocus ? ColorManager.INSTANCE.getFocusBorder() : 0xCC000000);
                view.setBackground(bg);
                return;
            default:
                // The default mode checks the remove button instead, so moving focus from the card
                // onto its remove button does not drop the card highlight.
                this.holder.applyCardFocus(hasFocus || this.holder.getRemoveButton().isFocused());
                return;
        }
    }
}
