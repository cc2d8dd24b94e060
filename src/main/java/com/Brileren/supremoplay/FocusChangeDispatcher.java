/*
 * Focus-change listener that forwards the view and focus state, together with two captured
 * objects, to one of three handlers. Type 0 passes a HomeActivity and a continue card view holder.
 * Type 1 passes a league filter view holder and its adapter. Any other value passes a StoreAdapter
 * and its app view holder. The order of the pair differs between types.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener {

    public final int type;

    public final Object first;

    public final Object second;

    public FocusChangeDispatcher(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Each case casts first and second to its own pair of classes, so the constructor
        // arguments must follow that case's order.
        switch (this.type) {
            case 0:
                HomeActivity.ContinueAdapter.CardViewHolder.onCardFocusChanged((HomeActivity) this.first,
                        (HomeActivity.ContinueAdapter.CardViewHolder) this.second, view, hasFocus);
                return;
            case 1:
                JogosDiaActivity.LeagueFilterAdapter.onBindViewHolder$lambda$2$lambda$1(
                        (JogosDiaActivity.LeagueFilterAdapter.ViewHolder) this.first,
                        (JogosDiaActivity.LeagueFilterAdapter) this.second, view, hasFocus);
                return;
            default:
                StoreAdapter.AppViewHolder.onBindViewHolder$setupCardFocusListeners$lambda$1(
                        (StoreAdapter) this.first, (StoreAdapter.AppViewHolder) this.second, view, hasFocus);
                return;
        }
    }
}
