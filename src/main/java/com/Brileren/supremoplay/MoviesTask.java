/*
 * Runnable that scrolls MoviesActivity. Type 0 scrolls the grid container to the top and type 1
 * scrolls the main view. Any other value runs the initViews posted action.
 */
package com.Brileren.supremoplay;

public final class MoviesTask implements Runnable {

    public final int type;

    public final MoviesActivity activity;

    public MoviesTask(MoviesActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                MoviesActivity.scrollGridContainerToTop(this.activity);
                return;
            case 1:
                MoviesActivity.scrollMainToTop(this.activity);
                return;
            default:
                MoviesActivity$initViews$3.runPosted(this.activity);
                return;
        }
    }
}
