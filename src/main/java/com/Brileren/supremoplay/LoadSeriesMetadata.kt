/*
 * Asks the activity's tmdbService for metadata by series name and returns any null unchanged.
 */
package com.Brileren.supremoplay

suspend fun loadSeriesMetadata(activity: SeriesDetailActivityNew): Map<String, Any>? {
    return activity.tmdbService.getSeriesMetadata(activity.seriesName)
}
