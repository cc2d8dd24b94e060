/*
 * Click listener for a continue-watching card. Type 0 sends the HomeActivity, the card's item and
 * the view to the card-click handler; any other value sends them to the remove handler. Because
 * the item is bound at construction, each card needs its own instance.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class ContinueCardClickListener implements View.OnClickListener {

    public final int type;

    public final HomeActivity activity;

    public final ContinueItem item;

    public ContinueCardClickListener(HomeActivity activity, ContinueItem item, int type) {
        this.type = type;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                HomeActivity.ContinueAdapter.CardViewHolder.onCardClick(this.activity, this.item, view);
                return;
            default:
                HomeActivity.ContinueAdapter.CardViewHolder.onRemoveClick(this.activity, this.item, view);
                return;
        }
    }
}
