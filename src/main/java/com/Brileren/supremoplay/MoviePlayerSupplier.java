/*
 * No-argument function that reads one value from a MoviePlayerActivity extra, chosen by the type
 * code fixed at construction. Types 0 to 9 select, in order, the movie ID, series name, episode
 * number, title, stream URL, image URL, backdrop URL, start position, adult flag and series flag.
 * Any other value reads the series ID.
 */
package com.Brileren.supremoplay;

public final class MoviePlayerSupplier implements kotlin.jvm.functions.Function0 {

    public final int type;

    public final MoviePlayerActivity activity;

    public MoviePlayerSupplier(MoviePlayerActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // The handler's result is returned as Object, so the caller must cast it to the type the
        // chosen extra holds.
        switch (this.type) {
            case 0:
                return MoviePlayerActivity.readMovieIdExtra$lambda$0(this.activity);
            case 1:
                return MoviePlayerActivity.readSeriesNameExtra$lambda$2(this.activity);
            case 2:
                return MoviePlayerActivity.readEpisodeNumberExtra$lambda$4(this.activity);
            case 3:
                return MoviePlayerActivity.readMovieTitleExtra$lambda$6(this.activity);
            case 4:
                return MoviePlayerActivity.readStreamUrlExtra$lambda$8(this.activity);
            case 5:
                return MoviePlayerActivity.readImageUrlExtra$lambda$10(this.activity);
            case 6:
                return MoviePlayerActivity.readBackdropUrlExtra$lambda$12(this.activity);
            case 7:
                return MoviePlayerActivity.readStartPositionExtra$lambda$14(this.activity);
            case 8:
                return MoviePlayerActivity.readIsAdultExtra$lambda$16(this.activity);
            case 9:
                return MoviePlayerActivity.readIsSeriesExtra$lambda$18(this.activity);
            default:
                return MoviePlayerActivity.readSeriesIdExtra$lambda$20(this.activity);
        }
    }
}
