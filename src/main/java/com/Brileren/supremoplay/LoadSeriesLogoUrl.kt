package com.Brileren.supremoplay

/**
 * The logo is looked up by series name, not id; may return null.
 */
suspend fun loadSeriesLogoUrl(sdan: SeriesDetailActivityNew): String? {
    return sdan.tmdbService.getSeriesLogoUrl(sdan.seriesName)
}
