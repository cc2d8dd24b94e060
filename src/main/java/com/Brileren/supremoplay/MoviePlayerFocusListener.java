/*
 * Stateless focus listener that forwards every focus change straight to MoviePlayerActivity's
 * onCreate handler.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class MoviePlayerFocusListener implements View.OnFocusChangeListener {
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        MoviePlayerActivity.onCreate$lambda$1(view, hasFocus);
    }
}
