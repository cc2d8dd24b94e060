/*
 * Reads all its settings lazily from intent extras, builds one ExoPlayer in onCreate, and hands it
 * to PlayerProgressTracker through trackProgress once the next-episode data is settled. That data
 * comes from extras when has_next_episode is present, or from fetchNextEpisodeInfo for a series
 * episode with a known id, season and episode; otherwise tracking starts at once. The end of
 * playback, the next-episode button and Back all lead to releasePlayer, which stops the tracker
 * before freeing the player. playNextEpisode starts a new instance of this activity instead of
 * swapping media.
 */
package com.Brileren.supremoplay

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays one movie or episode from the stream_url extra. Playback starts at start_position_ms,
 * progress goes to Continue Assistindo through PlayerProgressTracker, and an episode offers the
 * next one (from the extras, or looked up in get_series_info).
 */
class MoviePlayerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MoviePlayerActivity"
    }

    private val movieId by lazy { intent.getStringExtra("movie_id") ?: "" }
    private val movieTitle by lazy { intent.getStringExtra("movie_title") ?: "" }
    private val streamUrl by lazy { intent.getStringExtra("stream_url") }
    private val imageUrl by lazy { intent.getStringExtra("image_url") }
    private val backdropUrl by lazy { intent.getStringExtra("backdrop_url") }
    private val startPositionMs by lazy { intent.getIntExtra("start_position_ms", 0) }
    private val isAdult by lazy { intent.getBooleanExtra("is_adult", false) }
    private val isSeries by lazy { intent.getBooleanExtra("is_series", false) }
    private val seriesId by lazy { intent.getStringExtra("series_id") }
    private val seriesName by lazy { intent.getStringExtra("series_name") }
    /**
     * A missing extra, 0 or a negative value becomes null, and that alone rules out the
     * next-episode lookup in onCreate.
     */
    private val seasonNumber by lazy { intent.getIntExtra("season_number", 0).takeIf { it > 0 } }
    private val episodeNumber by lazy { intent.getIntExtra("episode_number", 0).takeIf { it > 0 } }

    // Next episode: from the extras when the caller knows it, else fetched in fetchNextEpisodeInfo.
    private var hasNextEpisode = false
    private var nextEpisodeId: String? = null
    private var nextEpisodeNumber: Int? = null
    private var nextEpisodeTitle: String? = null
    private var nextEpisodeUrl: String? = null

    private lateinit var playerView: PlayerView
    /**
     * Nullable and touched only through ?., so if the view is not found the next-episode feature
     * is simply off.
     */
    private var nextEpisodeButton: View? = null
    private var player: ExoPlayer? = null
    private var progressTracker: PlayerProgressTracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_player)

        val url = streamUrl
        // Finishing here returns before playerView is assigned; onDestroy still calls
        // releasePlayer, which checks isInitialized for this path.
        if (url.isNullOrEmpty()) {
            Toast.makeText(this, "Erro: URL do vídeo indisponível", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        playerView = findViewById(R.id.player_view)
        // Looked up among playerView's descendants rather than in the activity layout.
        nextEpisodeButton = playerView.findViewById(R.id.exo_next_episode)
        nextEpisodeButton?.setOnClickListener { playNextEpisode() }
        nextEpisodeButton?.setOnFocusChangeListener { v, hasFocus -> onPlayerButtonFocusChanged(v, hasFocus) }

        val exoPlayer = ExoPlayer.Builder(this).build()
        player = exoPlayer
        playerView.player = exoPlayer
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Fim do episódio: segue para o próximo quando houver. Posted, so the progress
                // tracker handles the end of playback before the player is released.
                if (playbackState == Player.STATE_ENDED) {
                    playerView.post { if (isSeries && hasNextEpisode) playNextEpisode() else finish() }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "onPlayerError: ${error.errorCodeName}", error)
                Toast.makeText(this@MoviePlayerActivity, "Erro ao reproduzir: ${error.errorCodeName}", Toast.LENGTH_LONG).show()
            }
        })
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        // The seek comes after prepare but before playWhenReady, so playback begins at the saved
        // point, e.g. 125000 resumes at 2:05.
        if (startPositionMs > 0) exoPlayer.seekTo(startPositionMs.toLong())
        exoPlayer.playWhenReady = true
        Log.d(TAG, "onCreate: id=$movieId, start=$startPositionMs, series=$isSeries, adult=$isAdult")

        // The presence of the extra, not its value, picks this branch, so an explicit false skips
        // the lookup and tracks with no next episode.
        if (intent.hasExtra("has_next_episode")) {
            hasNextEpisode = intent.getBooleanExtra("has_next_episode", false)
            nextEpisodeId = intent.getStringExtra("next_episode_id")
            nextEpisodeNumber = intent.getIntExtra("next_episode_number", 0).takeIf { it > 0 }
            nextEpisodeTitle = intent.getStringExtra("next_episode_title")
            nextEpisodeUrl = intent.getStringExtra("next_episode_url")
            startTracking()
        } else if (isSeries && !seriesId.isNullOrEmpty() && seasonNumber != null && episodeNumber != null) {
            // The tracker starts once the next episode is known, so it can pre-save it at 90%.
            lifecycleScope.launch {
                fetchNextEpisodeInfo()
                // The player may have been released while the lookup ran, e.g. after Back.
                if (player != null) startTracking()
            }
        } else {
            startTracking()
        }
        // Runs before any lookup finishes, so with fetched data the button starts hidden and
        // fetchNextEpisodeInfo calls this again.
        updateNextEpisodeButton()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Releasing here saves the tracker's last position now; onDestroy then finds
                // nothing left to release.
                releasePlayer()
                finish()
            }
        })
    }

    private fun startTracking() {
        val exoPlayer = player ?: return
        // The tracker gets the next-episode values as they are at this call; later changes to
        // these fields do not reach it.
        progressTracker = exoPlayer.trackProgress(
            context = this,
            movieId = movieId,
            movieTitle = movieTitle,
            imageUrl = imageUrl,
            backdropUrl = backdropUrl,
            isSeries = isSeries,
            seriesId = seriesId,
            seasonNum = seasonNumber,
            episodeNum = episodeNumber,
            hasNextEpisode = hasNextEpisode,
            nextEpisodeId = nextEpisodeId,
            nextEpisodeNumber = nextEpisodeNumber,
            nextEpisodeTitle = nextEpisodeTitle,
            isAdult = isAdult
        ).also { it.start() }
    }

    /**
     * Looks up this episode in get_series_info and takes the one after it in the same season.
     */
    private suspend fun fetchNextEpisodeInfo() {
        val authRepository = AuthRepository(this)
        val server = authRepository.getServer()
        val username = authRepository.getUsername()
        val password = authRepository.getPassword()
        val id = seriesId
        // A missing credential or id returns before the try, which also skips the button refresh
        // at the end.
        if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty() || id.isNullOrEmpty()) return
        try {
            val info = withContext(Dispatchers.IO) {
                SeriesApiService(this@MoviePlayerActivity).fetchSeriesInfo(server, username, password, id)
            } ?: return
            // Episodes are grouped under the season number as a string key, e.g. season 2 reads
            // the array at "2".
            val episodes = info.getAsJsonObject("episodes")?.getAsJsonArray(seasonNumber.toString()) ?: return
            // An entry without episode_num matches nothing; a non-object entry throws and is
            // caught below.
            val index = episodes.indexOfFirst { it.asJsonObject.get("episode_num")?.asInt == episodeNumber }
            // Only the entry right after the match in array order counts: a match at index 3 of 4
            // entries gives no next episode, and the last episode of a season never links to the
            // next season.
            val next = episodes.takeIf { index >= 0 && index + 1 < it.size() }?.get(index + 1)?.asJsonObject ?: return
            val nextId = next.get("id")?.asString ?: return
            // A missing or null extension falls back to mp4.
            val ext = next.get("container_extension")?.takeIf { !it.isJsonNull }?.asString ?: "mp4"
            hasNextEpisode = true
            nextEpisodeId = nextId
            nextEpisodeNumber = next.get("episode_num")?.asInt
            nextEpisodeTitle = next.get("title")?.takeIf { !it.isJsonNull }?.asString
            // Built from the server, the credentials, the episode id and the extension, e.g. id
            // 881 with mkv ends in "/881.mkv".
            nextEpisodeUrl = "$server/series/$username/$password/$nextId.$ext"
            Log.d(TAG, "fetchNextEpisodeInfo: próximo episódio E$nextEpisodeNumber")
        } catch (e: Exception) {
            // A failure only loses the next-episode feature; onCreate still starts tracking after
            // this returns.
            Log.w(TAG, "fetchNextEpisodeInfo: erro", e)
        }
        updateNextEpisodeButton()
    }

    private fun updateNextEpisodeButton() {
        // Extras can set has_next_episode true without next_episode_url; the URL check keeps the
        // button hidden in that case.
        nextEpisodeButton?.visibility = if (isSeries && hasNextEpisode && !nextEpisodeUrl.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    private fun onPlayerButtonFocusChanged(view: View, hasFocus: Boolean) {
        // A focused button grows by 10% over 150 ms and shrinks back when focus leaves.
        val scale = if (hasFocus) 1.1f else 1f
        view.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
    }

    /**
     * Opens the next episode in a new player with the same series data and finishes this one.
     */
    private fun playNextEpisode() {
        val url = nextEpisodeUrl
        val id = nextEpisodeId
        if (!hasNextEpisode || url.isNullOrEmpty() || id.isNullOrEmpty()) return
        // Falls back to season 1; an episode number of 0 reaches the new instance as no episode
        // number.
        val season = seasonNumber ?: 1
        val number = nextEpisodeNumber ?: 0
        val title = nextEpisodeTitle?.takeIf { it.isNotBlank() } ?: "Episódio $number"
        // Without series_name, the show name is the current title up to " - ", e.g. "Show - T1 E2:
        // Pilot" gives "Show".
        val show = seriesName ?: movieTitle.substringBefore(" - ").trim()
        // No start position or next-episode extras are passed, so the next episode starts at 0 and
        // finds its own successor through fetchNextEpisodeInfo.
        val intent = Intent(this, MoviePlayerActivity::class.java).apply {
            putExtra("movie_id", id)
            putExtra("movie_title", "$show - T$season E$number: $title")
            putExtra("stream_url", url)
            putExtra("image_url", imageUrl)
            putExtra("is_series", true)
            putExtra("series_id", seriesId)
            putExtra("series_name", seriesName)
            putExtra("season_number", season)
            putExtra("episode_number", number)
        }
        // Stops the tracker and frees this player before the new instance starts its own.
        releasePlayer()
        startActivity(intent)
        finish()
    }

    /**
     * The tracker is stopped first so the last position is saved before the player is released.
     */
    private fun releasePlayer() {
        progressTracker?.stop()
        progressTracker = null
        if (::playerView.isInitialized) playerView.player = null
        player?.release()
        player = null
    }

    override fun onPause() {
        super.onPause()
        // Only pauses; the player and tracker live on until Back, the end of playback or
        // onDestroy.
        player?.pause()
    }

    override fun onDestroy() {
        // Also covers the empty stream_url path, where player and tracker are null and playerView
        // may be uninitialized.
        releasePlayer()
        super.onDestroy()
    }
}
