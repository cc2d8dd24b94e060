/*
 * Returns the categories from seriesService.getAllCategories, always called with true.
 */
package com.Brileren.supremoplay

internal suspend fun SeriesActivity.loadAllCategories(): List<SeriesCategory> =
    seriesService.getAllCategories(true)
