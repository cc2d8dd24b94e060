/*
 * Key listener that forwards the view, key code and event to one of two handlers and returns their
 * result, so a true result consumes the key. Type 0 targets a continue-watching card view holder;
 * any other value targets SearchActivity.
 */
package com.Brileren.supremoplay;

import android.view.KeyEvent;
import android.view.View;

public final class CardKeyListener implements View.OnKeyListener {

    public final int type;

    /**
     * Held as Object and cast on every key event to the class the type code expects.
     */
    public final Object target;

    public CardKeyListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.type) {
            case 0:
                return HomeActivity.ContinueAdapter.CardViewHolder.onCardUpKey(
                        (HomeActivity.ContinueAdapter.CardViewHolder) this.target, view, keyCode, keyEvent);
            default:
                return SearchActivity.onSearchKey((SearchActivity) this.target, view, keyCode, keyEvent);
        }
    }
}
