/*
 * Fills a hero view holder's backdrop image, plot text and rating from an optional metadata map,
 * falling back to the Series fields where values are missing. With a map, its "backdrop" URL is
 * loaded through Coil, and the series cover is loaded into the same view if that fails. Without a
 * map, the cover is loaded directly and failures are only logged. The plot and rating views are
 * hidden when there is nothing to show.
 */
package com.Brileren.supremoplay

import android.util.Log
import android.view.View
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

internal fun SeriesActivity.HeroAdapter.ViewHolder.bindHeroMetadata(
    metadata: Map<String, Any>?,
    series: Series
) {
    // A null map means every value comes from series. A map without a String "backdrop" starts no
    // image load at all but still sets the plot and rating.
    if (metadata != null) {
        (metadata["backdrop"] as? String)?.let { url ->
            val loader = Coil.imageLoader(backdrop.context)
            val request = ImageRequest.Builder(backdrop.context)
                .data(url)
                .target(backdrop)
                .crossfade(true)
                .placeholder(android.R.color.darker_gray)
                .listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {}
                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
                    // The fallback request has no listener, so if the cover also fails, that
                    // failure is not logged and nothing else is tried.
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        Log.e("SeriesActivity", "Erro ao carregar backdrop TMDB: ${result.throwable.message}")
                        // Fall back to the series cover when the TMDB backdrop fails
                        val coverRequest = ImageRequest.Builder(backdrop.context)
                            .data(series.cover)
                            .target(backdrop)
                            .crossfade(true)
                            .placeholder(android.R.color.darker_gray)
                            .build()
                        loader.enqueue(coverRequest)
                    }
                    override fun onCancel(request: ImageRequest) {}
                })
                .build()
            loader.enqueue(request)
        }

        // A missing or non-String "plot" falls back to series.plot, and a null plot becomes empty
        // text, which the next line hides.
        plot.text = (metadata["plot"] as? String) ?: series.plot.orEmpty()
        plot.visibility = if (plot.text.isNullOrEmpty()) View.GONE else View.VISIBLE

        // Only a Double is accepted, so an Int or String "rating" falls back to
        // series.ratingValue. For example, 8.46 shows as "8.5" in the default locale's format,
        // while 0 or a negative value hides the view.
        val rating = (metadata["rating"] as? Double) ?: series.ratingValue
        if (rating != null && rating > 0) {
            this.rating.text = String.format("%.1f", rating)
            this.rating.visibility = View.VISIBLE
        } else {
            this.rating.visibility = View.GONE
        }
    } else {
        // With no metadata the cover is the only image source, and a failure leaves just the
        // placeholder.
        val loader = Coil.imageLoader(backdrop.context)
        val request = ImageRequest.Builder(backdrop.context)
            .data(series.cover)
            .target(backdrop)
            .crossfade(true)
            .placeholder(android.R.color.darker_gray)
            .listener(object : ImageRequest.Listener {
                override fun onStart(request: ImageRequest) {}
                override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
                override fun onError(request: ImageRequest, result: ErrorResult) {
                    Log.e("SeriesActivity", "Erro ao carregar cover API: ${series.cover} - ${result.throwable.message}")
                }
                override fun onCancel(request: ImageRequest) {}
            })
            .build()
        loader.enqueue(request)

        plot.text = series.plot.orEmpty()
        plot.visibility = if (series.plot.isNullOrEmpty()) View.GONE else View.VISIBLE

        // Here only a null rating hides the view, so a rating of 0 is still shown.
        series.ratingValue?.let { ratingValue ->
            rating.text = String.format("%.1f", ratingValue)
            rating.visibility = View.VISIBLE
        } ?: run {
            rating.visibility = View.GONE
        }
    }
}
