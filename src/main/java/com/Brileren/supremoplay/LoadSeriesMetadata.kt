package com.Brileren.supremoplay

/**
 * Metadata is looked up by series name rather than by id.
 */
suspend fun loadSeriesMetadata(sdan: SeriesDetailActivityNew): Map<String, Any>? {
    return sdan.tmdbService.getSeriesMetadata(sdan.seriesName)
}
