package com.Brileren.supremoplay

import android.util.Log

/**
 * Continue Watching sync + TMDB backdrops for top 10.
 */
internal class PreloadContinueWatching(private val activity: PreloadActivity) {

    /**
     * Syncs the Continue Watching list from the cloud and fetches TMDB backdrops,
     * one after another, for the first 10 items that have none.
     */
    suspend fun run() {
        try {
            val userId = activity.authRepository.getUsername() ?: ""
            if (userId.isEmpty()) {
                Log.d(TAG, "⚠️ Usuário não logado, pulando sync de Continue Assistindo")
                return
            }

            val cloudSyncService = CloudSyncServiceNative(activity)
            val continueData = cloudSyncService.fetchContinueList(userId)
            // A null result leaves DataCache.continueList unchanged and skips the backdrop fetch.
            if (continueData == null) return

            DataCache.setContinueData(continueData)
            Log.d(TAG, "✅ Continue Assistindo pré-carregado no cache")

            val tmdbService = TMDBService()
            // Series come before movies. With 10 or more series, no movie gets a backdrop here.
            val top10 = (continueData.series + continueData.movies).take(10)

            for (item in top10) {
                // Lookups run one at a time. Items that already have a backdrop are skipped. A
                // null lookup result is stored as is.
                if (item.backdropUrl.isNullOrEmpty()) {
                    val backdrop = if (item.isSeries) {
                        tmdbService.getSeriesBackdropUrl(item.title)
                    } else {
                        tmdbService.getBackdropUrl(item.title)
                    }
                    item.backdropUrl = backdrop
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Erro ao sincronizar Continue Assistindo: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "PreloadActivity"
    }
}
