/*
 * One-argument function for MoviesActivity handlers. Type 2 takes a ContinueWatchingItem and type
 * 3 an int. Every other type takes a Movie and reaches the loadData, bindClickListeners or
 * onBindViewHolder handler.
 */
package com.Brileren.supremoplay;

public final class MoviesDispatchFunction implements kotlin.jvm.functions.Function1 {

    public final int type;

    public final MoviesActivity activity;

    public MoviesDispatchFunction(MoviesActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.type) {
            case 0:
                return MoviesActivity$loadData$1.loadData$lambda$4$lambda$0(this.activity, (Movie) obj);
            case 1:
                return MoviesActivity.bindClickListeners$lambda$8(this.activity, (Movie) obj);
            case 2:
                return MoviesActivity.onResume$lambda$15(this.activity, (ContinueWatchingItem) obj);
            case 3:
                {
                    // Unboxing throws NullPointerException on a null argument and
                    // ClassCastException on a non-Integer.
                    int intValue = (Integer) obj;
                    return MoviesActivity.onCreate$lambda$5(this.activity, intValue);
                }
            default:
                return MoviesActivity.onBindViewHolder$lambda$2(this.activity, (Movie) obj);
        }
    }
}
