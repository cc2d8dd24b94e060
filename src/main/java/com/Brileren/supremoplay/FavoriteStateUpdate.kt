package com.Brileren.supremoplay

fun applyFavoriteState(sdan: SeriesDetailActivityNew, favorited: Boolean) {

    with(sdan) {

        // The flag is set first, so updateFavoriteButton runs after it changes.
        isFavorited = favorited

        updateFavoriteButton()

    }

}
