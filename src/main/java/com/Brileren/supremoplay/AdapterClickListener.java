/*
 * Routes a view click to one of four adapter handlers, passing the adapter and the item position
 * captured when the listener was built. Type 0 goes to the channel handler, 1 to the league
 * filter, and 2 to the SeriesDetailActivity season handler. Any other value goes to the
 * SeriesDetailActivityNew season handler.
 */
package com.Brileren.supremoplay;

import android.view.View;

public final class AdapterClickListener implements View.OnClickListener {

    public final int type;

    public final androidx.recyclerview.widget.RecyclerView.Adapter adapter;

    /**
     * The position is captured at construction and never re-read, so it reflects the item bound
     * when the listener was created.
     */
    public final int position;

    public AdapterClickListener(androidx.recyclerview.widget.RecyclerView.Adapter adapter, int position, int type) {
        this.type = type;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // The adapter is cast to the handler's adapter class, so a type code paired with the wrong
        // adapter fails with ClassCastException on click.
        switch (this.type) {
            case 0:
                JogosDiaActivity.ChannelAdapter.onChannelItemClicked((JogosDiaActivity.ChannelAdapter) this.adapter, this.position, view);
                return;
            case 1:
                JogosDiaActivity.LeagueFilterAdapter.onLeagueClick((JogosDiaActivity.LeagueFilterAdapter) this.adapter, this.position, view);
                return;
            case 2:
                SeriesDetailActivity.SeasonAdapter.onSeasonClicked((SeriesDetailActivity.SeasonAdapter) this.adapter, this.position, view);
                return;
            default:
                SeriesDetailActivityNew.SeasonsAdapter.onSeasonClick((SeriesDetailActivityNew.SeasonsAdapter) this.adapter, this.position, view);
                return;
        }
    }
}
