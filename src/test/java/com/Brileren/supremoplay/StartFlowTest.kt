/*
 * Robolectric tests for the path from login through PreloadActivity to HomeActivity, run in a
 * landscape TV-sized window. setUp starts and resets standin.StandIn, pauses the Choreographer so
 * frames only follow the looper clock, and empties DataCache and the channel guide cache, which
 * are static and would otherwise carry over between tests in the same JVM. Each test logs in
 * through AuthRepository, uses follow() to run an activity until it starts the next one, and
 * checks the caches, Home's D-pad focus moves, the continue row, cloud-synced lists and the
 * branding cache's 24-hour refresh rule.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** Preload -> Home after logging in: the catalogue caches, the fast path, Home's chips, continue row, branding, refresh. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartFlowTest {
    /**
     * Looked up on each access, so it always names the current test's application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // reset() after start() returns the server data to its initial state, so a test's writes
        // do not reach the next test.
        standin.StandIn.start()
        standin.StandIn.reset()
        // With frames paused, layout and animation steps run only as runClockUntil or idleFor
        // moves the clock, which keeps each step's effects in order.
        ShadowChoreographer.setPaused(true)
        DataCache.clear() // memory of an earlier test in this JVM
        ChannelsActivity.epgCache.clear()
    }

    /**
     * Wraps the login in an assertion, so a refused login fails the test at once rather than later
     * as an empty screen.
     */
    private fun login(user: String = "demo", pass: String = "demo123") = assertTrue(AuthRepository(app).loginAuto(user, pass))

    /** Starts the activity the intent names and runs it until it starts the next one, which is returned. */
    private fun follow(intent: Intent): Pair<android.app.Activity, Intent> {
        // The class comes from the intent's component name, so follow can chain into whatever
        // activity the previous one started, including one built from a returned intent.
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent).setup().get()
        return activity to nextStarted(activity)
    }

    private fun preload() = follow(Intent(app, PreloadActivity::class.java))

    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test fun preloadFillsTheCachesWithProgressSkippingEntriesWithAWrongFieldType() {
        login()
        val (preload, next) = preload()
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // The screen has already started Home, but the bar's last animation steps run only as the
        // clock moves on; one second lets them reach 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the bar's last steps
        assertEquals(100, preload.findViewById<ProgressBar>(R.id.preloadProgressBar).progress)
        assertEquals("100%", preload.findViewById<TextView>(R.id.preloadPercentTextView).text.toString())
        // 307 (youtube_trailer false) and 109 (director false) are skipped, the entries after them load
        val series = DataCache.seriesParsed!!.map { it.seriesId }
        assertTrue("307" !in series && series.containsAll(listOf("301", "302", "303", "306")))
        assertTrue(DataCache.isLiveCacheValid() && DataCache.isVodCacheValid() && DataCache.isSeriesCacheValid())
        assertTrue(ChannelsActivity.epgCache.containsKey("501"))
        assertTrue(DataCache.vodHeroMovies!!.map { it.streamId }.containsAll(listOf(101, 102, 104, 108)))
        // Every hero movie comes from the single category 1000386, and the list contains 101, 102,
        // 104 and 108.
        assertTrue(DataCache.vodHeroMovies!!.all { it.categoryId == "1000386" })
        assertEquals(listOf("301"), DataCache.continueList!!.series.map { it.id })
        assertEquals(listOf("103", "101"), DataCache.continueList!!.movies.map { it.id })
        // Clearing memory and reloading from disk shows the preload also wrote the VOD catalogue
        // to disk, with 109 skipped there too.
        DataCache.clear()
        assertTrue(DataCache.loadVodFromDisk(app))
        val movies = DataCache.vodMoviesParsed!!.map { it.streamId }
        assertTrue(109 !in movies && movies.containsAll(listOf(101, 105, 106, 111)))
        // "hot" and "sex" inside other words are no adult markers
        DataCache.appendVodChunkToDisk(app, listOf(Movie(streamId = 120, name = "Hotel Essex")))
        assertTrue(120 in DataCache.loadHeroFromChunk(app, 100).map { it.streamId })
        assertFalse((preload as PreloadActivity).isAdultTitle("Hotel Essex"))
    }

    @Test fun aSecondStartTakesTheFastPathWithTheGuideRefreshAndRefreshRunsTheFullPreloadAgain() {
        login()
        preload()
        // a new process: memory empty, disk caches kept; the guide is due again
        DataCache.clear()
        ChannelsActivity.epgCache.clear()
        app.getSharedPreferences("epg_xmltv_meta", Context.MODE_PRIVATE).edit().clear().commit()
        val (_, next) = preload()
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        // The continue list is only fetched by the full preload, so null here proves the fast path
        // was taken, while the guide was still reloaded.
        assertNull(DataCache.continueList) // the full path's steps did not run
        assertNotNull(DataCache.vodHeroMovies)
        assertTrue(ChannelsActivity.epgCache.containsKey("501"))
        assertFalse(EpgXmltvService.needsRefresh(app))

        val home = home()
        home.findViewById<View>(R.id.buttonRefresh).performClick()
        val again = nextStarted(home)
        assertEquals(PreloadActivity::class.java.name, again.component!!.className)
        // CLEAR_TOP makes the new Preload replace the existing stack rather than sit on top of
        // Home.
        assertTrue(again.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // Refresh drops the caches before restarting: the VOD cache is no longer valid and the
        // series disk copy no longer loads.
        assertFalse(DataCache.isVodCacheValid() || DataCache.loadSeriesFromDisk(app))
        // Reset so that the assertion below can only see a continue list written by this second
        // full preload.
        DataCache.continueList = null
        assertEquals(HomeActivity::class.java.name, follow(again).second.component!!.className)
        assertEquals(2, DataCache.continueList!!.movies.size)
    }

    @Test fun theDpadMovesBetweenHeaderChipsAndContinueRowChipsOpenTheirScreensXxxAsksForThePin() {
        login()
        val home = home()
        val chips = home.findViewById<LinearLayout>(R.id.categoriesContainer)
        val row = home.findViewById<RecyclerView>(R.id.continueRecyclerView)
        // Three continue items must be laid out before focus can move into the row.
        runClockUntil { row.childCount == 3 }
        // Robolectric's getCurrentFocus gives only what is set on the shadow: set it to the focused view, as a device has it
        fun key(code: Int) {
            // Copies the real focused view into the shadow first, so the activity's key handling
            // sees the current focus; each key is followed by 100 ms of clock for the move to
            // settle.
            shadowOf(home).setCurrentFocus(home.window.decorView.findFocus())
            home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        fun focused() = home.window.decorView.findFocus()
        home.findViewById<View>(R.id.buttonSearch).requestFocus()
        // Down from the search button lands on the first chip; down from the second chip goes to
        // the first continue item, and up from the second item returns to the chip above.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(chips.getChildAt(0), focused())
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(chips.getChildAt(1), focused())
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(row.getChildAt(0), focused())
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(row.getChildAt(1), focused())
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(chips.getChildAt(1), focused())
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(home.findViewById<View>(R.id.buttonSearch), focused())

        val screens = listOf(ChannelsActivity::class, JogosDiaActivity::class, MoviesActivity::class, SeriesActivity::class, KidsActivity::class)
        // Each chip starts its own screen, in this order; nextStartedActivity removes the intent,
        // so the next check sees only the next click's start.
        screens.forEachIndexed { i, screen ->
            chips.getChildAt(i).performClick()
            assertEquals(screen.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        }

        // The sixth chip starts nothing: it shows a PIN dialog, detected by its first dot being
        // shown.
        chips.getChildAt(5).performClick()
        runClockUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.pinDot1)?.isShown == true }
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test fun continueRowResumesTheMovieInItsContainerPlaysTheEpisodeAndRemovesInTheCloud() {
        login()
        // Preload fills the catalogue caches, which the continue row uses to build its stream
        // addresses.
        preload() // the catalogue in the caches, as when Home opens
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        val row = home.findViewById<RecyclerView>(R.id.continueRecyclerView)
        runClockUntil { row.childCount == 3 }
        assertEquals(listOf("Fronteira de Aço (2021)", "Cidade Submersa", "O Último Farol (2019)"),
            (0 until 3).map { row.getChildAt(it).findViewById<TextView>(R.id.continueTitleText).text.toString() })
        // Backdrops are filled in after the first layout, so the test waits until every item has
        // one from the remote image service.
        runClockUntil { home.continueItems.all { it.backdropUrl.orEmpty().startsWith("https://image.tmdb.org/") } } // TMDB backdrops

        row.getChildAt(0).performClick()
        val movie = nextStarted(home)
        assertEquals(MoviePlayerActivity::class.java.name, movie.component!!.className)
        assertEquals("http://panel1.example:8080/movie/demo/demo123/103.mkv", movie.getStringExtra("stream_url"))
        // The movie resumes from its saved position, 1 830 000 ms, in the container its address
        // ends with.
        assertEquals(1830000, movie.getIntExtra("start_position_ms", 0))

        row.getChildAt(1).performClick()
        val episode = nextStarted(home)
        assertEquals("http://panel1.example:8080/series/demo/demo123/30112.mp4", episode.getStringExtra("stream_url"))
        assertEquals(1200000, episode.getIntExtra("start_position_ms", 0))
        // An episode also passes the id of the one after it, so the player can go on to it.
        assertEquals("30113", episode.getStringExtra("next_episode_id"))

        row.getChildAt(2).findViewById<View>(R.id.removeButton).performClick()
        runClockUntil { row.childCount == 2 }
        // Removing the episode clears it in the cloud too, leaving only movie 103 there.
        assertEquals(listOf("103"), runBlocking { CloudSyncServiceNative(app).fetchContinueList("demo")!!.movies.map { it.id } })

        // the account logs in on another device: the refresh on resume fails, the row stays shown
        OkHttpClient().newCall(Request.Builder().url("https://streaming.example/api/session.php").post(FormBody.Builder()
            .add("username", "demo").add("password", "demo123").add("device_id", "outra-tv").build()).build()).execute().close()
        // Pausing and resuming runs the row's refresh; it fails, and the row keeps its two items
        // instead of clearing.
        controller.pause().resume()
        runClockUntil { row.visibility == View.VISIBLE }
        assertEquals(2, row.childCount)
    }

    @Test fun anEmptyContinueListShowsTheEmptyTextAndBrandingIsRefreshedOnlyAfter24Hours() {
        login("maria", "novela2024")
        val branding = app.getSharedPreferences("app_branding_cache", Context.MODE_PRIVATE)
        val old = "https://media.example/branding/antigo.png"
        // A fetch time one hour ago is inside the 24-hour window, so opening Home must keep the
        // stored logo.
        branding.edit().putString("logo_url", old).putLong("last_fetch_time", System.currentTimeMillis() - 3_600_000).commit()
        val home = home()
        val empty = home.findViewById<View>(R.id.continueEmptyTextView)
        runClockUntil { empty.visibility == View.VISIBLE && home.findViewById<View>(R.id.continueProgressBar).visibility == View.GONE }
        assertEquals(View.GONE, home.findViewById<View>(R.id.continueRecyclerView).visibility)
        assertEquals(old, branding.getString("logo_url", null))

        // 25 hours ago is past the window, so the next Home fetches the branding again and stores
        // both the logo and background addresses.
        branding.edit().putLong("last_fetch_time", System.currentTimeMillis() - 25 * 3_600_000L).commit()
        home()
        runClockUntil { branding.getString("logo_url", null) != old }
        assertEquals("https://media.example/branding/logo.png", branding.getString("logo_url", null))
        assertEquals("https://media.example/branding/fundo.png", branding.getString("background_url", null))
    }
}
