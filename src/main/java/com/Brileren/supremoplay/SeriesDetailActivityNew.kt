/*
 * Shows a series detail screen with D-pad navigation: it reads the series id, name, cover and an
 * optional autoplay target from the launching Intent, loads data through loadSeriesDataBlock, and
 * fills the chips, plot, creators and cast from the series JSON, using the metadata map as
 * fallback. The activity's dispatchKeyEvent moves a highlight over three buttons (play, seasons,
 * favorite), tracked in currentSection and focusedButton. The seasons button opens a full-screen
 * dialog with two RecyclerViews whose cursor lives in selectedSeasonIndex, selectedEpisodeIndex
 * and isInSeasonsList. Every playback route ends in playEpisode, which builds a stream URL from
 * stored credentials and starts MoviePlayerActivity. Favorite and continue-watching state are
 * fetched through cloudSyncService on the IO dispatcher and applied back on the main thread.
 */
package com.Brileren.supremoplay

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads an element as Int. It returns null for a missing or JSON-null element and for any
 * conversion that throws, such as a non-numeric string. EpisodesAdapter relies on this so one
 * malformed field falls back to a default instead of failing the whole bind.
 */
internal fun JsonElement?.safeInt(): Int? {
    return try {
        if (this != null && !this.isJsonNull) this.asInt else null
    } catch (e: Exception) {
        null
    }
}

/**
 * String counterpart of safeInt, with the same rules: null when the element is absent, null when
 * it is JSON null, null when conversion throws. A numeric primitive such as 7 reads as "7".
 */
internal fun JsonElement?.safeString(): String? {
    return try {
        if (this != null && !this.isJsonNull) this.asString else null
    } catch (e: Exception) {
        null
    }
}

/**
 * Tela de detalhes de séries: backdrop, sinopse e botões de ação.
 */
class SeriesDetailActivityNew : AppCompatActivity() {

    /**
     * Assigned in initServices, which onCreate runs before any load starts. Internal visibility
     * lets the package-level extension functions reach them.
     */
    internal lateinit var tmdbService: TMDBService
    internal lateinit var seriesApiService: SeriesApiService
    internal lateinit var authRepository: AuthRepository

    /**
     * Used for the favorite and continue-watching calls, and every one of those calls runs on
     * Dispatchers.IO.
     */
    private lateinit var cloudSyncService: CloudSyncServiceNative

    // Views
    internal lateinit var backdropImage: ImageView
    internal lateinit var seriesLogo: ImageView
    internal lateinit var seriesTitle: TextView

    // Metadados
    private lateinit var yearChip: TextView
    private lateinit var genreChip: TextView
    private lateinit var ratingChip: TextView
    /**
     * Set to text such as "3 temporadas", derived from the number of season keys in the episodes
     * object.
     */
    private lateinit var seasonsCount: TextView

    internal lateinit var plotText: TextView
    internal lateinit var playButton: MaterialButton
    private lateinit var seasonsButton: MaterialButton
    private lateinit var favoriteButton: MaterialButton

    // Continue watching
    internal var continueContainer: View? = null
    internal lateinit var continueText: TextView
    internal lateinit var continueProgress: ProgressBar

    // Loading
    internal lateinit var detailLoadingOverlay: View

    // Navegação por controle remoto
    enum class Section { BUTTONS, DIALOG }
    /**
     * Which of the three buttons holds the D-pad highlight. dispatchKeyEvent moves through them in
     * the order PLAY, SEASONS, FAVORITE from left to right.
     */
    enum class FocusedButton { PLAY, SEASONS, FAVORITE }

    /**
     * BUTTONS sends D-pad keys to the button row. DIALOG is set while the seasons dialog is open,
     * and the dialog's dismiss listener sets it back to BUTTONS.
     */
    private var currentSection = Section.BUTTONS
    private var focusedButton = FocusedButton.PLAY

    // Dados da série
    internal var seriesId: String = ""
    internal var seriesName: String = ""
    internal var seriesCover: String? = null
    /**
     * -1 means no autoplay. loadSeriesDataBlock plays automatically only when both the season and
     * the episode are above 0.
     */
    internal var autoplaySeason: Int = -1
    internal var autoplayEpisode: Int = -1
    /**
     * Start offset carried through playSpecificEpisode into the player's start_position_ms extra.
     */
    internal var autoplayPosition: Long = 0
    /**
     * Raw series JSON with "info" and "episodes" members. It stays null until loadSeriesDataBlock
     * assigns it, so the play and seasons actions check it first and return early.
     */
    internal var seriesInfo: JsonObject? = null
    /**
     * applyFavoriteToggle flips this after a successful cloud call, and updateFavoriteButton draws
     * the button from it.
     */
    internal var isFavorited: Boolean = false



    /**
     * Keys of the Intent extras read in loadIntentData. A caller must use these exact names for
     * its values to arrive.
     */
    companion object {
        private const val TAG = "SeriesDetailActivityNew"
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_SERIES_COVER = "series_cover"
        /**
         * The season and episode are read as Int extras with a default of -1. The position is read
         * as a Long with a default of 0.
         */
        const val EXTRA_AUTOPLAY_SEASON = "autoplay_season"
        const val EXTRA_AUTOPLAY_EPISODE = "autoplay_episode"
        const val EXTRA_AUTOPLAY_POSITION = "autoplay_position"
    }

    /**
     * Tints the loading spinner, the play button and the continue-watching bar with
     * ColorManager.primary. It must run after initViews, because it dereferences the lateinit
     * playButton and continueProgress. The spinner lookup uses a safe call, so a layout without it
     * is skipped.
     */
    private fun applyDynamicColors() {
        // Atualizar cor da barra de carregamento
        findViewById<ProgressBar>(R.id.loadingProgress)?.indeterminateTintList = ColorStateList.valueOf(ColorManager.primary)
        
        // Atualizar cor do botão principal
        playButton.backgroundTintList = ColorStateList.valueOf(ColorManager.primary)
        continueProgress.progressTintList = ColorStateList.valueOf(ColorManager.primary)
    }

    /**
     * Exibe os dados da série, completando campos ausentes com os metadados do TMDB.
     */
    internal fun displaySeriesInfo(info: JsonObject, tmdbMetadata: Map<String, Any>? = null) {
        // Local helper that reads key from obj. It returns null when obj is null (no "info"
        // object), when the key is missing or JSON null, and when the value can't be read as a
        // string.
        fun safeString(obj: JsonObject?, key: String): String? {
            return try {
                obj?.get(key)?.takeIf { !it.isJsonNull }?.asString
            } catch (e: Exception) {
                null
            }
        }

        try {
            Log.d(TAG, "📺 displaySeriesInfo: tmdbMetadata=$tmdbMetadata")
            
            // Null when the response has no "info" member. A non-object value throws, and the
            // outer catch then ends the whole display.
            val infoObj = info.getAsJsonObject("info")
            
            // Nome/Título
            val name = safeString(infoObj, "name") ?: seriesName
            seriesTitle.text = name
            
            // Ano - tentar releaseDate primeiro, depois usar TMDB
            var year: String? = safeString(infoObj, "releaseDate") ?: safeString(infoObj, "releasedate")
            // Both the "releaseDate" and "releasedate" spellings are tried before the metadata
            // "releaseYear". An empty string also counts as missing.
            if (year.isNullOrEmpty()) {
                year = tmdbMetadata?.get("releaseYear") as? String
            }
            Log.d(TAG, "📅 Year: $year")
            if (!year.isNullOrEmpty()) {
                // Only the first four characters are shown, so "2019-05-01" becomes "2019". The
                // chip is only ever made visible here and never hidden.
                yearChip.text = year.take(4)
                yearChip.visibility = View.VISIBLE
            }
            
            // Gênero - tentar campo primário, depois TMDB
            var genre = safeString(infoObj, "genre")
            if (genre.isNullOrEmpty()) {
                // Metadata values are read with as?, so a value of another type yields null. For
                // example, a list instead of a string leaves the chip untouched.
                genre = tmdbMetadata?.get("genres") as? String
            }
            Log.d(TAG, "🎭 Genre: $genre")
            if (!genre.isNullOrEmpty()) {
                genreChip.text = genre
                genreChip.visibility = View.VISIBLE
                Log.d(TAG, "✅ genreChip atualizado: text='$genre', visibility=${genreChip.visibility}")
            }
            
            // Rating - tentar campo primário, depois TMDB
            var rating = safeString(infoObj, "rating")
            // "0" and "0.0" are treated as no rating, so the metadata rating may replace them.
            if (rating.isNullOrEmpty() || rating == "0" || rating == "0.0") {
                // Only a Double is accepted, so an Int or String rating in the map is ignored. It
                // is formatted with one decimal in the default locale: 7.456 becomes "7.5", or
                // "7,5" where a comma is the decimal separator.
                val tmdbRating = tmdbMetadata?.get("rating") as? Double
                if (tmdbRating != null && tmdbRating > 0.0) {
                    rating = "%.1f".format(tmdbRating)
                }
            }
            Log.d(TAG, "⭐ Rating: $rating")
            // The same zero test is repeated here, so a lone "0" with no usable metadata rating
            // leaves the rating container hidden.
            if (!rating.isNullOrEmpty() && rating != "0" && rating != "0.0") {
                ratingChip.text = rating
                // The surrounding container is made visible, not ratingChip itself.
                findViewById<View>(R.id.ratingContainer)?.visibility = View.VISIBLE
            }
            
            // Plot - tentar campo primário, depois TMDB
            var plot = safeString(infoObj, "plot")
            if (plot.isNullOrEmpty()) {
                plot = tmdbMetadata?.get("plot") as? String
            }
            Log.d(TAG, "📝 Plot: ${plot?.take(50)}...")
            // Unlike the chips, the plot is hidden when neither source supplies one.
            if (!plot.isNullOrEmpty()) {
                plotText.text = plot
                plotText.visibility = View.VISIBLE
                Log.d(TAG, "✅ plotText atualizado: visibility=${plotText.visibility}")
            } else {
                plotText.visibility = View.GONE
            }
            
            // Número de temporadas
            val episodes = info.getAsJsonObject("episodes")
            // Each key of "episodes" is one season, so the count is the number of keys. Keys "1",
            // "2" and "3" give "3 temporadas", and a single key gives "1 temporada".
            if (episodes != null) {
                val seasonCount = episodes.keySet().size
                seasonsCount.text = "$seasonCount temporada${if (seasonCount > 1) "s" else ""}"
                seasonsCount.visibility = View.VISIBLE
            }

            // Criadores - sempre do TMDB
            val creator = if (tmdbMetadata != null) tmdbMetadata["creators"] as? String else null
            Log.d(TAG, "🎬 Creators: $creator")
            if (!creator.isNullOrEmpty()) {
                findViewById<TextView>(R.id.detailCreator)?.text = creator
                findViewById<View>(R.id.creatorContainer)?.visibility = View.VISIBLE
            }

            // Elenco (Cast) - tentar campo primário, depois TMDB
            var cast = safeString(infoObj, "cast")
            if (cast.isNullOrEmpty()) {
                cast = tmdbMetadata?.get("cast") as? String
            }
            Log.d(TAG, "👥 Cast: $cast")
            if (!cast.isNullOrEmpty()) {
                // detailCast and castContainer are looked up by id on each call, and the safe
                // calls skip them if the layout lacks them.
                findViewById<TextView>(R.id.detailCast)?.text = cast
                findViewById<View>(R.id.castContainer)?.visibility = View.VISIBLE
            }

        } catch (e: Exception) {
            // An exception stops the remaining fields, but the fields already set stay on screen.
            Log.e(TAG, "❌ Erro em displaySeriesInfo", e)
            e.printStackTrace()
        }
    }

    /**
     * Exibe apenas os dados do TMDB.
     */
    internal fun displayTMDBDataOnly(tmdbMetadata: Map<String, Any>?) {
        // Used when series info could not be loaded. With no metadata either, only the plot text
        // is replaced by an error message, and the chips stay as they were.
        if (tmdbMetadata == null) {
            plotText.text = "Erro ao carregar informações da série"
            return
        }
        
        // Título já está definido anteriormente
        
        // Ano
        val year = tmdbMetadata["releaseYear"] as? String
        if (!year.isNullOrEmpty()) {
            // Unlike displaySeriesInfo, the year is shown as given in the map, not cut to four
            // characters.
            yearChip.text = year
            yearChip.visibility = View.VISIBLE
        }
        
        // Gêneros
        val genres = tmdbMetadata["genres"] as? String
        if (!genres.isNullOrEmpty()) {
            genreChip.text = genres
            genreChip.visibility = View.VISIBLE
        }
        
        // Rating
        val rating = tmdbMetadata["rating"] as? Double
        if (rating != null && rating > 0.0) {
            // Uses the same one-decimal, default-locale formatting and the same positive-only test
            // as displaySeriesInfo.
            ratingChip.text = "%.1f".format(rating)
            findViewById<View>(R.id.ratingContainer)?.visibility = View.VISIBLE
        }
        
        // Sinopse
        val plot = tmdbMetadata["plot"] as? String
        if (!plot.isNullOrEmpty()) {
            plotText.text = plot
            plotText.visibility = View.VISIBLE
        } else {
            // This fallback only sets the text and leaves the plot's visibility unchanged.
            plotText.text = "Nenhuma sinopse disponível"
        }
        
        // Criadores
        val creators = tmdbMetadata["creators"] as? String
        if (!creators.isNullOrEmpty()) {
            findViewById<TextView>(R.id.detailCreator)?.text = creators
            findViewById<View>(R.id.creatorContainer)?.visibility = View.VISIBLE
        }
        
        // Elenco (cast)
        val cast = tmdbMetadata["cast"] as? String
        if (!cast.isNullOrEmpty()) {
            findViewById<TextView>(R.id.detailCast)?.text = cast
            findViewById<View>(R.id.castContainer)?.visibility = View.VISIBLE
        }
    }

    /**
     * Drives the two-column seasons dialog from D-pad keys, with isInSeasonsList choosing the
     * column. UP and DOWN move within the column and stop at both ends without wrapping. Changing
     * season always resets the episode cursor to 0. RIGHT or CENTER in the season column moves to
     * episode 0. CENTER on an episode closes the dialog and plays it. BACK goes from episodes to
     * seasons, then closes the dialog. Handled keys return true and other keys return false.
     * seasonKeys must be the same sorted list that updateDialogFocus builds, because both index it
     * with selectedSeasonIndex.
     */
    private fun handleDialogKeyEvent(
        keyCode: Int,
        seasonsRecycler: RecyclerView,
        episodesRecycler: RecyclerView,
        episodes: JsonObject,
        seasonKeys: List<Int>
    ): Boolean {
        Log.d(TAG, "handleDialogKeyEvent: keyCode=$keyCode, season=$selectedSeasonIndex, episode=$selectedEpisodeIndex")
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (isInSeasonsList) {
                    if (selectedSeasonIndex > 0) {
                        selectedSeasonIndex--
                        selectedEpisodeIndex = 0
                        updateDialogFocus(seasonsRecycler, episodesRecycler, episodes)
                    }
                } else {
                    if (selectedEpisodeIndex > 0) {
                        selectedEpisodeIndex--
                        updateDialogFocus(seasonsRecycler, episodesRecycler, episodes)
                    }
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (isInSeasonsList) {
                    // size - 1 is the last index, so with 3 seasons the index stops at 2.
                    if (selectedSeasonIndex < seasonKeys.size - 1) {
                        selectedSeasonIndex++
                        selectedEpisodeIndex = 0
                        updateDialogFocus(seasonsRecycler, episodesRecycler, episodes)
                    }
                } else {
                    // episodes is keyed by the season number as text, so the Int key is turned
                    // back into a string for the lookup.
                    val seasonNum = seasonKeys[selectedSeasonIndex]
                    val episodesArray = episodes.getAsJsonArray(seasonNum.toString())
                    // Stops at the last episode. A season with no array blocks the move entirely.
                    if (episodesArray != null && selectedEpisodeIndex < episodesArray.size() - 1) {
                        selectedEpisodeIndex++
                        updateDialogFocus(seasonsRecycler, episodesRecycler, episodes)
                    }
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (!isInSeasonsList) {
                    isInSeasonsList = true
                    updateDialogFocus(seasonsRecycler, episodesRecycler, episodes)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (isInSeasonsList) {
                    isInSeasonsList = false
                    selectedEpisodeIndex = 0
                    updateDialogFocus(seasonsRecycler, episodesRecycler, episodes)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (isInSeasonsList) {
                    isInSeasonsList = false
                    selectedEpisodeIndex = 0
                    updateDialogFocus(seasonsRecycler, episodesRecycler, episodes)
                } else {
                    val seasonNum = seasonKeys[selectedSeasonIndex]
                    val episodesArray = episodes.getAsJsonArray(seasonNum.toString())
                    // The bounds check covers an empty array or one shorter than the cursor.
                    if (episodesArray != null && selectedEpisodeIndex < episodesArray.size()) {
                        val episode = episodesArray.get(selectedEpisodeIndex).asJsonObject
                        // The dialog is dismissed and the section reset before playEpisode starts
                        // the player.
                        seasonsDialog?.dismiss()
                        currentSection = Section.BUTTONS
                        playEpisode(episode, seasonNum)
                    }
                }
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                if (!isInSeasonsList) {
                    isInSeasonsList = true
                    updateDialogFocus(seasonsRecycler, episodesRecycler, episodes)
                } else {
                    // BACK in the season column closes the dialog.
                    seasonsDialog?.dismiss()
                    currentSection = Section.BUTTONS
                }
                return true
            }
        }
        return false
    }

    /**
     * The open seasons dialog, kept so the key handler and episode clicks can dismiss it and
     * updateDialogFocus can reach its label. It is never set back to null, so the checks also test
     * isShowing.
     */
    private var seasonsDialog: Dialog? = null
    /**
     * Season number whose episodes the episode adapter currently holds, or -1 before any.
     * updateDialogFocus compares against it to decide whether to keep the adapter.
     */
    private var currentEpisodesSeasonKey: Int = -1
    
    /**
     * An index into the sorted season list, not a season number: with seasons [1, 2, 5], index 2
     * means season 5. showSeasonsDialog resets this and the next two fields each time it opens.
     */
    private var selectedSeasonIndex = 0
    /**
     * Index into the selected season's episode array.
     */
    private var selectedEpisodeIndex = 0
    /**
     * True while the D-pad cursor is in the season column, and false once it has moved to the
     * episode column.
     */
    private var isInSeasonsList = true

    /**
     * Handles remote keys for the button row. While the dialog shows with the section at DIALOG,
     * events go straight to default dispatch. Only ACTION_DOWN is handled, so each press acts once
     * and the matching up event falls through. LEFT and RIGHT move the highlight and stop at the
     * ends. CENTER or ENTER triggers the highlighted action. BACK closes the dialog if it is open,
     * and otherwise finishes the activity.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Se o dialog está aberto, DEIXAR O DIALOG TRATAR
        if (seasonsDialog?.isShowing == true && currentSection == Section.DIALOG) {
            // Deixar o dialog processar o evento
            return super.dispatchKeyEvent(event)
        }
        
        // Apenas processar se ação for KEY_DOWN
        if (event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (currentSection == Section.BUTTONS) {
                    // Movement stops at the edges, so LEFT on PLAY stays on PLAY.
                    focusedButton = when (focusedButton) {
                        FocusedButton.FAVORITE -> FocusedButton.SEASONS
                        FocusedButton.SEASONS -> FocusedButton.PLAY
                        FocusedButton.PLAY -> FocusedButton.PLAY
                    }
                    updateButtonFocus()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (currentSection == Section.BUTTONS) {
                    focusedButton = when (focusedButton) {
                        FocusedButton.PLAY -> FocusedButton.SEASONS
                        FocusedButton.SEASONS -> FocusedButton.FAVORITE
                        FocusedButton.FAVORITE -> FocusedButton.FAVORITE
                    }
                    updateButtonFocus()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (currentSection == Section.BUTTONS) {
                    when (focusedButton) {
                        // PLAY goes through performClick so that the current listener runs.
                        // loadContinueWatching may have replaced that listener with a resume
                        // action.
                        FocusedButton.PLAY -> playButton.performClick()
                        FocusedButton.SEASONS -> showSeasonsDialog()
                        FocusedButton.FAVORITE -> toggleFavorite()
                    }
                    return true
                }
            }
            KeyEvent.KEYCODE_BACK -> {
                if (currentSection == Section.DIALOG && seasonsDialog?.isShowing == true) {
                    seasonsDialog?.dismiss()
                    currentSection = Section.BUTTONS
                    return true
                }
                finish()
                return true
            }
        }
        // Keys not handled above, including LEFT, RIGHT and CENTER while the section is DIALOG, go
        // to default dispatch.
        return super.dispatchKeyEvent(event)
    }

    /**
     * The order matters. initViews binds the views that loadIntentData writes the title into and
     * that applyDynamicColors tints. initServices must come before loadSeriesData, which reads
     * authRepository. loadSeriesData only launches a coroutine, so loading continues after
     * onCreate returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "🎬 SeriesDetailActivityNew onCreate - NOVA TELA DE SÉRIES")
        setContentView(R.layout.activity_series_detail_new)

        initViews()
        initServices()
        loadIntentData()

        Log.d(TAG, "📋 seriesName='$seriesName', seriesId='$seriesId'")

        loadSeriesData()
        applyDynamicColors()
    }

    /**
     * Binds each view by id and wires the three button listeners. The play listener starts the
     * first episode until loadContinueWatching replaces it.
     */
    private fun initViews() {
        // Backdrop e logo
        backdropImage = findViewById(R.id.backdropImage)
        seriesLogo = findViewById(R.id.seriesLogo)
        
        // Título
        seriesTitle = findViewById(R.id.seriesTitle)
        
        // Metadados
        yearChip = findViewById(R.id.yearChip)
        genreChip = findViewById(R.id.genreChip)
        ratingChip = findViewById(R.id.ratingChip)
        seasonsCount = findViewById(R.id.seasonsCount)
        
        // Sinopse
        plotText = findViewById(R.id.plotText)
        
        // Botões
        playButton = findViewById(R.id.playButton)
        seasonsButton = findViewById(R.id.seasonsButton)
        favoriteButton = findViewById(R.id.favoriteButton)
        
        // Continue watching
        continueContainer = findViewById(R.id.continueContainer)
        continueText = findViewById(R.id.continueText)
        continueProgress = findViewById(R.id.continueProgress)
        
        // Loading
        detailLoadingOverlay = findViewById(R.id.detailLoadingOverlay)

        // Listeners dos botões
        playButton.setOnClickListener { playFirstEpisode() }
        seasonsButton.setOnClickListener { showSeasonsDialog() }
        favoriteButton.setOnClickListener { toggleFavorite() }
        
        // Atualizar foco inicial
        updateButtonFocus()
    }

    /**
     * Must run before loadSeriesData and before any button can act, since playback and favorites
     * read authRepository and cloudSyncService.
     */
    private fun initServices() {
        seriesApiService = SeriesApiService(this)
        tmdbService = TMDBService()
        authRepository = AuthRepository(this)
        cloudSyncService = CloudSyncServiceNative(this)
    }

    /**
     * Missing strings default to "", except the cover, which defaults to null. Missing autoplay
     * numbers default to -1 and the position to 0. displaySeriesInfo later replaces this title
     * with the name from "info" when one is present.
     */
    private fun loadIntentData() {
        seriesId = intent.getStringExtra(EXTRA_SERIES_ID) ?: ""
        seriesName = intent.getStringExtra(EXTRA_SERIES_NAME) ?: ""
        seriesCover = intent.getStringExtra(EXTRA_SERIES_COVER)
        autoplaySeason = intent.getIntExtra(EXTRA_AUTOPLAY_SEASON, -1)
        autoplayEpisode = intent.getIntExtra(EXTRA_AUTOPLAY_EPISODE, -1)
        autoplayPosition = intent.getLongExtra(EXTRA_AUTOPLAY_POSITION, 0)

        // Exibir nome imediatamente
        seriesTitle.text = seriesName
    }

    /**
     * Runs loadSeriesDataBlock in lifecycleScope, so the load is cancelled when the activity is
     * destroyed.
     */
    private fun loadSeriesData() {
        lifecycleScope.launch {
            loadSeriesDataBlock()
        }
    }


    /**
     * Abre o player com o stream do episódio.
     */
    private fun playEpisode(episode: JsonObject?, seasonNumber: Int, initialPosition: Long = 0) {
        // Validates in order: the episode, then the server, username and password from
        // authRepository, then a non-empty id. Each failure logs, shows a toast and returns
        // without starting anything.
        try {
            if (episode == null) {
                Log.e(TAG, "playEpisode: Episódio é null")
                Toast.makeText(this, "Erro: Episódio não encontrado", Toast.LENGTH_SHORT).show()
                return
            }
            
            val server = authRepository.getServer()
            val username = authRepository.getUsername()
            val password = authRepository.getPassword()

            if (server == null || username == null || password == null) {
                Log.e(TAG, "playEpisode: Credenciais ausentes")
                Toast.makeText(this, "Erro: Credenciais ausentes", Toast.LENGTH_SHORT).show()
                return
            }

            val idElement = episode.get("id")
            if (idElement == null || idElement.isJsonNull) {
                Log.e(TAG, "playEpisode: Campo 'id' ausente ou null no JSON")
                Toast.makeText(this, "Erro: ID do episódio não disponível", Toast.LENGTH_SHORT).show()
                return
            }

            // Segura contra tipos errados (id pode vir como número ou string)
            val episodeId: String = try {
                // Gson's asString turns a numeric id into its text, so 12345 becomes "12345". A
                // value that can't convert becomes "" and is rejected below.
                idElement.asString
            } catch (e: Exception) {
                Log.e(TAG, "playEpisode: Erro ao converter ID para string", e)
                ""
            }

            if (episodeId.isEmpty()) {
                Log.e(TAG, "playEpisode: ID do episódio vazio")
                Toast.makeText(this, "Erro: ID do episódio inválido", Toast.LENGTH_SHORT).show()
                return
            }

            val extension = try {
                // A missing or null container_extension defaults to "mp4".
                episode.get("container_extension")?.takeIf { !it.isJsonNull }?.asString ?: "mp4"
            } catch (e: Exception) {
                "mp4"
            }
            // The URL has the form server/series/username/password/episodeId.extension, so id
            // "12345" with "mkv" ends in "/12345.mkv".
            val streamUrl = "$server/series/$username/$password/$episodeId.$extension"

            val title = try {
                episode.get("title")?.takeIf { !it.isJsonNull }?.asString ?: "Episódio"
            } catch (e: Exception) {
                "Episódio"
            }
            val episodeNum = try {
                // A missing episode_num shows as 0 in the title.
                episode.get("episode_num")?.takeIf { !it.isJsonNull }?.asInt ?: 0
            } catch (e: Exception) {
                0
            }
            // Series "X", season 2, episode 5 with title "Pilot" gives "X - T2 E5: Pilot".
            val fullTitle = "$seriesName - T$seasonNumber E$episodeNum: $title"

            // The player receives the episode id as movie_id, the composed title, the URL and the
            // cover. It also gets the start position as an Int under start_position_ms, plus
            // is_series and the series id, name, season and episode numbers.
            val intent = Intent(this, MoviePlayerActivity::class.java).apply {
                putExtra("movie_id", episodeId)
                putExtra("movie_title", fullTitle)
                putExtra("stream_url", streamUrl)
                putExtra("image_url", seriesCover)
                putExtra("start_position_ms", initialPosition.toInt())
                putExtra("is_series", true)
                putExtra("series_id", seriesId)
                putExtra("series_name", seriesName)
                putExtra("season_number", seasonNumber)
                putExtra("episode_number", episodeNum)
            }

            // A URL contém as credenciais; não registrar no log
            Log.d(TAG, "playEpisode: id=$episodeId.$extension, Position=$initialPosition")
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "playEpisode: Erro", e)
            Toast.makeText(this, "Erro ao abrir player: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Busca o primeiro episódio disponível e o reproduz.
     */
    private fun playFirstEpisode() {
        // Plays the first episode of the first season. Each missing level (info, episodes, season
        // array, first element) produces its own toast.
        try {
            val seriesInfoLocal = seriesInfo
            if (seriesInfoLocal == null) {
                Log.e(TAG, "playFirstEpisode: seriesInfo é null")
                Toast.makeText(this, "Erro: Informações da série não carregadas", Toast.LENGTH_SHORT).show()
                return
            }
            
            val episodesObject = seriesInfoLocal.getAsJsonObject("episodes")
            if (episodesObject == null || episodesObject.keySet().isEmpty()) {
                Log.e(TAG, "playFirstEpisode: Nenhum episódio disponível")
                Toast.makeText(this, "Nenhum episódio disponível", Toast.LENGTH_SHORT).show()
                return
            }
            
            // Pegar primeira temporada
            val firstSeasonKey = episodesObject.keySet().sorted().firstOrNull()
            // Keys are sorted as strings before the first one is taken, so "1", "2", "3" gives
            // "1".
            if (firstSeasonKey == null) {
                Log.e(TAG, "playFirstEpisode: Nenhuma temporada encontrada")
                Toast.makeText(this, "Nenhuma temporada encontrada", Toast.LENGTH_SHORT).show()
                return
            }
            
            val firstSeasonEpisodes = episodesObject.getAsJsonArray(firstSeasonKey)
            
            if (firstSeasonEpisodes == null || firstSeasonEpisodes.size() == 0) {
                Log.e(TAG, "playFirstEpisode: Temporada sem episódios")
                Toast.makeText(this, "Temporada sem episódios", Toast.LENGTH_SHORT).show()
                return
            }
            
            // A first element that is not a JSON object throws here and becomes null, which leads
            // to the toast below.
            val firstEpisode = try {
                firstSeasonEpisodes[0].asJsonObject
            } catch (e: Exception) {
                Log.e(TAG, "playFirstEpisode: Erro ao obter primeiro episódio", e)
                null
            }
            
            if (firstEpisode != null) {
                // A key that isn't an integer is passed on as season 1.
                playEpisode(firstEpisode, firstSeasonKey.toIntOrNull() ?: 1)
            } else {
                Toast.makeText(this, "Erro ao carregar episódio", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "playFirstEpisode: Erro geral", e)
            Toast.makeText(this, "Erro ao iniciar reprodução: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Busca e reproduz um episódio específico a partir de uma posição.
     */
    internal fun playSpecificEpisode(season: Int, episode: Int, position: Long) {
        // Looks up the season by its number as text, then scans for the element whose episode_num
        // equals episode. The match is by number, not by position: season 2, episode 3 finds the
        // object with episode_num 3 in array "2". The first match wins, and every failure only
        // logs, with no toast.
        try {
            val seriesInfoLocal = seriesInfo
            if (seriesInfoLocal == null) {
                Log.e(TAG, "playSpecificEpisode: seriesInfo é null")
                return
            }
            
            val episodesObject = seriesInfoLocal.getAsJsonObject("episodes")
            if (episodesObject == null) {
                Log.e(TAG, "playSpecificEpisode: Objeto episodes é null")
                return
            }
            
            val seasonEpisodes = episodesObject.getAsJsonArray(season.toString())
            if (seasonEpisodes == null || seasonEpisodes.size() == 0) {
                Log.e(TAG, "playSpecificEpisode: Temporada $season não encontrada ou vazia")
                return
            }
            
            // Procurar episódio específico
            for (i in 0 until seasonEpisodes.size()) {
                try {
                    val episodeObject = seasonEpisodes[i].asJsonObject
                    // A missing episode_num counts as 0, so that element never matches a requested
                    // episode above 0.
                    val epNum = episodeObject.get("episode_num")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                    
                    if (epNum == episode) {
                        playEpisode(episodeObject, season, position)
                        return
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "playSpecificEpisode: Erro ao processar episódio $i", e)
                    // A malformed element is skipped and the scan goes on.
                    continue
                }
            }
            
            Log.w(TAG, "playSpecificEpisode: Episódio $episode não encontrado na temporada $season")
        } catch (e: Exception) {
            Log.e(TAG, "playSpecificEpisode: Erro geral", e)
        }
    }

    /**
     * Dialog de seleção de temporadas e episódios.
     */
    private fun showSeasonsDialog() {
        // Opens the season and episode picker. It returns silently when info or episodes are
        // missing or there are no season keys. Keys are parsed as Int, with non-numeric keys
        // becoming 1, then sorted numerically. The cursor starts on the first season in the season
        // column, and currentSection becomes DIALOG before the dialog is built.
        val seriesInfoLocal = seriesInfo ?: return
        val episodes = seriesInfoLocal.getAsJsonObject("episodes") ?: return
        val seasonKeys = episodes.keySet().map { it.toIntOrNull() ?: 1 }.sorted()
        
        if (seasonKeys.isEmpty()) return
        
        selectedSeasonIndex = 0
        selectedEpisodeIndex = 0
        isInSeasonsList = true
        currentSection = Section.DIALOG
        
        // Usar anonymous class com dispatchKeyEvent
        val dialog = object : Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            // The dialog has its own window and receives its own key events. On key down it finds
            // both recyclers and passes the key to handleDialogKeyEvent. It falls back to default
            // handling when the views are missing or the key is not handled.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val dialogView = findViewById<View>(android.R.id.content)
                    val seasonsRecycler = dialogView?.findViewById<RecyclerView>(R.id.seasonsRecyclerView)
                    val episodesRecycler = dialogView?.findViewById<RecyclerView>(R.id.episodesRecyclerView)
                    
                    if (seasonsRecycler != null && episodesRecycler != null) {
                        if (handleDialogKeyEvent(event.keyCode, seasonsRecycler, episodesRecycler, episodes, seasonKeys)) {
                            return true
                        }
                    }
                }
                return super.dispatchKeyEvent(event)
            }
        }
        // Stored so the key handler, episode clicks and updateDialogFocus can dismiss the dialog
        // or reach its label.
        this@SeriesDetailActivityNew.seasonsDialog = dialog
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_seasons_episodes)
        
        dialog.window?.apply {
            // 85% of the screen in each direction, so 1920x1080 gives 1632x918.
            val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
            val height = (resources.displayMetrics.heightPixels * 0.85).toInt()
            setLayout(width, height)
            setBackgroundDrawableResource(android.R.color.transparent)
        }
        
        dialog.setCancelable(true)
        // Runs on any dismissal, including a cancel, so currentSection returns to BUTTONS even
        // when no key handler set it.
        dialog.setOnDismissListener {
            currentSection = Section.BUTTONS
        }
        
        // Buscar views
        val dialogRoot = dialog.findViewById<View>(android.R.id.content)
        val dialogCard = dialogRoot.findViewById<MaterialCardView>(R.id.dialogCard)
        val dialogTitle = dialogRoot.findViewById<TextView>(R.id.dialogTitle)
        val selectedSeasonLabel = dialogRoot.findViewById<TextView>(R.id.selectedSeasonLabel)
        val seasonsRecycler = dialogRoot.findViewById<RecyclerView>(R.id.seasonsRecyclerView)
        val episodesRecycler = dialogRoot.findViewById<RecyclerView>(R.id.episodesRecyclerView)
        
        // Aplicar cor primária ao contorno
        dialogCard?.setStrokeColor(ColorManager.primary)
        
        // Título
        dialogTitle.text = seriesName
        // Placeholder text only. updateDialogFocus below rewrites it at once with the episode
        // count.
        selectedSeasonLabel.text = "Temporada ${seasonKeys.first()}"
        
        // Setup RecyclerView de temporadas
        seasonsRecycler.layoutManager = LinearLayoutManager(this)
        // Animations are off so that the notifyItemChanged calls on every cursor move redraw rows
        // without the change animation.
        seasonsRecycler.itemAnimator = null
        // A touch picks the season and resets the episode cursor to 0, but leaves isInSeasonsList
        // as it is.
        val seasonsAdapter = SeasonsAdapter(seasonKeys) { index ->
            selectedSeasonIndex = index
            selectedEpisodeIndex = 0
            selectedSeasonLabel.text = "Temporada ${seasonKeys[index]}"
            updateDialogFocus(seasonsRecycler, episodesRecycler, episodes)
        }
        seasonsRecycler.adapter = seasonsAdapter

        // Setup RecyclerView de episódios
        episodesRecycler.layoutManager = LinearLayoutManager(this)
        episodesRecycler.itemAnimator = null
        // Fills the episode list for the first season and draws the initial season focus before
        // the dialog is shown.
        updateDialogFocus(seasonsRecycler, episodesRecycler, episodes)
        
        dialog.show()
    }

    /**
     * Does nothing when no username is stored. The cloud call runs on IO, and its Boolean result
     * goes to applyFavoriteToggle on the main thread.
     */
    private fun toggleFavorite() {
        val username = authRepository.getUsername()
        if (username.isNullOrEmpty()) return

        lifecycleScope.launch(Dispatchers.IO) {
            // The current state decides between add and remove. The flag flips only after the
            // cloud call succeeds. A failure leaves the state as it was and shows an error toast.
            val success = if (!isFavorited) {
                cloudSyncService.addSeriesFavorite(username, seriesId, seriesName)
            } else {
                cloudSyncService.removeSeriesFavorite(username, seriesId)
            }

            withContext(Dispatchers.Main) {
                applyFavoriteToggle(success)
            }
        }
    }

    /**
     * Atualiza o foco visual dos botões.
     */
    private fun updateButtonFocus() {
        // Reset todos os botões (sem borda)
        playButton.strokeWidth = 0
        // The play button resets to width 0 and the other two to 2 raw pixels. The focused button
        // then gets 4 dp converted with the screen density, which is 8 px at density 2.0. Only the
        // focused button's stroke color is set here, so once the favorite button has had focus its
        // stroke keeps this color until updateFavoriteButton runs again.
        seasonsButton.strokeWidth = 2
        favoriteButton.strokeWidth = 2

        // Aplicar borda no botão focado
        when (focusedButton) {
            FocusedButton.PLAY -> {
                playButton.strokeWidth = (4 * resources.displayMetrics.density).toInt()
                playButton.strokeColor = ColorStateList.valueOf(0xFF4169E1.toInt())
            }
            FocusedButton.SEASONS -> {
                seasonsButton.strokeWidth = (4 * resources.displayMetrics.density).toInt()
                seasonsButton.strokeColor = ColorStateList.valueOf(0xFF4169E1.toInt())
            }
            FocusedButton.FAVORITE -> {
                favoriteButton.strokeWidth = (4 * resources.displayMetrics.density).toInt()
                favoriteButton.strokeColor = ColorStateList.valueOf(0xFF4169E1.toInt())
            }
        }
    }

    /**
     * Atualiza o foco visual no dialog.
     */
    private fun updateDialogFocus(
        seasonsRecycler: RecyclerView,
        episodesRecycler: RecyclerView,
        episodes: JsonObject
    ) {
        // Redraws both columns from selectedSeasonIndex, selectedEpisodeIndex and isInSeasonsList.
        // The season adapter marks the selected season, but shows focus only while the cursor is
        // in that column and -1 otherwise. Season keys are rebuilt with the same parse-and-sort as
        // showSeasonsDialog, so the index maps to the same season number. The episode adapter is
        // kept when the season and item count are unchanged, and only its focus moves; otherwise a
        // new adapter for that season replaces it.
        Log.d(TAG, "🎯 updateDialogFocus: season=$selectedSeasonIndex, episode=$selectedEpisodeIndex, isInSeasonsList=$isInSeasonsList")

        (seasonsRecycler.adapter as? SeasonsAdapter)?.apply {
            setSelectedIndex(selectedSeasonIndex)
            setFocusedIndex(if (isInSeasonsList) selectedSeasonIndex else -1)
        }
        seasonsRecycler.smoothScrollToPosition(selectedSeasonIndex)

        // Atualizar episódios pelo índice da temporada selecionada
        val seasonKeys = episodes.keySet().map { it.toIntOrNull() ?: 1 }.sorted()
        val seasonNum = seasonKeys[selectedSeasonIndex]
        // A season with no array shows an empty list instead of failing.
        val episodesArray = episodes.getAsJsonArray(seasonNum.toString()) ?: JsonArray()
        // The comparison is made before the field is updated, so it sees the season the current
        // adapter was built for.
        val sameSeason = seasonNum == currentEpisodesSeasonKey
        // The label below then reads, for example, "Temporada 2 • 10 episódios" for season 2 with
        // ten episodes.
        currentEpisodesSeasonKey = seasonNum

        // Atualizar label da temporada
        seasonsDialog?.findViewById<TextView>(R.id.selectedSeasonLabel)?.text =
            "Temporada $seasonNum • ${episodesArray.size()} episódios"

        // Reutilizar adapter se for a mesma temporada
        val existingAdapter = episodesRecycler.adapter as? EpisodesAdapter
        if (sameSeason && existingAdapter != null && existingAdapter.itemCount == episodesArray.size()) {
            if (!isInSeasonsList) {
                existingAdapter.setFocusedIndex(selectedEpisodeIndex)
            } else {
                existingAdapter.setFocusedIndex(-1)
            }
        } else {
            // An episode click closes the dialog, resets the section and plays the episode.
            // seasonNum is captured when the adapter is built, so it always matches the adapter's
            // episodes.
            val episodesAdapter = EpisodesAdapter(episodesArray) { episode, index ->
                selectedEpisodeIndex = index
                seasonsDialog?.dismiss()
                currentSection = Section.BUTTONS
                playEpisode(episode, seasonNum)
            }
            episodesRecycler.adapter = episodesAdapter
            // A new adapter starts with no focus, so focus is set only when the cursor is already
            // in the episode column.
            if (!isInSeasonsList) {
                episodesAdapter.setFocusedIndex(selectedEpisodeIndex)
            }
        }

        // The guard keeps the scroll inside the list, so an empty season does not scroll.
        if (selectedEpisodeIndex < episodesArray.size()) {
            episodesRecycler.smoothScrollToPosition(selectedEpisodeIndex)
        }
    }

    /**
     * Draws isFavorited as the label, star icon and colors. The favorited state uses
     * ColorManager.primary with ColorManager.focusBorder for the stroke; otherwise everything is
     * white.
     */
    internal fun updateFavoriteButton() {
        if (isFavorited) {
            favoriteButton.text = "Desfavoritar"
            favoriteButton.setIconResource(android.R.drawable.btn_star_big_on)
            favoriteButton.iconTint = ColorStateList.valueOf(ColorManager.primary)
            favoriteButton.setTextColor(ColorManager.primary)
            favoriteButton.strokeColor = ColorStateList.valueOf(ColorManager.focusBorder)
        } else {
            favoriteButton.text = "Favoritar"
            favoriteButton.setIconResource(android.R.drawable.btn_star_big_off)
            favoriteButton.iconTint = ColorStateList.valueOf(android.graphics.Color.WHITE)
            favoriteButton.setTextColor(android.graphics.Color.WHITE)
            favoriteButton.strokeColor = ColorStateList.valueOf(android.graphics.Color.WHITE)
        }
    }

    /**
     * Carrega da nuvem se a série está nos favoritos do usuário.
     */
    internal fun loadFavoriteState() {
        // Skips silently when there is no username. A null response, or no series entry whose id
        // equals seriesId, counts as not favorited. The result is applied on the main thread
        // through applyFavoriteState.
        lifecycleScope.launch(Dispatchers.IO) {
            val username = authRepository.getUsername() ?: return@launch
            val favorites = cloudSyncService.fetchFavorites(username)
            val isFav = favorites?.series?.any { it.id == seriesId } ?: false

            withContext(Dispatchers.Main) {
                applyFavoriteState(this@SeriesDetailActivityNew, isFav)
            }
        }
    }

    /**
     * Carrega da nuvem o progresso de "Continuar Assistindo" desta série.
     */
    fun loadContinueWatching() {
        // Finds this series by id in the cloud continue list. Nothing changes when there is no
        // entry or when its position or duration is not positive, so the play button keeps playing
        // the first episode.
        lifecycleScope.launch(Dispatchers.IO) {
            val username = authRepository.getUsername() ?: return@launch
            val continueData = cloudSyncService.fetchContinueList(username)

            val continueItem = continueData?.series?.find { it.id == seriesId }
            if (continueItem == null || continueItem.positionMs <= 0 || continueItem.durationMs <= 0) {
                return@launch
            }

            // A duration of 2,700,000 ms and a position of 900,000 ms give 1,800,000 / 1000 / 60 =
            // 30 minutes left. They also give 900,000 / 2,700,000 * 100 = 33 percent after
            // truncation.
            val remainingMinutes = ((continueItem.durationMs - continueItem.positionMs) / 1000 / 60).toInt()
            val progressPercent = ((continueItem.positionMs.toFloat() / continueItem.durationMs) * 100).toInt()
            // A missing season or episode number defaults to 1.
            val effectiveSeason = continueItem.season ?: 1
            val effectiveEpisode = continueItem.episode ?: 1

            // Atualizar UI
            withContext(Dispatchers.Main) {
                updateContinueWatching(this@SeriesDetailActivityNew, remainingMinutes, effectiveSeason, effectiveEpisode, progressPercent)
                // Replaces the play listener, so both a click and CENTER on PLAY (through
                // performClick) resume that episode at the saved position.
                playButton.setOnClickListener { playSpecificEpisode(effectiveSeason, effectiveEpisode, continueItem.positionMs) }
            }
        }
    }

    /**
     * Adapter da lista de temporadas do dialog.
     */
    inner class SeasonsAdapter(
        private val seasonNumbers: List<Int>,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<SeasonsAdapter.ViewHolder>() {

        /**
         * selectedIndex is the season whose episodes are listed, drawn with the side indicator.
         * focusedIndex is the D-pad cursor row, or -1 when the cursor is in the episode column.
         */
        private var selectedIndex = 0
        private var focusedIndex = -1

        override fun getItemCount(): Int = seasonNumbers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_season_chip_modal, parent, false)
            return ViewHolder(view)
        }

        /**
         * Notifies only the old and new rows, so a change redraws at most two items. An index of
         * -1 on either side skips that notification. setSelectedIndex below follows the same rule.
         */
        fun setFocusedIndex(index: Int) {
            val oldFocused = focusedIndex
            focusedIndex = index
            if (oldFocused >= 0) notifyItemChanged(oldFocused)
            if (index >= 0) notifyItemChanged(index)
        }
        
        fun setSelectedIndex(index: Int) {
            val oldSelected = selectedIndex
            selectedIndex = index
            if (oldSelected >= 0) notifyItemChanged(oldSelected)
            if (index >= 0) notifyItemChanged(index)
        }

        /**
         * Rows have three looks. A focused row gets white text and the 0x33FFFFFF fill. A selected
         * but unfocused row gets white text on a transparent fill. Any other row gets the
         * 0x80FFFFFF text color. The indicator takes the primary color only on the selected row.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val seasonNum = seasonNumbers[position]
            val isFocused = position == focusedIndex
            val isSelected = position == selectedIndex
            
            holder.chip.text = "Temporada $seasonNum"
            holder.container.isSelected = isFocused

            // Atualizar indicador lateral
            if (isSelected) {
                holder.indicator.setBackgroundColor(ColorManager.primary)
            } else {
                holder.indicator.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }

            // Cor de fundo
            if (isFocused) {
                holder.chip.setTextColor(android.graphics.Color.WHITE)
                holder.container.setBackgroundColor(0x33FFFFFF)
            } else if (isSelected) {
                holder.chip.setTextColor(android.graphics.Color.WHITE)
                holder.container.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            } else {
                holder.chip.setTextColor(0x80FFFFFF.toInt())
                holder.container.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }

            // The click passes the bound position, which the dialog's callback stores as
            // selectedSeasonIndex.
            holder.container.setOnClickListener { onClick(position) }
        }

        /**
         * Looks up its three views once when the holder is created, so binds reuse them without
         * searching the tree.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: View = view.findViewById(R.id.seasonItemContainer)
            val indicator: View = view.findViewById(R.id.seasonIndicator)
            val chip: TextView = view.findViewById(R.id.seasonChip)
        }
    }

    /**
     * Adapter da lista de episódios do dialog.
     */
    inner class EpisodesAdapter(
        private val episodes: JsonArray,
        private val onClick: (JsonObject, Int) -> Unit
    ) : RecyclerView.Adapter<EpisodesAdapter.ViewHolder>() {

        /**
         * -1 means no row has focus, which is how every new adapter starts.
         */
        private var focusedIndex = -1

        override fun getItemCount(): Int = episodes.size()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_episode_modal, parent, false)
            return ViewHolder(view)
        }

        /**
         * Works like the season adapter, but both indices are also checked against itemCount, so
         * an out-of-range index is ignored.
         */
        fun setFocusedIndex(index: Int) {
            val oldFocused = focusedIndex
            focusedIndex = index
            if (oldFocused >= 0 && oldFocused < itemCount) notifyItemChanged(oldFocused)
            if (index >= 0 && index < itemCount) notifyItemChanged(index)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val episode = episodes.get(position).asJsonObject
            val isFocused = position == focusedIndex

            val info = episode.get("info")?.asJsonObject

            // A missing or unreadable episode_num falls back to position + 1, so the first row
            // shows "E1". The title falls back to "Episódio" followed by that number.
            val epNum = episode.get("episode_num").safeInt() ?: (position + 1)
            val title = episode.get("title").safeString() ?: "Episódio $epNum"
            // An empty plot hides the plot line.
            val plot = info?.get("plot").safeString() ?: ""
            val thumbnail = info?.get("movie_image").safeString()

            holder.number.text = "E$epNum"
            holder.title.text = title
            holder.plot.text = plot
            holder.plot.visibility = if (plot.isNotEmpty()) View.VISIBLE else View.GONE

            // The thumbnail comes from info.movie_image and is loaded through Coil's shared image
            // loader, with a gray placeholder and a gray error image.
            if (!thumbnail.isNullOrEmpty()) {
                Coil.imageLoader(holder.thumbnail.context).enqueue(
                    ImageRequest.Builder(holder.thumbnail.context)
                        .data(thumbnail)
                        .target(holder.thumbnail)
                        .crossfade(true)
                        .placeholder(android.R.color.darker_gray)
                        .error(android.R.color.darker_gray).build()
                )
            }

            // Cor de fundo
            holder.container.isSelected = isFocused
            if (isFocused) {
                holder.container.setBackgroundColor(0x33FFFFFF)
            } else {
                holder.container.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            }

            // The click passes the episode object and its row index to the dialog's callback.
            holder.container.setOnClickListener { onClick(episode, position) }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: View = view.findViewById(R.id.episodeCard)
            val thumbnail: ImageView = view.findViewById(R.id.episodeThumbnail)
            val number: TextView = view.findViewById(R.id.episodeNumber)
            val title: TextView = view.findViewById(R.id.episodeTitle)
            val plot: TextView = view.findViewById(R.id.episodePlot)
        }
    }
}
