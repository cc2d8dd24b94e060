/*
 * Shows the details of one movie passed in through an Intent built by newIntent. The title,
 * synopsis and an icon-based backdrop appear at once. A coroutine on the activity's lifecycle
 * scope then looks the movie up through TMDBService by name and year. On a match it fills in the
 * logo, tagline, release date, runtime, rating, genres and cast. The backdrop loader falls back to
 * the movie icon when an image fails. The play button builds a stream URL from the stored server
 * and credentials, and the favourite button adds the movie to the user's cloud favourites.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.load
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class MovieDetailActivity : AppCompatActivity() {

    private lateinit var detailLoadingOverlay: View
    private lateinit var detailBackdrop: ImageView
    private lateinit var detailLogo: ImageView
    private lateinit var detailTitle: TextView
    private lateinit var detailTagline: TextView
    private lateinit var detailRelease: TextView
    private lateinit var detailRuntime: TextView
    private lateinit var detailRating: TextView
    private lateinit var detailSynopsis: TextView
    private lateinit var detailGenres: TextView
    private lateinit var detailCast: TextView
    private lateinit var playButton: MaterialButton
    private lateinit var favoriteButton: MaterialButton

    private lateinit var movie: Movie
    /**
     * Passed unchanged to the player as is_adult, and false when the extra is absent.
     */
    private var isAdult: Boolean = false
    private lateinit var authRepository: AuthRepository
    private val tmdbService = TMDBService()

    companion object {
        private const val EXTRA_MOVIE = "extra_movie"
        private const val EXTRA_IS_ADULT = "is_adult"

        fun newIntent(context: Context, movie: Movie, isAdult: Boolean = false): Intent {
            return Intent(context, MovieDetailActivity::class.java).apply {
                putExtra(EXTRA_MOVIE, movie)
                putExtra(EXTRA_IS_ADULT, isAdult)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)

        // A missing movie extra finishes the activity and returns before any view is bound, so
        // nothing on that path reads the uninitialised movie.
        movie = intent.getParcelableExtra(EXTRA_MOVIE) ?: run {
            finish()
            return
        }
        isAdult = intent.getBooleanExtra(EXTRA_IS_ADULT, false)
        authRepository = AuthRepository(this)

        bindViews()
        bindStaticData()
        // Carregar backdrop inicial imediatamente
        loadBackdrop(movie.icon)

        // Starts after bindStaticData so that the fetched values overwrite the placeholder text.
        // The loading overlay stays visible until the lookup returns. A null result (no match)
        // only hides the overlay and keeps the static data.
        lifecycleScope.launch {
            val year = tmdbService.extractYear(movie.name)
            val details = tmdbService.getMovieDetails(movie.name, year)
            if (details != null) {
                renderDetails(details)
            } else {
                // Se não encontrou no TMDB, apenas esconde o loading
                hideLoading()
            }
        }

        // Must run after bindViews because it reads the lateinit overlay and tagline views.
        applyDynamicColors()
    }

    private fun bindViews() {
        detailBackdrop = findViewById(R.id.detailBackdrop)
        detailLogo = findViewById(R.id.detailLogo)
        detailTitle = findViewById(R.id.detailTitle)
        detailTagline = findViewById(R.id.detailTagline)
        detailRelease = findViewById(R.id.detailRelease)
        detailRuntime = findViewById(R.id.detailRuntime)
        detailRating = findViewById(R.id.detailRating)
        detailSynopsis = findViewById(R.id.detailSynopsis)
        detailGenres = findViewById(R.id.detailGenres)
        detailCast = findViewById(R.id.detailCast)
        playButton = findViewById(R.id.detailPlay)
        favoriteButton = findViewById(R.id.detailFavorite)
        detailLoadingOverlay = findViewById(R.id.detailLoadingOverlay)

        playButton.setOnClickListener { startMoviePlayer(movie) }
        favoriteButton.setOnClickListener {
            // Adds the movie to the user's cloud favourites (the Favourites screen lists them)
            val username = authRepository.getUsername() ?: return@setOnClickListener
            lifecycleScope.launch {
                // The stream id is sent as a string, and the toast text depends only on the
                // boolean returned by the cloud call.
                val added = CloudSyncServiceNative(this@MovieDetailActivity).addMovieFavorite(username, movie.streamId.toString(), movie.name)
                Toast.makeText(this@MovieDetailActivity, if (added) "Adicionado aos favoritos" else "Erro ao adicionar aos favoritos", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun bindStaticData() {
        detailTitle.text = movie.name
        // The logo is resized only when its layout params support margins. Width and height are
        // raw pixels, while the end margin is 16dp scaled by density, e.g. 32 px at density 2.0.
        if (detailLogo.layoutParams is ViewGroup.MarginLayoutParams) {
            val params = detailLogo.layoutParams as ViewGroup.MarginLayoutParams
            params.width = 124
            params.height = 83
            params.marginEnd = (16 * resources.displayMetrics.density).toInt()
            detailLogo.layoutParams = params
        }
        // Hidden here and shown again by renderDetails only for a non-empty tagline.
        detailTagline.visibility = View.GONE
        detailSynopsis.text = movie.plot ?: ""
    }

    private fun renderDetails(details: TMDBService.MovieDetailInfo) {
        // Imagem
        val backdropUrl = details.backdropUrl ?: movie.icon
        // A missing backdrop reuses the movie icon, which onCreate has already requested.
        loadBackdrop(backdropUrl)

        // Logo
        if (!details.logoUrl.isNullOrEmpty()) {
            // A logo replaces the text title, and without a logo the title stays visible.
            detailLogo.load(details.logoUrl) {
                crossfade(true)
                placeholder(android.R.color.transparent)
                error(android.R.color.transparent)
            }
            detailLogo.visibility = View.VISIBLE
            detailTitle.visibility = View.GONE
        } else {
            detailLogo.visibility = View.GONE
            detailTitle.visibility = View.VISIBLE
        }

        // Detalhes específicos do filme
        detailTagline.text = details.tagline ?: ""
        detailTagline.visibility = if (details.tagline.isNullOrEmpty()) View.GONE else View.VISIBLE
        detailRelease.text = details.releaseDate ?: "Desconhecido"
        detailRuntime.text = formatRuntime(details.runtime)
        // Formats with one decimal in the default locale, e.g. 7.46 gives Nota 7.5, or 7,5 where
        // the locale uses a comma.
        detailRating.text = if (details.voteAverage != null) "Nota ${"%.1f".format(details.voteAverage)}" else "Sem nota"
        // Falls back from the fetched overview to the movie's own plot and then to a fixed text.
        detailSynopsis.text = details.overview ?: movie.plot ?: "Descrição indisponível"

        detailGenres.text = if (details.genres.isNotEmpty()) details.genres.joinToString(" • ") else "Não informado"
        detailCast.text = if (details.cast.isNotEmpty()) details.cast.joinToString(", ") else "Não informado"

        hideLoading()
    }

    private fun hideLoading() {
        detailLoadingOverlay.visibility = View.GONE
    }

    /**
     * Loads url into the backdrop through Coil's shared image loader, with a gray placeholder and
     * a gray error drawable.
     */
    private fun loadBackdrop(url: String) {
        val loader = Coil.imageLoader(detailBackdrop.context)
        val request = ImageRequest.Builder(detailBackdrop.context)
            .data(url)
            .target(detailBackdrop)
            .crossfade(true)
            .placeholder(android.R.color.darker_gray)
            .listener(object : ImageRequest.Listener {
                override fun onStart(request: ImageRequest) {}
                override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
                // Retries with the icon only when a different URL failed, so a failing icon is not
                // requested a second time.
                override fun onError(request: ImageRequest, result: ErrorResult) {
                    // Se o backdrop falhar, tenta o ícone do filme
                    if (url != movie.icon) {
                        detailBackdrop.load(movie.icon)
                    }
                }
                override fun onCancel(request: ImageRequest) {}
            })
            .error(android.R.color.darker_gray)
            .build()
        loader.enqueue(request)
    }

    /**
     * Splits minutes into hours and remainder, e.g. 135 gives 2 h 15m and 45 gives 45m. A null
     * value gives a fixed unknown text.
     */
    private fun formatRuntime(minutes: Int?): String {
        if (minutes == null) return "Duração desconhecida"
        val hours = minutes / 60
        val remaining = minutes % 60
        return if (hours > 0) "${hours} h ${remaining}m" else "${remaining}m"
    }

    private fun startMoviePlayer(movie: Movie) {
        val server = authRepository.getServer()
        val username = authRepository.getUsername()
        val password = authRepository.getPassword()

        // If any credential is missing, the tap does nothing.
        if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) {
            return
        }

        val movieId = movie.streamId
        val containerExtension = movie.containerExtension
        // The URL has the form server/movie/username/password/streamId.extension, e.g. id 42 with
        // extension mp4 ends in /42.mp4.
        val movieUrl = "$server/movie/$username/$password/$movieId.$containerExtension"

        val intent = Intent(this, MoviePlayerActivity::class.java).apply {
            putExtra("movie_id", movie.streamId.toString())
            putExtra("movie_title", movie.name)
            putExtra("stream_url", movieUrl)
            putExtra("image_url", movie.icon)
            // The icon is sent as both the image URL and the backdrop URL.
            putExtra("backdrop_url", movie.icon)
            putExtra("is_adult", isAdult)
        }
        startActivity(intent)
    }

    /**
     * Tints the overlay's progress bar (if one with the platform progress id exists) and the
     * tagline text with ColorManager.primary.
     */
    private fun applyDynamicColors() {
        // Colorir o loading indicator com a cor primária
        detailLoadingOverlay.findViewById<ProgressBar>(android.R.id.progress)?.indeterminateTintList =
            ColorStateList.valueOf(ColorManager.primary)

        // Tagline
        detailTagline.setTextColor(ColorManager.primary)
    }
}
