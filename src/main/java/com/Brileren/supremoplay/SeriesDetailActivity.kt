/*
 * Shows the detail screen for one series. The launching intent supplies an id, a name, a cover and
 * optional autoplay season, episode and position. onCreate binds the views, reads those extras and
 * then starts loading, in that order. Loading reads the full series list on an IO thread, keeps
 * the entry whose seriesId matches, fills the header and backdrop, and then builds the season and
 * episode lists. The selected season and episode live in activity fields that each adapter copies
 * once when it is built, so every selection change replaces the adapter. The screen closes itself
 * when no series matches, when loading throws, or when back is pressed.
 */
package com.Brileren.supremoplay

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesDetailActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SeriesDetailActivity"
        /**
         * Keys that a caller puts in the launching intent; when the autoplay extras are absent
         * they read as -1, -1 and 0.
         */
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_SERIES_COVER = "series_cover"
        const val EXTRA_AUTOPLAY_SEASON = "autoplay_season"
        const val EXTRA_AUTOPLAY_EPISODE = "autoplay_episode"
        const val EXTRA_AUTOPLAY_POSITION = "autoplay_position"
    }

    private lateinit var scrollView: NestedScrollView
    private lateinit var backdropImage: ImageView
    private lateinit var seriesTitle: TextView
    private lateinit var ratingText: TextView
    private lateinit var genreText: TextView
    private lateinit var plotText: TextView
    private lateinit var seasonRecyclerView: RecyclerView
    private lateinit var episodesRecyclerView: RecyclerView
    private lateinit var loadingSpinner: ProgressBar

    /**
     * Stays null until loadSeriesData finds a matching entry.
     */
    private var currentSeries: Series? = null
    private var seriesId: String = ""
    private var seriesName: String = ""
    private var seriesCover: String? = null

    /**
     * seasons holds season numbers in display order and episodes maps each season number to its
     * list; loadEpisodesFromServer refills both.
     */
    private var seasons = mutableListOf<Int>()
    private var episodes = mutableMapOf<Int, List<Episode>>()
    /**
     * Starts at 1, so the first displayEpisodes call shows season 1 before any autoplay override.
     */
    private var currentSeasonNumber = 1
    /**
     * A position in the current season's episode list, not an episode number; tapping a season
     * chip resets it to 0.
     */
    private var selectedEpisodeIndex = 0

    // Autoplay parameters
    private var autoplaySeason: Int = -1
    /**
     * -1 means no autoplay; loadEpisodesFromServer acts only when both the season and the episode
     * are above 0.
     */
    private var autoplayEpisode: Int = -1
    private var autoplayPosition: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_detail)

        // The order matters: the lateinit views must be assigned before loadSeriesData shows the
        // spinner, and seriesId must be read before the lookup searches for it.
        initViews()
        loadIntentData()
        loadSeriesData()
    }

    private fun initViews() {
        scrollView = findViewById(R.id.scrollView)
        backdropImage = findViewById(R.id.backdropImage)
        seriesTitle = findViewById(R.id.seriesTitle)
        ratingText = findViewById(R.id.ratingText)
        genreText = findViewById(R.id.genreText)
        plotText = findViewById(R.id.plotText)
        seasonRecyclerView = findViewById(R.id.seasonRecyclerView)
        episodesRecyclerView = findViewById(R.id.episodesRecyclerView)
        loadingSpinner = findViewById(R.id.loadingSpinner)

        // Season chips scroll sideways, while episodes stack vertically.
        seasonRecyclerView.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.HORIZONTAL, false
        )
        episodesRecyclerView.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false
        )
    }

    private fun loadIntentData() {
        seriesId = intent.getStringExtra(EXTRA_SERIES_ID) ?: ""
        seriesName = intent.getStringExtra(EXTRA_SERIES_NAME) ?: ""
        seriesCover = intent.getStringExtra(EXTRA_SERIES_COVER)
        autoplaySeason = intent.getIntExtra(EXTRA_AUTOPLAY_SEASON, -1)
        autoplayEpisode = intent.getIntExtra(EXTRA_AUTOPLAY_EPISODE, -1)
        autoplayPosition = intent.getLongExtra(EXTRA_AUTOPLAY_POSITION, 0)
    }

    private fun loadSeriesData() {
        // lifecycleScope cancels this coroutine when the activity is destroyed; the block runs on
        // the main thread, so only the fetch is moved to IO.
        lifecycleScope.launch {
            try {
                loadingSpinner.visibility = View.VISIBLE

                // The series list is read again on every open, off the main thread.
                val seriesService = SeriesService(this@SeriesDetailActivity)
                val allSeries = withContext(Dispatchers.IO) {
                    seriesService.getAllSeries(true)
                }

                // find returns the first match, so when ids repeat the earliest entry wins; with
                // no match the run branch closes the screen.
                currentSeries = allSeries.find { it.seriesId == seriesId }
                currentSeries?.let { series ->
                    displaySeriesInfo(series)
                    loadEpisodesFromServer()
                } ?: run {
                    finish()
                }

                loadingSpinner.visibility = View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
                loadingSpinner.visibility = View.GONE
                finish()
            }
        }
    }

    private fun displaySeriesInfo(series: Series) {
        seriesTitle.text = series.name
        plotText.text = series.plot ?: "Sem sinopse disponível"
        // Hidden for both null and empty plots.
        plotText.visibility = if (series.plot.isNullOrEmpty()) View.GONE else View.VISIBLE

        series.ratingValue?.let {
            // Rounds to one decimal in the device locale, so a rating of 8.46 becomes "⭐ 8.5", or
            // "⭐ 8,5" where a comma is the decimal separator.
            ratingText.text = "\u2b50 ${String.format("%.1f", it)}"
            ratingText.visibility = View.VISIBLE
        } ?: run {
            ratingText.visibility = View.GONE
        }

        genreText.text = series.genre ?: ""
        genreText.visibility = if (series.genre.isNullOrEmpty()) View.GONE else View.VISIBLE

        val tmdbService = TMDBService()
        // The backdrop is looked up by series name off the main thread; Coil then has to be called
        // back on Main, where a null result falls back to the series cover.
        lifecycleScope.launch(Dispatchers.IO) {
            val backdropUrl = tmdbService.getSeriesBackdropUrl(series.name)

            withContext(Dispatchers.Main) {
                Coil.imageLoader(backdropImage.context).enqueue(
                    ImageRequest.Builder(backdropImage.context)
                        .data(backdropUrl ?: series.cover)
                        .target(backdropImage)
                        .crossfade(true)
                        .placeholder(android.R.color.darker_gray)
                        .error(android.R.color.darker_gray)
                        .build()
                )
            }
        }
    }

    private fun loadEpisodesFromServer() {
        // Temporadas e episódios gerados localmente
        seasons.clear()
        // The same three seasons of ten episodes each are built for every series, whatever its id.
        seasons.addAll(listOf(1, 2, 3))

        seasons.forEach { seasonNum ->
            val seasonEpisodes = (1..10).map { epNum ->
                Episode(
                    id = "${seriesId}_S${seasonNum}E${epNum}",
                    episodeNum = epNum,
                    season = seasonNum,
                    title = "Episódio $epNum",
                    containerExtension = "mp4",
                    info = null,
                    customSid = null,
                    added = null,
                    seasonNum = seasonNum,
                    directSource = null
                )
            }
            // Each id joins the series id, season and episode, so season 2 episode 5 gets an id
            // ending in "_S2E5".
            episodes[seasonNum] = seasonEpisodes
        }

        // The first render uses the default season; when autoplay applies, the block below
        // replaces both lists.
        displaySeasons()
        displayEpisodes(currentSeasonNumber)

        // Selecionar temporada e episódio baseados em autoplay
        if (autoplaySeason > 0 && autoplayEpisode > 0) {
            currentSeasonNumber = autoplaySeason
            // indexOfFirst gives -1 when no episode matches, and that becomes 0; for example,
            // season 2 episode 4 gives index 3, while episode 15 falls back to index 0. A season
            // missing from the map also gives 0.
            selectedEpisodeIndex = episodes[autoplaySeason]?.indexOfFirst { it.episodeNum == autoplayEpisode }?.coerceAtLeast(0) ?: 0
            displaySeasons()
            displayEpisodes(currentSeasonNumber)
            // When the autoplay season is not in the map, the list stays empty and nothing plays.
            episodes[autoplaySeason]?.getOrNull(selectedEpisodeIndex)?.let { playEpisode(it) }
        }
    }

    private fun displaySeasons() {
        // selectedSeason is fixed when the adapter is built, so the highlight changes only by
        // building a new adapter, as the click handler does.
        val seasonAdapter = SeasonAdapter(
            seasons = seasons,
            selectedSeason = currentSeasonNumber,
            onClick = { season ->
                currentSeasonNumber = season
                selectedEpisodeIndex = 0
                displaySeasons()
                displayEpisodes(currentSeasonNumber)
            }
        )
        seasonRecyclerView.adapter = seasonAdapter
    }

    private fun displayEpisodes(seasonNumber: Int) {
        val seasonEpisodes = episodes[seasonNumber] ?: emptyList()
        // The highlight follows selectedEpisodeIndex as a list position, so it is correct only for
        // the season it was set in.
        val episodeAdapter = EpisodeAdapter(
            episodes = seasonEpisodes,
            selectedIndex = selectedEpisodeIndex,
            onClick = { episode, index ->
                selectedEpisodeIndex = index
                playEpisode(episode)
            }
        )
        episodesRecyclerView.adapter = episodeAdapter
    }

    /**
     * Receives either the tapped episode or the autoplay target.
     */
    private fun playEpisode(episode: Episode) {
        // Aqui você implementaria a reprodução do episódio
    }

    // Adapters
    inner class SeasonAdapter(
        private val seasons: List<Int>,
        private val selectedSeason: Int,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<SeasonAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_season_chip, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val season = seasons[position]
            // Compares by season number, not by list position.
            val isSelected = season == selectedSeason

            holder.chip.text = "Temporada $season"
            holder.chip.isSelected = isSelected
            // The listener is reset on every bind because recycled holders keep the listener from
            // their previous item.
            holder.chip.setOnClickListener { onClick(season) }
        }

        override fun getItemCount(): Int = seasons.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val chip: TextView = view.findViewById(R.id.seasonChip)
        }
    }

    inner class EpisodeAdapter(
        private val episodes: List<Episode>,
        private val selectedIndex: Int,
        private val onClick: (Episode, Int) -> Unit
    ) : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_episode, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val episode = episodes[position]
            // Compares list positions, which matches the index passed to onClick below.
            val isSelected = position == selectedIndex

            holder.episodeNumber.text = "Episódio ${episode.episodeNum}"
            // A null title shows the same text as the number line.
            holder.episodeTitle.text = episode.title ?: "Episódio ${episode.episodeNum}"
            holder.episodePlot.text = episode.info?.plot ?: ""
            holder.episodePlot.visibility = if (episode.info?.plot.isNullOrEmpty()) View.GONE else View.VISIBLE

            Coil.imageLoader(holder.thumbnail.context).enqueue(
                ImageRequest.Builder(holder.thumbnail.context)
                    .data(episode.info?.movieImage ?: seriesCover)
                    .target(holder.thumbnail)
                    .crossfade(true)
                    .placeholder(android.R.color.darker_gray)
                    .error(android.R.color.darker_gray)
                    .build()
            )

            // Highlight selected episode
            holder.card.let { card ->
                if (card is com.google.android.material.card.MaterialCardView) {
                    // Converts a 3dp stroke into pixels; at density 2.0 this gives 6px, and cards
                    // that are not selected get no stroke.
                    card.strokeWidth = if (isSelected) (3 * card.resources.displayMetrics.density).toInt() else 0
                    // The colour literal exceeds Int range as a Long, hence toInt().
                    card.strokeColor = if (isSelected) 0xFF4ECDC4.toInt() else Color.TRANSPARENT
                }
            }

            // The position is captured at bind time and becomes selectedEpisodeIndex on tap.
            holder.card.setOnClickListener { onClick(episode, position) }
        }

        override fun getItemCount(): Int = episodes.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Typed as View, so the stroke styling above only applies when the layout's
             * episodeCard is a MaterialCardView.
             */
            val card: View = view.findViewById(R.id.episodeCard)
            val thumbnail: ImageView = view.findViewById(R.id.episodeThumbnail)
            val episodeNumber: TextView = view.findViewById(R.id.episodeNumber)
            val episodeTitle: TextView = view.findViewById(R.id.episodeTitle)
            val episodePlot: TextView = view.findViewById(R.id.episodePlot)
        }
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        when (keyCode) {
            // Back is consumed by closing the screen, and every other key goes to the default
            // handling.
            android.view.KeyEvent.KEYCODE_BACK -> {
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
