/*
 * Asks the activity's tmdbService for a logo URL by series name and returns any null unchanged.
 */
package com.Brileren.supremoplay

suspend fun loadSeriesLogoUrl(activity: SeriesDetailActivityNew): String? {
    return activity.tmdbService.getSeriesLogoUrl(activity.seriesName)
}
