/*
 * Saves how far an ExoPlayer has played a movie or episode into a continue-watching list and a
 * cloud store, and clears or advances that entry once the title is nearly or fully watched. A
 * Player.Listener drives everything: while playing, a main-thread Handler loop runs every 30
 * seconds, first running the 90% check and then saving the position. Pausing, ending or stop()
 * saves once and cancels that loop. The 90% removal runs at most once per tracker, guarded by a
 * flag. Storage calls run in coroutines on the main dispatcher, and errors are logged or silently
 * dropped rather than thrown. Nothing is tracked until start() is called.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Which optional values are set decides the path taken: series handling needs isSeries and
 * seriesId, and saving needs seasonNum and episodeNum as well, while next-episode handling also
 * needs hasNextEpisode, nextEpisodeId and nextEpisodeNumber.
 */
class PlayerProgressTracker(
    private val context: Context,
    private val player: ExoPlayer,
    private val movieId: String,
    private val movieTitle: String,
    private val imageUrl: String? = null,
    private val backdropUrl: String? = null,
    private val isSeries: Boolean = false,
    private val seriesId: String? = null,
    private val seasonNum: Int? = null,
    private val episodeNum: Int? = null,
    private val hasNextEpisode: Boolean = false,
    private val nextEpisodeId: String? = null,
    private val nextEpisodeNumber: Int? = null,
    private val nextEpisodeTitle: String? = null,
    private val isAdult: Boolean = false
) {
    private val continueWatchingService = ContinueWatchingService(context)
    private val cloudSyncService = CloudSyncServiceNative(context)
    private val authRepository = AuthRepository(context)
    /**
     * The same Handler both posts and removes the periodic runnable, which is what lets
     * stopPeriodicSave cancel it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This scope's Job is never cancelled by stop(), so coroutines already launched, including the
     * final save from stop(), are not cut short by it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Holds the currently scheduled runnable so it can be removed; it is null whenever no loop is
     * scheduled.
     */
    private var progressTimer: Runnable? = null
    /**
     * Makes repeated start() or stop() calls do nothing.
     */
    private var isTracking = false
    private var hasReached90Percent = false // 🔥 Evita marcar como concluído mais de uma vez

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // isPlaying becomes false on pause, on a buffering stall and at the end, so each of
            // these saves the position before the loop is cancelled.
            if (isPlaying) startPeriodicSave() else {
                saveProgressNow()
                stopPeriodicSave()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // This covers playback resuming after buffering; since startPeriodicSave cancels
                // any existing loop first, this and onIsPlayingChanged can both fire without
                // doubling the timer.
                Player.STATE_READY -> { if (player.playWhenReady) startPeriodicSave() }
                // completed=true makes saveProgressNow treat the position as the full duration,
                // which sends series to next-episode handling and other titles to the 90% check.
                Player.STATE_ENDED -> { saveProgressNow(completed = true); stopPeriodicSave() }
            }
        }
    }

    /**
     * Removes the title from cloud and local continue-watching storage once playback reaches 90%,
     * and for an episode with a known successor stores that next episode instead. Example:
     * 3,240,000 ms of 3,600,000 is exactly 90 and triggers; 3,239,000 gives 89.97, truncated to
     * 89, and does not.
     */
    private fun checkFor90PercentCompletion() {
        if (hasReached90Percent) return

        try {
            // An unknown duration (C.TIME_UNSET, negative) becomes 0 here, not its low 32 bits.
            val durationMs = player.duration.coerceAtLeast(0).toInt()
            val positionMs = player.currentPosition.toInt()
            // An unknown or zero duration returns without setting the flag, so a later tick can
            // try again.
            if (durationMs <= 0) return

            val progressPercent = (positionMs.toFloat() / durationMs * 100).toInt()

            if (progressPercent >= 90) {
                hasReached90Percent = true

                Log.d("ProgressTracker", "✅ 90% atingido! Marcando como concluído e removendo do Continue Assistindo")

                scope.launch {
                    try {
                        // With no username nothing is removed at all, and because the flag was
                        // already set before launching, this title is not checked again.
                        val username = authRepository.getUsername() ?: return@launch

                        // Only isSeries and seriesId are required here, unlike saveProgressNow,
                        // which also needs seasonNum and episodeNum.
                        if (isSeries && seriesId != null) {
                            Log.d("ProgressTracker", "🗑️ Deletando episódio atual: $seriesId")
                            // Removal is by series, not by episode, since only seriesId is passed.
                            cloudSyncService.deleteSeriesProgress(username, seriesId)
                            if (hasNextEpisode && nextEpisodeId != null && nextEpisodeNumber != null && seasonNum != null) {
                                Log.d("ProgressTracker", "💾 Pré-salvando próximo episódio S${seasonNum}E${nextEpisodeNumber} com 1s")
                                // The next episode's entry borrows this episode's duration; at
                                // 1000 ms of, say, 2,700,000 it shows as well under 1% watched.
                                continueWatchingService.saveSeriesProgress(
                                    seriesId = seriesId,
                                    episodeId = nextEpisodeId,
                                    title = nextEpisodeTitle ?: "Episódio $nextEpisodeNumber",
                                    positionMs = 1000,
                                    durationMs = durationMs,
                                    imageUrl = imageUrl,
                                    seasonNum = seasonNum,
                                    episodeNum = nextEpisodeNumber
                                )
                            }
                        } else {
                            Log.d("ProgressTracker", "🗑️ Deletando filme: $movieId (isAdult=$isAdult)")
                            // Adult movies skip the cloud delete but are still removed from local
                            // storage.
                            if (!isAdult) {
                                cloudSyncService.deleteMovieProgress(username, movieId)
                            }
                            continueWatchingService.removeItem(movieId)
                        }
                    } catch (e: Exception) {
                        Log.e("ProgressTracker", "Erro ao marcar como concluído", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ProgressTracker", "Erro ao verificar 90%", e)
        }
    }

    /**
     * Writes the current position unless the title is at or past 90%. With completed set, it
     * either finishes a series episode or, for other titles, hands over to
     * checkFor90PercentCompletion. Exceptions in the synchronous part are swallowed.
     */
    private fun saveProgressNow(completed: Boolean = false) {
        try {
            val durationMs = player.duration.toInt()
            // At the end of playback the position is taken as the full duration.
            val positionMs = if (completed) durationMs else player.currentPosition.toInt()

            // A zero or negative duration means nothing is saved, even on completion.
            if (durationMs <= 0) {
                Log.d("ProgressTracker", "Não salvando: durationMs=$durationMs")
                return
            }

            // A series missing seriesId, seasonNum or episodeNum falls through to the checks below
            // and, on completion, reaches the 90% check.
            if (completed && isSeries && seriesId != null && seasonNum != null && episodeNum != null) {
                scope.launch {
                    try {
                        if (hasNextEpisode && nextEpisodeId != null && nextEpisodeNumber != null) {
                            // Grava o próximo episódio no Continue Assistindo (nuvem) no lugar do atual.
                            val dur = if (durationMs < 1) 1 else durationMs
                            // The show name is the text before the first " - ": "Show - T1 E3:
                            // Pilot" gives "Show", and a blank result falls back to the whole
                            // title.
                            val show = movieTitle
                                .split(" - ")
                                .firstOrNull()
                                ?.trim()
                                .orEmpty()
                                .ifEmpty { movieTitle }
                            val nextTitle = nextEpisodeTitle?.takeIf { it.isNotBlank() } ?: "Episódio $nextEpisodeNumber"
                            // With season 1 and next episode 4 titled "Home", this yields "Show -
                            // T1 E4: Home".
                            val label = "$show - T${seasonNum} E${nextEpisodeNumber}: $nextTitle"
                            Log.d("ProgressTracker", "✅ Fim do episódio: gravando próximo no Continue (nuvem) — $label")
                            continueWatchingService.saveSeriesProgress(
                                seriesId = seriesId,
                                episodeId = nextEpisodeId,
                                title = label,
                                positionMs = 1000,
                                durationMs = dur,
                                imageUrl = imageUrl,
                                seasonNum = seasonNum,
                                episodeNum = nextEpisodeNumber
                            )
                        } else {
                            // For the last known episode, the cloud entry is removed only when a
                            // username exists, and the local entry is removed by movieId.
                            val username = authRepository.getUsername()
                            if (!username.isNullOrEmpty()) {
                                cloudSyncService.deleteSeriesProgress(username, seriesId)
                            }
                            continueWatchingService.removeItem(movieId)
                        }
                    } catch (e: Exception) {
                        Log.e("ProgressTracker", "Erro ao finalizar episódio (série)", e)
                    }
                }
                // Returning here means the finished episode itself is never written back as
                // progress.
                return
            }

            if (positionMs <= 0) {
                Log.d("ProgressTracker", "Não salvando: durationMs=$durationMs, positionMs=$positionMs")
                return
            }

            // For example, 2,700,000 of 3,600,000 gives 75 and is saved, while 3,300,000 gives 91
            // and is not.
            val progressPercent = (positionMs.toFloat() / durationMs * 100).toInt()

            // 🔥 Verificar se já passou de 90% - não salvar mais nada; um título terminado é
            // marcado como concluído em vez de voltar ao Continue Assistindo
            if (progressPercent >= 90) {
                Log.d("ProgressTracker", "Não salvando: progressPercent=$progressPercent (>= 90%, já concluído)")
                // On completion the position equals the duration, so the percentage is 100 and the
                // removal happens here unless the flag is already set.
                if (completed) checkFor90PercentCompletion()
                return
            }

            scope.launch {
                try {
                    // In the series branch, movieId is stored as the episode id.
                    if (isSeries && seriesId != null && seasonNum != null && episodeNum != null) {
                        Log.d("ProgressTracker", "💾 Salvando série: $movieTitle (S${seasonNum}E${episodeNum}) - $progressPercent%")

                        continueWatchingService.saveSeriesProgress(
                            seriesId = seriesId,
                            episodeId = movieId,
                            title = movieTitle,
                            positionMs = positionMs,
                            durationMs = durationMs,
                            imageUrl = imageUrl,
                            seasonNum = seasonNum,
                            episodeNum = episodeNum
                        )
                    } else {
                        Log.d("ProgressTracker", "💾 Salvando filme: $movieTitle - $progressPercent% (isAdult=$isAdult)")

                        continueWatchingService.saveMovieProgress(
                            movieId = movieId,
                            title = movieTitle,
                            positionMs = positionMs,
                            durationMs = durationMs,
                            imageUrl = imageUrl,
                            backdropUrl = backdropUrl,
                            isAdult = isAdult
                        )
                    }
                } catch (e: Exception) {
                    Log.e("ProgressTracker", "Erro ao salvar progresso", e)
                }
            }
        } catch (e: Exception) { }
    }

    private fun startPeriodicSave() {
        // Cancelling first means repeated calls never leave two loops running.
        stopPeriodicSave()
        progressTimer = object : Runnable {
            override fun run() {
                // On the tick where 90% is first crossed, the check queues the removal and the
                // save that follows skips because the percentage is also at least 90.
                checkFor90PercentCompletion() // Verifica primeiro
                saveProgressNow() // Só salva se < 90%
                handler.postDelayed(this, 30 * 1000)
            }
        }
        // The first tick comes 30 seconds after play starts, so a shorter session is saved only
        // through the pause, end or stop paths.
        handler.postDelayed(progressTimer!!, 30 * 1000)
    }

    private fun stopPeriodicSave() {
        // removeCallbacks needs the same runnable instance that was posted.
        progressTimer?.let { handler.removeCallbacks(it) }
        progressTimer = null
    }

    fun start() {
        if (!isTracking) {
            isTracking = true
            player.addListener(playerListener)
            // A player that is already playing reports no onIsPlayingChanged until its state
            // changes, so the loop is started directly.
            if (player.isPlaying) startPeriodicSave()
        }
    }

    fun stop() {
        if (!isTracking) return
        isTracking = false
        stopPeriodicSave()
        // The final save is always an ordinary one, never marked completed, so it skips anything
        // at or past 90%.
        saveProgressNow()
        player.removeListener(playerListener)
    }
}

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
    // The receiver becomes the tracked player. Every argument is passed explicitly, so the defaults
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
        seasonNum = seasonNum,
        episodeNum = episodeNum,
        hasNextEpisode = hasNextEpisode,
        nextEpisodeId = nextEpisodeId,
        nextEpisodeNumber = nextEpisodeNumber,
        nextEpisodeTitle = nextEpisodeTitle,
        isAdult = isAdult
    )
}
