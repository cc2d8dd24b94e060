/*
 * Looks up a TMDB backdrop for a continue-watching item, stores it on the item and saves it with
 * movie progress, then switches to the main dispatcher to refresh that item's row in the home
 * list.
 */
package com.Brileren.supremoplay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ContinueBackdropUpdate(
    private val item: ContinueItem,
    private val tmdbService: TMDBService,
    private val continueService: ContinueWatchingService,
    private val activity: HomeActivity
) {
    suspend fun run() {
        try {
            val backdrop = if (item.isSeries) {
                tmdbService.getSeriesBackdropUrl(item.title)
            } else {
                tmdbService.getBackdropUrl(item.title)
            }
            // A null or empty result stops here, so the item, the saved progress and the list all
            // stay unchanged.
            if (backdrop.isNullOrEmpty()) return
            item.backdropUrl = backdrop

            // Persist the backdrop URL with the movie progress; series are not saved here.
            if (!item.isSeries) {
                continueService.saveMovieProgress(
                    item.id,
                    item.title,
                    item.positionMs.toInt(),
                    item.durationMs.toInt(),
                    item.imageUrl,
                    backdrop
                )
            }

            withContext(Dispatchers.Main) {
                // The adapter is touched only on the main dispatcher; indexOf matches by equality,
                // and -1 means the item is no longer listed.
                val index = activity.continueItems.indexOf(item)
                if (index != -1) {
                    activity.continueAdapter.notifyItemChanged(index)
                }
            }
        } catch (e: Exception) {
            // Failures are ignored; the item keeps its current image.
        }
    }
}
