/*
 * Runnable for SeriesActivity that calls, with the stored activity, the posted refresh (type 0),
 * the posted update (type 1) or the posted check (any other value).
 */
package com.Brileren.supremoplay;

public final class SeriesTask implements Runnable {

    public final int type;

    public final SeriesActivity activity;

    public SeriesTask(SeriesActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                SeriesActivity.runPostedRefresh(this.activity);
                return;
            case 1:
                SeriesActivity.runPostedUpdate(this.activity);
                return;
            default:
                SeriesActivity.runPostedCheck(this.activity);
                return;
        }
    }
}
