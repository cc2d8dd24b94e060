/*
 * Robolectric tests that drive the series grid, both series detail screens, the favourites grid
 * and search in a landscape TV-sized window, after setUp has logged in and run PreloadActivity to
 * fill the catalogue caches. Each test builds an activity, advances the main looper's clock with
 * runClockUntil until a view condition holds, clicks or sends D-pad keys, and reads the intent the
 * screen starts through nextStarted to check the target class and its extras. State crosses steps
 * through DataCache's static fields, shared preferences and the favourites and continue lists read
 * back through CloudSyncServiceNative. texts() reads what is on screen, in layout order.
 */
package com.Brileren.supremoplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Series, series details, favourites (jobs 17, 18, 22) and search (job 21), logged in as demo after the preload. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SeriesFavoritesSearchTest {
    /**
     * A getter rather than a stored value, so each access asks Robolectric for the application of
     * the test that is running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Logs in first because PreloadActivity needs a session; waiting for the activity Preload
     * starts next means its caches are filled before any test body runs.
     */
    @Before fun setUp() {
        loginDemo()
        nextStarted(Robolectric.buildActivity(PreloadActivity::class.java).setup().get())
    }

    /** The shown texts under root (a window or a row), in order. */
    private fun texts(root: View, id: Int): List<String> = when {
        // Checked first, so a hidden row or window contributes nothing even when its text views
        // still hold text.
        !root.isShown -> emptyList()
        root.id == id && root is TextView -> listOf(root.text.toString())
        // Children are visited in index order, so the list follows the layout's order, which the
        // equality assertions rely on.
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it), id) }
        else -> emptyList()
    }

    @Test fun seriesSwitchesCategoriesShowsTheHeroAndOpensTheChosenSeries() {
        val series = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        val window = series.window.decorView
        runClockUntil { texts(window, R.id.categoryText).isNotEmpty() }
        // The chips are listed in the order the activity lays them out, and the hero shows the
        // first series' plot before any chip is chosen.
        assertEquals(listOf("Séries Drama", "Séries Comédia", "Séries Infantis"), texts(window, R.id.categoryText))
        assertEquals("Um pronto-socorro que nunca fecha.", texts(window, R.id.heroPlot).first())

        window.clickText("Séries Comédia")
        runClockUntil { texts(window, R.id.seriesTitle) == listOf("Família Ventania (2022)") }
        window.clickText("Séries Drama")
        runClockUntil { texts(window, R.id.seriesTitle) == listOf("Plantão 24 Horas", "Cidade Submersa") }
        // Both chip clicks only refilled the grid; peek leaves any started intent queued, so a
        // stray start would fail here rather than later.
        assertTrue(shadowOf(series).peekNextStartedActivity() == null) // a chip opens no series

        series.findViewById<View>(R.id.gridContainer).clickText("Cidade Submersa")
        val detail = nextStarted(series)
        assertEquals(SeriesDetailActivityNew::class.java.name, detail.component!!.className)
        assertEquals("301", detail.getStringExtra("series_id"))

        // a category longer than the grid keeps: "Mostrar mais" focuses the first series it adds
        DataCache.seriesParsed = (1..200).map { Series("9$it", "Série $it", null, null, null, null, null, null, null, null, null, null, null, "21", null, null) }
        val long = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        val grid = long.findViewById<View>(R.id.gridContainer)
        runClockUntil { texts(long.window.decorView, R.id.categoryText).isNotEmpty() }
        long.clickText("Séries Comédia")
        // Each click on Mostrar mais adds 48 titles (132 to 180), and after the loop the last page
        // added begins at the 133rd title, which is the one that takes focus.
        for (shown in listOf(132, 180)) {
            runClockUntil { grid.withText("Mostrar mais") != null }
            grid.clickText("Mostrar mais")
            runClockUntil { texts(grid, R.id.seriesTitle).size == shown }
        }
        long.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals("968", nextStarted(long).getStringExtra("series_id")) // Série 68, the 133rd of 200, newest first

        // with the listing only on the panel, a chip fetches its category; a null field keeps the series
        DataCache.seriesParsed = null; DataCache.seriesStreamsJson = null
        // Clearing the memory fields and the series_data_cache preferences leaves no catalogue to
        // fall back on, so the chip must load its category from the panel.
        app.getSharedPreferences("series_data_cache", Context.MODE_PRIVATE).edit().clear().commit()
        val fetched = Robolectric.buildActivity(SeriesActivity::class.java).setup().get().window.decorView
        runClockUntil { texts(fetched, R.id.categoryText).isNotEmpty() }
        fetched.clickText("Séries Comédia")
        runClockUntil { texts(fetched, R.id.seriesTitle) == listOf("Família Ventania (2022)") }
    }

    /**
     * With series_id null the id falls back to stream_id 308, and a null category_id gives an
     * empty category id; the other null fields do not drop the entry.
     */
    @Test fun aSeriesWithNullFieldsKeepsItsFallbackIdAndDefaultCategory() {
        DataCache.seriesStreamsJson = """[{"series_id": null, "stream_id": 308, "name": "Vale Escuro", "category_id": null, "last_modified": null,
            "info": {"releaseDate": null, "youtube_trailer": null}}]"""
        val series = SeriesService(app).getAllSeries().single()
        assertEquals(listOf("308", ""), listOf(series.seriesId, series.categoryId))
    }

    @Test fun detailsResumeTheSavedEpisodeFromTheContinueRowKeepTheFavouriteAndPlayAPickedEpisode() {
        // an episode left in the middle, as the player saves it
        runBlocking { ContinueWatchingService(app).saveSeriesProgress("302", "30221", "Plantão 24 Horas - T2 E1: Volta ao Plantão", 600_000, 2_700_000, seasonNum = 2, episodeNum = 1) }
        val series = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        val row = series.findViewById<ViewGroup>(R.id.continueContainer)
        runClockUntil { texts(row, R.id.continueSeasonEpisodeText).firstOrNull() == "T2 | E1" }
        row.clickText("Plantão 24 Horas")
        // Clicking the continue row carries the saved season and episode as autoplay extras, which
        // the detail screen opened next acts on.
        val open = nextStarted(series)
        assertEquals(2, open.getIntExtra("autoplay_season", 0))
        assertEquals(1, open.getIntExtra("autoplay_episode", 0))

        // Built with the continue row's intent, the detail screen starts the player at once,
        // resuming episode 30221 at the saved 600 000 ms.
        val detail = Robolectric.buildActivity(SeriesDetailActivityNew::class.java, open).setup().get()
        val resume = nextStarted(detail)
        assertEquals("http://panel1.example:8080/series/demo/demo123/30221.mp4", resume.getStringExtra("stream_url"))
        assertEquals(600_000, resume.getIntExtra("start_position_ms", 0))
        assertEquals(2, resume.getIntExtra("season_number", 0))
        runClockUntil { detail.findViewById<TextView>(R.id.continueText).text.toString() == "T2 E1 • 35m restantes" }
        // "Continuar T2 E1", clicked or pressed on the remote, resumes that episode where it was left
        detail.findViewById<View>(R.id.playButton).performClick()
        detail.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // The click and the centre key each started a player, so two intents are queued and are
        // taken in that order, both resuming the same episode at the same position.
        for (again in listOf(nextStarted(detail), nextStarted(detail))) {
            assertEquals("http://panel1.example:8080/series/demo/demo123/30221.mp4", again.getStringExtra("stream_url"))
            assertEquals(600_000, again.getIntExtra("start_position_ms", 0))
        }

        detail.findViewById<View>(R.id.favoriteButton).performClick()
        runClockUntil { detail.findViewById<TextView>(R.id.favoriteButton).text.toString() == "Desfavoritar" }
        // Reads the favourites back from the cloud service, so the button's label and the stored
        // list are checked separately.
        assertEquals(listOf("302"), runBlocking { CloudSyncServiceNative(app).fetchFavorites("demo")!!.series.map { it.id } })

        detail.findViewById<View>(R.id.seasonsButton).performClick()
        // The seasons picker is the newest dialog; Temporada 1 switches the episode list, and
        // Sirenes (T1 E2, stream 30212) plays from the start.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        runClockUntil { dialog.withText("Sirenes") != null }
        dialog.clickText("Temporada 1")
        dialog.clickText("Sirenes")
        val play = nextStarted(detail)
        assertEquals("http://panel1.example:8080/series/demo/demo123/30212.mp4", play.getStringExtra("stream_url"))
        assertEquals("Plantão 24 Horas - T1 E2: Sirenes", play.getStringExtra("movie_title"))

        // the older details screen, opened at an episode, marks that episode
        val older = Robolectric.buildActivity(SeriesDetailActivity::class.java, Intent(open).setClass(app, SeriesDetailActivity::class.java).putExtra("autoplay_episode", 3)).setup().get()
        val episodes = older.findViewById<RecyclerView>(R.id.episodesRecyclerView)
        runClockUntil { episodes.findViewHolderForAdapterPosition(2) != null }
        // A card is marked by a stroke wider than zero; only the episode at position 2 has one.
        assertEquals(listOf(false, false, true), (0..2).map { (episodes.findViewHolderForAdapterPosition(it)!!.itemView as MaterialCardView).strokeWidth > 0 })
    }

    @Test fun favouritesListSeriesAndMoviesOpensEachAndRemovesOne() {
        val cloud = CloudSyncServiceNative(app)
        // One movie and one series are added straight through the cloud service, so the screen
        // must list both kinds from the same source.
        runBlocking { cloud.addMovieFavorite("demo", "104", "Café com Saudade"); cloud.addSeriesFavorite("demo", "302", "Plantão 24 Horas") }
        val favorites = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val window = favorites.window.decorView
        runClockUntil { texts(window, R.id.favCardTitle).size == 2 }
        assertEquals(setOf("Café com Saudade", "Plantão 24 Horas"), texts(window, R.id.favCardTitle).toSet())

        window.clickText("Café com Saudade")
        val movie = nextStarted(favorites)
        assertEquals(MovieDetailActivity::class.java.name, movie.component!!.className)
        // A movie favourite opens the movie details with a parcelled Movie, while the series
        // favourite below passes only its id.
        assertEquals(104, movie.getParcelableExtra<Movie>("extra_movie")!!.streamId)
        window.clickText("Plantão 24 Horas")
        assertEquals("302", nextStarted(favorites).getStringExtra("series_id"))

        val grid = favorites.findViewById<RecyclerView>(R.id.favRecyclerView)
        // The remove button is looked up inside the series card, because each card in the grid has
        // a button with the same id.
        val seriesCard = (0 until grid.childCount).map { grid.getChildAt(it) }.first { texts(it, R.id.favCardTitle) == listOf("Plantão 24 Horas") }
        seriesCard.findViewById<View>(R.id.favCardRemoveButton).performClick()
        runClockUntil { texts(window, R.id.favCardTitle) == listOf("Café com Saudade") }
        // The removal also reaches the cloud list, not only the adapter.
        assertTrue(runBlocking { cloud.fetchFavorites("demo")!!.series.isEmpty() })
    }

    @Test fun searchListsMoviesSeriesAndChannelsWithoutAdultTitlesAndOpensEachKind() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val window = search.window.decorView
        val field = search.findViewById<EditText>(R.id.searchField)
        field.setText("no")
        // Typing alone runs the search; no submit is sent.
        runClockUntil { texts(window, R.id.searchTitle).size == 5 }
        // "Noite Proibida" (a movie) and "Clube Noturno" (a channel) are in adult categories;
        // "O Casamento do Ano" comes with a null cast
        assertEquals(listOf("Sombras no Cais", "O Casamento do Ano", "Os Pequenos Exploradores", "Rede Norte", "Rede Norte HD"), texts(window, R.id.searchTitle))
        // The type badges line up one to one with the titles, movies first, then series, then
        // channels.
        assertEquals(listOf("FILME", "FILME", "SÉRIE", "CANAL", "CANAL"), texts(window, R.id.searchTypeBadge))

        window.clickText("Sombras no Cais")
        assertEquals(105, nextStarted(search).getParcelableExtra<Movie>("extra_movie")!!.streamId)
        window.clickText("Os Pequenos Exploradores")
        assertEquals("304", nextStarted(search).getStringExtra("series_id"))
        window.clickText("Rede Norte HD")
        val channel = nextStarted(search)
        assertEquals(ChannelsActivity::class.java.name, channel.component!!.className)
        assertEquals("508", channel.getStringExtra("open_channel_id"))
        // A channel result opens the channel list at that channel, passing both its id and its
        // category.
        assertEquals("4", channel.getStringExtra("open_channel_category"))

        field.setText("")
        // An empty query clears the results instead of matching everything.
        runClockUntil { texts(window, R.id.searchTitle).isEmpty() }

        // a row rebound to a result with no image address keeps its placeholder: the earlier
        // request for the row never lands
        val rows = SearchAdapter(listOf(SearchResult("105", "Sombras no Cais", "http://media.example:2052/img/vod/105.png", SearchResultType.MOVIE, 1.0, Unit), SearchResult("9", "Sem Capa", "", SearchResultType.CHANNEL, 1.0, Unit))) {}
        val row = rows.onCreateViewHolder(search.findViewById(R.id.searchResultsRecycler), 0)
        search.findViewById<ViewGroup>(android.R.id.content).addView(row.itemView)
        rows.onBindViewHolder(row, 0)
        // Rebinding the same holder to the result without an image must leave the placeholder,
        // even after the first bind's image load finishes.
        rows.onBindViewHolder(row, 1)
        val placeholder = row.image.drawable
        // 40 rounds advance the looper clock by 2 s in all and let about 1 s of real time pass,
        // enough for the earlier load to arrive if it were still going to be shown.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25) }
        // Same drawable object, not just an equal one: nothing replaced the placeholder.
        assertSame(placeholder, row.image.drawable)
    }
}
