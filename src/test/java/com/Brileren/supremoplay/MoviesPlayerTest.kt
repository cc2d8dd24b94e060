package com.Brileren.supremoplay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Movies, movie details and the player (jobs 14-16), logged in as demo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class MoviesPlayerTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = loginDemo()

    private fun titles(grid: RecyclerView) = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.movieTitle).text.toString() }

    @Test fun moviesSwitchesCategoriesPagesTheGridRemembersTheCategoryAndOpensDetails() {
        val preload = Robolectric.buildActivity(PreloadActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, nextStarted(preload).component!!.className)

        val movies = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()
        val grid = movies.findViewById<RecyclerView>(R.id.moviesGridRecyclerView)
        val row = movies.findViewById<RecyclerView>(R.id.continueRecyclerView)
        runClockUntil { grid.childCount > 0 && row.childCount == 2 }
        assertEquals("29% assistido", row.getChildAt(0).findViewById<TextView>(R.id.continueProgressText).text.toString())
        assertEquals(null, movies.window.decorView.withText("Adultos") ?: movies.window.decorView.withText("XXX Adultos"))

        movies.clickText("Drama")
        runClockUntil { "Sombras no Cais" in titles(grid) }
        movies.clickText("Clássicos")
        runClockUntil { grid.childCount == 49 }
        assertEquals("Mostrar mais", titles(grid).last())
        movies.clickText("Mostrar mais")
        runClockUntil { grid.childCount == 52 }
        assertTrue(titles(grid).containsAll(listOf("Clássico da Sessão Nº 1", "Clássico da Sessão Nº 52")))

        // opened again, the screen shows the category chosen last
        val again = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()
        val grid2 = again.findViewById<RecyclerView>(R.id.moviesGridRecyclerView)
        runClockUntil { grid2.childCount == 49 }
        again.clickText("Clássico da Sessão Nº 52")
        val detail = nextStarted(again)
        assertEquals(MovieDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(1252, detail.getParcelableExtra<Movie>("extra_movie")!!.streamId)

        // the continue item resumes in its container at its position
        again.findViewById<RecyclerView>(R.id.continueRecyclerView).getChildAt(0).performClick()
        val resume = nextStarted(again)
        assertEquals("http://panel1.example:8080/movie/demo/demo123/103.mkv", resume.getStringExtra("stream_url"))
        assertEquals(1_830_000, resume.getIntExtra("start_position_ms", 0))
    }

    @Test fun moviesWithNothingPreloadedTakeEachCategoryFromThePanelAndShowTheOneChosenLast() {
        val controller = Robolectric.buildActivity(MoviesActivity::class.java).create()
        val movies = controller.get()
        fun key(code: Int) = movies.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        key(KeyEvent.KEYCODE_DPAD_RIGHT) // on the hero before its movies have come
        controller.start().postCreate(null).resume().visible()
        // the adult category ids known only to the cloud were fetched and kept
        assertTrue("66" in app.getSharedPreferences("xxx_categories_cache", 0).getString("xxx_movies_ids", "")!!.split(","))
        val grid = movies.findViewById<RecyclerView>(R.id.moviesGridRecyclerView)
        runClockUntil { "Café com Saudade" in titles(grid) }
        movies.clickText("Ação") // one of its movies has a field of another type
        runClockUntil { "Fronteira de Aço (2021)" in titles(grid) }
        // Drama still loading when Destaques, loaded before, is chosen again
        movies.clickText("Drama")
        movies.clickText("Destaques")
        runClockUntil { "Drama" in movies.moviesByCategory }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("O Último Farol (2019)", "Rota de Fuga", "Café com Saudade", "A Ilha dos Balões"), titles(grid))

        // the continue row empties while it holds the focus
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        runBlocking { listOf("103", "101").forEach { CloudSyncServiceNative(app).deleteMovieProgress("demo", it) } }
        controller.pause().resume()
        runClockUntil { movies.findViewById<View>(R.id.continueContainer).visibility == View.GONE }
        key(KeyEvent.KEYCODE_DPAD_LEFT)
    }

    /** A panel movie: TMDB has 102, not 105. */
    private fun movie(id: Int) = Movie(id, if (id == 102) "Rota de Fuga" else "Sombras no Cais", "http://media.example:2052/img/vod/$id.png", plot = "Sinopse do painel.")

    @Test fun detailsShowTmdbsDataOrThePanelsAddTheFavouriteInTheCloudAndPlay() {
        val found = Robolectric.buildActivity(MovieDetailActivity::class.java, MovieDetailActivity.newIntent(app, movie(102))).setup().get()
        runClockUntil { found.findViewById<View>(R.id.detailLoadingOverlay).visibility == View.GONE }
        fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
        assertEquals("2022-05-10", text(found, R.id.detailRelease))
        assertEquals("1 h 40m", text(found, R.id.detailRuntime))
        assertEquals("Ação", text(found, R.id.detailGenres))
        assertEquals("Caio Ferraz, Lia Monte", text(found, R.id.detailCast))
        assertEquals(View.VISIBLE, found.findViewById<View>(R.id.detailLogo).visibility)

        val missing = Robolectric.buildActivity(MovieDetailActivity::class.java, MovieDetailActivity.newIntent(app, movie(105))).setup().get()
        runClockUntil { missing.findViewById<View>(R.id.detailLoadingOverlay).visibility == View.GONE }
        assertEquals("Sombras no Cais", text(missing, R.id.detailTitle))
        assertEquals("Sinopse do painel.", text(missing, R.id.detailSynopsis))

        found.findViewById<View>(R.id.detailFavorite).performClick()
        runClockUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("102"), runBlocking { CloudSyncServiceNative(app).fetchFavorites("demo")!!.movies.map { it.id } })

        found.findViewById<View>(R.id.detailPlay).performClick()
        val play = nextStarted(found)
        assertEquals(MoviePlayerActivity::class.java.name, play.component!!.className)
        assertEquals("http://panel1.example:8080/movie/demo/demo123/102.mp4", play.getStringExtra("stream_url"))
    }

    @Test fun playerPreparesTheStreamStartsAtThePositionAndSavesWhereItWasLeft() {
        val intent = Intent(app, MoviePlayerActivity::class.java)
            .putExtra("movie_id", "102").putExtra("movie_title", "Rota de Fuga")
            .putExtra("stream_url", "http://panel1.example:8080/movie/demo/demo123/102.mp4")
            .putExtra("start_position_ms", 60_000)
        val activity = Robolectric.buildActivity(MoviePlayerActivity::class.java, intent).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.player_view).player!!
        runClockUntil { player.playbackState == Player.STATE_READY && player.currentPosition >= 63_000 }
        assertEquals(7_200_000L, player.duration)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        val service = ContinueWatchingService(app)
        runClockUntil { runBlocking { CloudSyncServiceNative(app).fetchContinueList("demo")!!.movies.any { it.id == "102" } } }
        val local = service.getItemsLocal().single { it.movieId == "102" }
        assertTrue(local.positionMs in 63_000..70_000)
        assertEquals(7_200_000, local.durationMs)
        val cloud = runBlocking { CloudSyncServiceNative(app).fetchContinueList("demo")!!.movies.single { it.id == "102" } }
        assertEquals(local.positionMs.toLong(), cloud.positionMs)
    }

    @Test fun progressSyncedFromTheCloudKeepsItsNumbersAndEpisodeAndAnUnknownDurationFinishesNothing() {
        val service = ContinueWatchingService(app)
        runBlocking { service.saveSeriesProgress("302", "30221", "Plantão 24 Horas - T2 E1: Volta ao Plantão", 600_000, 2_700_000, seasonNum = 2, episodeNum = 1) }
        val synced = runBlocking { service.syncFromCloud("demo") }
        assertEquals("30221", synced.single { it.seriesId == "302" }.movieId)
        val movie = synced.single { it.movieId == "101" } // the cloud sends this one's numbers as JSON numbers
        assertEquals(listOf(600_000L, 5_400_000L, 1_717_200_000_000L), listOf(movie.positionMs.toLong(), movie.durationMs.toLong(), movie.updatedAt))

        // a timer tick while playing and the duration is not known yet
        val player = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(androidx.media3.exoplayer.ExoPlayer::class.java)) { _, m, _ ->
            when (m.name) { "isPlaying" -> true; "getDuration" -> androidx.media3.common.C.TIME_UNSET; "getCurrentPosition" -> 60_000L; else -> null }
        } as androidx.media3.exoplayer.ExoPlayer
        val tracker = player.trackProgress(app, "101", "O Último Farol (2019)").apply { start() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        val end = System.currentTimeMillis() + 1_000
        idleUntil { System.currentTimeMillis() > end }
        tracker.stop()
        assertTrue(service.getItemsLocal().any { it.movieId == "101" })
    }

    private fun play(vararg extras: Pair<String, Any>): MoviePlayerActivity {
        val intent = Intent(app, MoviePlayerActivity::class.java)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return Robolectric.buildActivity(MoviePlayerActivity::class.java, intent).setup().get()
    }

    @Test fun aMovieWatchedToItsEndLeavesContinueWatchingAndAnEpisodesEndOffersTheNextOne() {
        runBlocking { ContinueWatchingService(app).saveMovieProgress("102", "Rota de Fuga", 3_600_000, 7_200_000) }
        val movie = play("movie_id" to "102", "movie_title" to "Rota de Fuga", "start_position_ms" to 7_198_000,
            "stream_url" to "http://panel1.example:8080/movie/demo/demo123/102.mp4")
        runClockUntil { movie.isFinishing }
        runClockUntil { ContinueWatchingService(app).getItemsLocal().none { it.movieId == "102" } }
        assertTrue(runBlocking { CloudSyncServiceNative(app).fetchContinueList("demo")!!.movies.none { it.id == "102" } })

        // the last episode of season 1 but one: the next is looked up, played at the end and kept at 1 s
        val episode = play("movie_id" to "30112", "movie_title" to "Cidade Submersa - T1 E2: Correntes", "is_series" to true,
            "series_id" to "301", "series_name" to "Cidade Submersa", "season_number" to 1, "episode_number" to 2,
            "stream_url" to "http://panel1.example:8080/series/demo/demo123/30112.mp4")
        val next = nextStarted(episode)
        assertEquals("http://panel1.example:8080/series/demo/demo123/30113.mp4", next.getStringExtra("stream_url"))
        assertEquals(3, next.getIntExtra("episode_number", 0))
        runClockUntil { ContinueWatchingService(app).getItemsLocal().any { it.seriesId == "301" && it.episodeNum == 3 && it.positionMs == 1000 } }
    }
}
