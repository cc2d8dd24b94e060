/*
 * Fetches metadata by series name and then binds it on the main thread, because bindHeroMetadata
 * writes to views. A null result still binds, using the series' own fields.
 */
package com.Brileren.supremoplay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SeriesActivity.loadHeroMetadata(
    series: Series,
    holder: SeriesActivity.HeroAdapter.ViewHolder
) {
    val metadata = tmdbService.getSeriesMetadata(series.name)

    withContext(Dispatchers.Main) {
        holder.bindHeroMetadata(metadata, series)
    }
}
