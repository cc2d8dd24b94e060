/*
 * No-argument function for MoviesActivity. Type 0 returns the result of the buildImageLoader
 * handler and any other value the result of a grid adapter handler. Instances of this class are
 * what MoviesGridClickListener passes on a click.
 */
package com.Brileren.supremoplay;

public final class MoviesSupplier implements kotlin.jvm.functions.Function0 {

    public final int type;

    public final MoviesActivity activity;

    public MoviesSupplier(MoviesActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return MoviesActivity.buildImageLoader$lambda$9(this.activity);
            default:
                return MoviesActivity.MoviesGridAdapter.onBindViewHolder$lambda$5$lambda$3(this.activity);
        }
    }
}
