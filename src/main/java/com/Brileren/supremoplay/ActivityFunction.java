/*
 * Adapts Kotlin's one-argument function type so that several activities share one class. The type
 * code fixed at construction picks which static handler invoke calls, passing the stored activity
 * and the argument and returning the handler's result. Types 0 to 3 select the search, series,
 * series detail and store handlers; any other value falls to the XxxActivity handler.
 */
package com.Brileren.supremoplay;

import androidx.appcompat.app.AppCompatActivity;

public final class ActivityFunction implements kotlin.jvm.functions.Function1 {

    public final int type;

    public final AppCompatActivity activity;

    public ActivityFunction(AppCompatActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        // Both the activity and the argument are cast to the chosen handler's types, so a
        // mismatched type code throws ClassCastException here.
        switch (this.type) {
            case 0:
                return SearchActivity.setupRecyclerView$lambda$11((SearchActivity) this.activity, (SearchResult) obj);
            case 1:
                return SeriesActivity.setupCategoryChips$lambda$12((SeriesActivity) this.activity, (Integer) obj);
            case 2:
                return SeriesDetailActivity.onBindViewHolder$lambda$1((SeriesDetailActivity) this.activity, (Integer) obj);
            case 3:
                return StoreActivity.downloadApp$lambda$6((StoreActivity) this.activity, (StoreApp) obj);
            default:
                return XxxActivity.setupRecycler$lambda$12((XxxActivity) this.activity, (ContinueWatchingService.ContinueWatchingItem) obj);
        }
    }
}
