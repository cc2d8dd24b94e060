/*
 * Keeps one ExoPlayer only while the activity is started: onStart builds it on the SurfaceView and
 * onStop releases it. A missing or empty streamUrl finishes the activity in onCreate before any
 * view lookup. A playback error schedules restartRunnable on the main-thread handler, and that
 * runnable reuses the same player; onStop cancels any pending restart before releasing it.
 */
package com.Brileren.supremoplay

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Plays the "streamUrl" extra (a live channel picked in Jogos do Dia) fullscreen. After a playback
 * error the stream is started again; Back leaves.
 */
class LiveTvActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LiveTvActivity"
        /**
         * Wait between an error and the restart attempt; each new error starts this wait again.
         */
        private const val RESTART_DELAY_MS = 3000L
    }

    private lateinit var playerView: SurfaceView
    private lateinit var progressBar: ProgressBar
    private var player: ExoPlayer? = null
    private var streamUrl: String? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the pending restart.
     */
    private val restartRunnable = Runnable { restartStream() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv)

        streamUrl = intent.getStringExtra("streamUrl")
        // The return skips the findViewById calls, so the check in onStart is what keeps
        // startPlayer from using the uninitialized views.
        if (streamUrl.isNullOrEmpty()) {
            Toast.makeText(this, "Erro: URL do canal indisponível", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        playerView = findViewById(R.id.playerView)
        progressBar = findViewById(R.id.progressBar)
    }

    override fun onStart() {
        super.onStart()
        if (!streamUrl.isNullOrEmpty()) startPlayer()
    }

    override fun onStop() {
        super.onStop()
        // Cancelled first, so a pending restart cannot fire after release; restartStream also
        // returns on a null player.
        handler.removeCallbacks(restartRunnable)
        player?.release()
        player = null
    }

    private fun startPlayer() {
        val url = streamUrl ?: return
        val exoPlayer = ExoPlayer.Builder(this, LiveTvRenderersFactory(this)).build()
        player = exoPlayer
        exoPlayer.setVideoSurfaceView(playerView)
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The spinner shows only while buffering; ready, ended and idle states hide it.
                progressBar.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Erro na reprodução, reiniciando: ${error.message}")
                progressBar.visibility = View.VISIBLE
                // Removing first keeps a single pending restart, timed from the latest error.
                handler.removeCallbacks(restartRunnable)
                handler.postDelayed(restartRunnable, RESTART_DELAY_MS)
            }
        })
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        Log.d(TAG, "Reproduzindo: $url")
    }

    /** Prepares the same stream again, from the live edge. */
    private fun restartStream() {
        val exoPlayer = player ?: return
        val url = streamUrl ?: return
        // Reuses the existing player and its listener, so the spinner and error handling stay
        // attached.
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }
}
