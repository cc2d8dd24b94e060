/*
 * Returns the series from seriesService.getAllSeries, always called with true.
 */
package com.Brileren.supremoplay

internal suspend fun SeriesActivity.loadAllSeries(): List<Series> =
    seriesService.getAllSeries(true)
