/*
 * Stateless key listener for grid cells. The type code picks one of three onBindViewHolder key
 * handlers, each of which gets the view, key code and event. Its boolean result tells Android
 * whether the key was consumed. Type 0 selects the movies grid handler; type 1 and any other value
 * select series grid handlers.
 */
package com.Brileren.supremoplay;

import android.view.KeyEvent;
import android.view.View;

public final class GridKeyListener implements View.OnKeyListener {

    public final int type;

    public GridKeyListener(int type) {
        this.type = type;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.type) {
            case 0:
                return MoviesActivity.MoviesGridAdapter.onBindViewHolder$lambda$8$lambda$7(view, keyCode, keyEvent);
            case 1:
                return SeriesActivity.SeriesGridAdapter.onBindViewHolder$lambda$4(view, keyCode, keyEvent);
            default:
                return SeriesActivity.SeriesGridAdapter.onBindViewHolder$lambda$6(view, keyCode, keyEvent);
        }
    }
}
