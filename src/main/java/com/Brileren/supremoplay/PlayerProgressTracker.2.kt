package com.Brileren.supremoplay

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer

/**
 * Creates a [PlayerProgressTracker] bound to this player.
 */
fun ExoPlayer.trackProgress(
    context: Context,
    movieId: String,
    movieTitle: String,
    imageUrl: String? = null,
    backdropUrl: String? = null,
    isSeries: Boolean = false,
    seriesId: String? = null,
    seasonNum: Int? = null,
    episodeNum: Int? = null,
    hasNextEpisode: Boolean = false,
    nextEpisodeId: String? = null,
    nextEpisodeNumber: Int? = null,
    nextEpisodeTitle: String? = null,
    isAdult: Boolean = false
): PlayerProgressTracker {
    // The receiver becomes the tracked player. seasonNum and episodeNum are passed on as
    // currentSeason and currentEpisode. Every argument is passed explicitly, so the defaults
    // declared here always replace any constructor defaults.
    return PlayerProgressTracker(
        context = context,
        player = this,
        movieId = movieId,
        movieTitle = movieTitle,
        imageUrl = imageUrl,
        backdropUrl = backdropUrl,
        isSeries = isSeries,
        seriesId = seriesId,
        currentSeason = seasonNum,
        currentEpisode = episodeNum,
        hasNextEpisode = hasNextEpisode,
        nextEpisodeId = nextEpisodeId,
        nextEpisodeNumber = nextEpisodeNumber,
        nextEpisodeTitle = nextEpisodeTitle,
        isAdult = isAdult
    )
}
