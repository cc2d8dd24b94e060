/*
 * Loads and shows the detail screen's data in sequence on the activity's coroutine. The loading
 * overlay appears, metadata is fetched on IO, and the backdrop starts loading from the metadata
 * backdrop or else the Intent cover. Next the logo URL is fetched and loaded. Then the series info
 * is fetched with stored credentials and shown merged with the metadata, or the metadata is shown
 * alone when the info is null. The overlay is hidden before the favorite and continue-watching
 * loads start.
 */
package com.Brileren.supremoplay

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import coil.load
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SeriesDetailActivityNew.loadSeriesDataBlock() {
    try {
        detailLoadingOverlay.visibility = View.VISIBLE

        Log.d(
            "SeriesDetailActivityNew",
            "🚀 loadSeriesData: Iniciando busca TMDB para '$seriesName'"
        )

        // 2. 📺 Buscar TMDB metadata
        val tmdbMetadataRaw = try {
            withContext(Dispatchers.IO) {
                loadSeriesMetadata(this@loadSeriesDataBlock)
            }
        } catch (e: Exception) {
            Log.e("SeriesDetailActivityNew", "❌ Erro ao buscar TMDB: ${e.message}", e)
            null  // Continua sem TMDB se falhar
        }

        Log.d("SeriesDetailActivityNew", "📦 TMDB metadata recebido: $tmdbMetadataRaw")

        // 3. 🖼️ Carregar imagens (backdrop + logo + cover)
        val backdropUrl =
            tmdbMetadataRaw?.get("backdrop") as? String ?: seriesCover


        backdropImage.load(backdropUrl) {
            crossfade(true)
            placeholder(android.R.color.darker_gray)
            // ✅ Backdrop carregado; on error the cover is loaded instead
            listener(BackdropImageListener(backdropUrl, this@loadSeriesDataBlock))
            error(android.R.color.darker_gray)
        }

        // ✅ Obter logo depois de iniciar o carregamento do backdrop
        try {
            // Logo failures, including an exception from loadSeriesLogoUrl, are only logged and
            // never stop the rest of the load.
            val logoUrl = withContext(Dispatchers.IO) {
                loadSeriesLogoUrl(this@loadSeriesDataBlock)
            }
            if (!logoUrl.isNullOrEmpty()) {
                seriesLogo.load(logoUrl) {
                    crossfade(true)
                    val logoListener = LogoImageListener(this@loadSeriesDataBlock)
                    listener(onSuccess = { request, result ->
                        // ✅ Logo carregado
                        logoListener.onSuccess(request, result)
                    }, onError = { request, result ->
                        Log.w("SeriesDetailActivityNew", "Erro ao carregar logo: ${result.throwable}")
                        logoListener.onError(request, result)
                    })
                }
            }
        } catch (e: Exception) {
            Log.e("SeriesDetailActivityNew", "Erro ao carregar logo: ${e.message}")
        }

        // 4. 📥 Dados do canal primeiro
        val server = authRepository.getServer()
        val username = authRepository.getUsername()
        val password = authRepository.getPassword()

        // Without all three credentials no info is fetched and neither display method runs, so
        // only the Intent title and the images appear.
        if (server != null && username != null && password != null) {
            seriesInfo = withContext(Dispatchers.IO) {
                loadSeriesInfo(this@loadSeriesDataBlock, server, username, password)
            }

            // 5. Depois TMDB
            seriesInfo?.let {
                displaySeriesInfo(it, tmdbMetadataRaw)

                // ✅ AUTOPLAY logic goes INSIDE this check
                if (autoplaySeason > 0 && autoplayEpisode > 0) {
                    // Autoplay waits 500 ms on the main looper. It runs only when the info loaded
                    // and both autoplay numbers are above 0.
                    Handler(Looper.getMainLooper()).postDelayed({
                        playAutoplayEpisode()
                    }, 500)
                }
            } ?: run {
                // Reached when loadSeriesInfo returns null.
                displayTMDBDataOnly(tmdbMetadataRaw)
            }
        }

        // 6. ✏️ Esconder loading
        detailLoadingOverlay.visibility = View.GONE

        // 7. 📊 Carregar dados adicionais
        loadContinueWatching()
        loadFavoriteState()

    } catch (e: Exception) {
        // Any other exception hides the overlay and shows its message in place of the plot.
        e.printStackTrace()
        detailLoadingOverlay.visibility = View.GONE
        plotText.text = "Erro: ${e.message}"
    }
}

private fun SeriesDetailActivityNew.playAutoplayEpisode() {
    playSpecificEpisode(autoplaySeason, autoplayEpisode, autoplayPosition)
}
