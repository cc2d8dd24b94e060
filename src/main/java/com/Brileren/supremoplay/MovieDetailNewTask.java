/*
 * Runnable that calls one of five MovieDetailActivityNew methods with the activity. Type 0 checks
 * favorite status, and types 1 to 3 run the posted refresh, update and check. Any other value
 * checks channel availability. The action is fixed at construction, so each scheduled action needs
 * its own instance.
 */
package com.Brileren.supremoplay;

public final class MovieDetailNewTask implements Runnable {

    public final int type;

    public final MovieDetailActivityNew activity;

    public MovieDetailNewTask(MovieDetailActivityNew activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                MovieDetailActivityNew.checkFavoriteStatus(this.activity);
                return;
            case 1:
                MovieDetailActivityNew.runPostedRefresh(this.activity);
                return;
            case 2:
                MovieDetailActivityNew.runPostedUpdate(this.activity);
                return;
            case 3:
                MovieDetailActivityNew.runPostedCheck(this.activity);
                return;
            default:
                MovieDetailActivityNew.checkChannelAvailability(this.activity);
                return;
        }
    }
}
