/*
 * Sets the activity's favorite flag, then asks the activity to refresh its favorite button.
 */
package com.Brileren.supremoplay

fun applyFavoriteState(activity: SeriesDetailActivityNew, favorited: Boolean) {

    with(activity) {

        isFavorited = favorited

        updateFavoriteButton()

    }

}
