package com.Brileren.supremoplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog

/** Series, series details, favourites (jobs 17, 18, 22) and search (job 21), logged in as demo after the preload. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SeriesFavoritesSearchTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        standin.StandIn.start()
        standin.StandIn.reset()
        DataCache.clear()
        assertTrue(AuthRepository(app).loginAuto("demo", "demo123"))
        started(Robolectric.buildActivity(PreloadActivity::class.java).setup().get())
    }

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun started(a: Activity): Intent {
        until { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity
    }

    /** The shown texts under root (a window or a row), in order. */
    private fun texts(root: View, id: Int): List<String> = when {
        !root.isShown -> emptyList()
        root.id == id && root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it), id) }
        else -> emptyList()
    }

    private fun View.find(text: String): View? = when {
        !isShown -> null
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** A click as the user's, on the nearest clickable view holding the text. */
    private fun click(root: View, text: String) {
        var v = root.find(text) ?: error("no view shows \"$text\"")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    @Test fun seriesSwitchesCategoriesShowsTheHeroAndOpensTheChosenSeries() {
        val series = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        val window = series.window.decorView
        until { texts(window, R.id.categoryText).isNotEmpty() }
        assertEquals(listOf("Séries Drama", "Séries Comédia", "Séries Infantis"), texts(window, R.id.categoryText))
        assertEquals("Um pronto-socorro que nunca fecha.", texts(window, R.id.heroPlot).first())

        click(window, "Séries Comédia")
        until { texts(window, R.id.seriesTitle) == listOf("Família Ventania (2022)") }
        click(window, "Séries Drama")
        until { texts(window, R.id.seriesTitle) == listOf("Plantão 24 Horas", "Cidade Submersa") }
        assertTrue(shadowOf(series).peekNextStartedActivity() == null) // a chip opens no series

        click(series.findViewById(R.id.gridContainer), "Cidade Submersa")
        val detail = started(series)
        assertEquals(SeriesDetailActivityNew::class.java.name, detail.component!!.className)
        assertEquals("301", detail.getStringExtra("series_id"))
    }

    @Test fun detailsResumeTheSavedEpisodeFromTheContinueRowKeepTheFavouriteAndPlayAPickedEpisode() {
        // an episode left in the middle, as the player saves it
        runBlocking { ContinueWatchingService(app).saveSeriesProgress("302", "30221", "Plantão 24 Horas - T2 E1: Volta ao Plantão", 600_000, 2_700_000, seasonNum = 2, episodeNum = 1) }
        val series = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        val row = series.findViewById<ViewGroup>(R.id.continueContainer)
        until { texts(row, R.id.continueSeasonEpisodeText).firstOrNull() == "T2 | E1" }
        click(row, "Plantão 24 Horas")
        val open = started(series)
        assertEquals(2, open.getIntExtra("autoplay_season", 0))
        assertEquals(1, open.getIntExtra("autoplay_episode", 0))

        val detail = Robolectric.buildActivity(SeriesDetailActivityNew::class.java, open).setup().get()
        val resume = started(detail)
        assertEquals("http://panel1.example:8080/series/demo/demo123/30221.mp4", resume.getStringExtra("stream_url"))
        assertEquals(600_000, resume.getIntExtra("start_position_ms", 0))
        assertEquals(2, resume.getIntExtra("season_number", 0))
        until { detail.findViewById<TextView>(R.id.continueText).text.toString() == "T2 E1 • 35m restantes" }

        detail.findViewById<View>(R.id.favoriteButton).performClick()
        until { detail.findViewById<TextView>(R.id.favoriteButton).text.toString() == "Desfavoritar" }
        assertEquals(listOf("302"), runBlocking { CloudSyncServiceNative(app).fetchFavorites("demo")!!.series.map { it.id } })

        detail.findViewById<View>(R.id.seasonsButton).performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        until { dialog.find("Sirenes") != null }
        click(dialog, "Temporada 1")
        click(dialog, "Sirenes")
        val play = started(detail)
        assertEquals("http://panel1.example:8080/series/demo/demo123/30212.mp4", play.getStringExtra("stream_url"))
        assertEquals("Plantão 24 Horas - T1 E2: Sirenes", play.getStringExtra("movie_title"))
    }

    @Test fun favouritesListSeriesAndMoviesOpensEachAndRemovesOne() {
        val cloud = CloudSyncServiceNative(app)
        runBlocking { cloud.addMovieFavorite("demo", "104", "Café com Saudade"); cloud.addSeriesFavorite("demo", "302", "Plantão 24 Horas") }
        val favorites = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val window = favorites.window.decorView
        until { texts(window, R.id.favCardTitle).size == 2 }
        assertEquals(setOf("Café com Saudade", "Plantão 24 Horas"), texts(window, R.id.favCardTitle).toSet())

        click(window, "Café com Saudade")
        val movie = started(favorites)
        assertEquals(MovieDetailActivity::class.java.name, movie.component!!.className)
        assertEquals(104, movie.getParcelableExtra<Movie>("extra_movie")!!.streamId)
        click(window, "Plantão 24 Horas")
        assertEquals("302", started(favorites).getStringExtra("series_id"))

        val grid = favorites.findViewById<RecyclerView>(R.id.favRecyclerView)
        val seriesCard = (0 until grid.childCount).map { grid.getChildAt(it) }.first { texts(it, R.id.favCardTitle) == listOf("Plantão 24 Horas") }
        seriesCard.findViewById<View>(R.id.favCardRemoveButton).performClick()
        until { texts(window, R.id.favCardTitle) == listOf("Café com Saudade") }
        assertTrue(runBlocking { cloud.fetchFavorites("demo")!!.series.isEmpty() })
    }

    @Test fun searchListsMoviesSeriesAndChannelsWithoutAdultTitlesAndOpensEachKind() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val window = search.window.decorView
        val field = search.findViewById<EditText>(R.id.searchField)
        field.setText("no")
        until { texts(window, R.id.searchTitle).size == 5 }
        // "Noite Proibida" (a movie) and "Clube Noturno" (a channel) are in adult categories
        assertEquals(listOf("Sombras no Cais", "O Casamento do Ano", "Os Pequenos Exploradores", "Rede Norte", "Rede Norte HD"), texts(window, R.id.searchTitle))
        assertEquals(listOf("FILME", "FILME", "SÉRIE", "CANAL", "CANAL"), texts(window, R.id.searchTypeBadge))

        click(window, "Sombras no Cais")
        assertEquals(105, started(search).getParcelableExtra<Movie>("extra_movie")!!.streamId)
        click(window, "Os Pequenos Exploradores")
        assertEquals("304", started(search).getStringExtra("series_id"))
        click(window, "Rede Norte HD")
        val channel = started(search)
        assertEquals(ChannelsActivity::class.java.name, channel.component!!.className)
        assertEquals("508", channel.getStringExtra("open_channel_id"))
        assertEquals("4", channel.getStringExtra("open_channel_category"))

        field.setText("")
        until { texts(window, R.id.searchTitle).isEmpty() }
    }
}
