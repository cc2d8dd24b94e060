/*
 * Shows a remote-controlled screen of children's content: a hero pager over the first movies and
 * series, plus horizontal rows for continue-watching entries, movies and series. At start it
 * settles which category ids count, taking them from a one-hour preferences cache, the cloud
 * service or built-in fallbacks. It then fills the movie and series lists from the disk cache, the
 * memory cache or the network, and derives the hero and continue lists from them. Key presses move
 * a single focus across the four sections; currentSection and one index per section are the shared
 * state, and updateFocusStates pushes them into the four adapters, which draw the focus border.
 */
package com.Brileren.supremoplay

import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import coil.load

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.StringReader
import kotlin.math.abs

/**
 * KidsActivity - Seção infantil
 */
class KidsActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "KidsActivity"

        // Fallback hardcoded para caso a API falhe
        private const val FALLBACK_KIDS_MOVIES = "35"
        private const val FALLBACK_KIDS_SERIES = "57"

        // Cache das categorias
        private const val PREFS_NAME = "kids_categories_cache"
        /**
         * Category ids are stored comma-joined under these keys, and KEY_LAST_UPDATE holds the
         * epoch milliseconds of the save; the two lists are only reused together, never one
         * without the other.
         */
        private const val KEY_MOVIES_IDS = "kids_movies_ids"
        private const val KEY_SERIES_IDS = "kids_series_ids"
        private const val KEY_LAST_UPDATE = "kids_cats_update"
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, so lists saved at time t are reused while the current
         * time is below t + 3,600,000.
         */
        private const val CACHE_DURATION_MS = 60 * 60 * 1000L // 1 hora
    }

    // Serviços
    private lateinit var authRepository: AuthRepository
    /**
     * Assigned in onCreate before loadCategoriesAndData starts, which reaches it through
     * loadCategoriesFromCacheOrServer.
     */
    private lateinit var cloudSyncService: CloudSyncServiceNative
    private val tmdbService = TMDBService()

    // Categorias Kids (carregadas do servidor)
    private var kidsMoviesCategories = listOf(FALLBACK_KIDS_MOVIES)
    /**
     * Both lists start as one fallback id each and are replaced by loadCategoriesFromCacheOrServer
     * before loadData filters movies by categoryId against them.
     */
    private var kidsSeriesCategories = listOf(FALLBACK_KIDS_SERIES)

    // Data
    private val heroItems = mutableListOf<Any>()
    /**
     * These lists are the same instances handed to the adapters in initViews, so they are cleared
     * and refilled in place and then followed by a notify call, never reassigned; heroItems mixes
     * Movie and Series objects.
     */
    private val continueItems = mutableListOf<ContinueWatchingItem>()
    private val kidsMovies = mutableListOf<Movie>()
    private val kidsSeries = mutableListOf<Series>()

    // Adapters
    private lateinit var heroAdapter: HeroAdapter
    /**
     * Assigned in initViews, which must run before anything calls updateFocusStates or a notify
     * method.
     */
    private lateinit var continueAdapter: ContinueAdapter
    private lateinit var moviesAdapter: KidsMoviesAdapter
    private lateinit var seriesAdapter: KidsSeriesAdapter

    // Views
    private lateinit var mainScrollView: NestedScrollView
    private lateinit var heroViewPager: ViewPager2
    private lateinit var continueRecyclerView: RecyclerView
    private lateinit var moviesRecyclerView: RecyclerView
    private lateinit var seriesRecyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar

    // Containers para controle de visibilidade
    private lateinit var continueContainer: View
    /**
     * Hiding a container with GONE removes its row from the layout, and scrollToSection measures
     * the scroll target from these containers' top edges.
     */
    private lateinit var moviesContainer: View
    private lateinit var seriesContainer: View

    // Index tracking
    private var heroIndex = 0
    /**
     * Each section keeps its own index while focus is elsewhere; updateFocusStates passes only the
     * current section's index to its adapter, and vertical moves reset the entered section's index
     * to 0, except for the hero.
     */
    private var continueIndex = 0
    private var moviesIndex = 0
    private var seriesIndex = 0

    // Handlers
    private val autoPlayHandler = Handler(Looper.getMainLooper())

    // Avança o Hero automaticamente a cada 4 segundos
    private val autoPlayRunnable = object : Runnable {
        // The runnable reposts itself only while the hero holds focus and has items; once either
        // check fails the chain ends, and only startAutoPlay begins it again.
        override fun run() {
            if (currentSection == Section.HERO && heroItems.isNotEmpty()) {
                // Wraps around the list: with 6 hero items at index 5, (5 + 1) % 6 = 0 goes back
                // to the first page.
                heroIndex = (heroIndex + 1) % heroItems.size
                heroViewPager.setCurrentItem(heroIndex, true)
                autoPlayHandler.postDelayed(this, 4000)
            }
        }
    }

    /**
     * Seção de foco atual
     */
    enum class Section {
        HERO, CONTINUE, MOVIES, SERIES
    }

    /**
     * Starts at HERO and is set back to HERO by every successful or failed pass through loadData's
     * try block that reaches its end.
     */
    private var currentSection = Section.HERO

    /**
     * Services are created before loadCategoriesAndData because the launched coroutine uses
     * cloudSyncService, and initViews runs first because loading touches the adapters and
     * containers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kids)

        // Inicializar serviços
        authRepository = AuthRepository(this)
        cloudSyncService = CloudSyncServiceNative(this)

        // Inicializar views e adapters
        initViews()

        // Carregar categorias do servidor e depois os dados
        loadCategoriesAndData()

        // Aplicar cores dinâmicas
        applyDynamicColors()
    }

    /**
     * Aplica a cor primária do tema dinamicamente no ProgressBar
     */
    private fun applyDynamicColors() {
        // Looks up the same view stored in progressBar and tints its indeterminate spinner with
        // the primary colour from ColorManager.
        findViewById<ProgressBar>(R.id.kidsProgressBar)?.indeterminateTintList =
            ColorStateList.valueOf(ColorManager.getPrimary())
    }

    /**
     * Inicializa todas as views e adapters
     */
    private fun initViews() {
        // Encontrar views
        mainScrollView = findViewById(R.id.mainScrollView)
        // Every lateinit view and adapter is set here; later methods assume all of them exist.
        heroViewPager = findViewById(R.id.heroViewPager)
        continueRecyclerView = findViewById(R.id.continueRecyclerView)
        moviesRecyclerView = findViewById(R.id.moviesRecyclerView)
        seriesRecyclerView = findViewById(R.id.seriesRecyclerView)
        progressBar = findViewById(R.id.kidsProgressBar)
        
        // Containers
        continueContainer = findViewById(R.id.continueContainer)
        moviesContainer = findViewById(R.id.moviesContainer)
        seriesContainer = findViewById(R.id.seriesContainer)

        // Configurar Hero ViewPager com adapter customizado
        heroAdapter = HeroAdapter(heroItems)
        // The adapter receives heroItems itself, so filling that list and calling
        // notifyDataSetChanged is enough to show new pages.
        heroViewPager.adapter = heroAdapter
        
        // Reduzir pré-carregamento de páginas
        heroViewPager.offscreenPageLimit = 1
        
        // Efeito de escala nas páginas adjacentes
        heroViewPager.setPageTransformer { page, position ->
            page.scaleY = 1f - abs(position) * 0.05f
        }

        // Keeps heroIndex in step with pages changed by swipes or by setCurrentItem, and rebinds
        // every page while the hero section holds focus.
        heroViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                heroIndex = position
                if (currentSection == Section.HERO) {
                    heroAdapter.notifyDataSetChanged()
                }
            }
        })

        // Configurar Continue Assistindo RecyclerView
        continueRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        continueAdapter = ContinueAdapter(continueItems)
        continueRecyclerView.adapter = continueAdapter
        // With no item animator, the rows rebound by setFocusedIndex switch border state at once
        // instead of running the default change animation.
        continueRecyclerView.itemAnimator = null

        // Configurar Filmes RecyclerView
        moviesRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        moviesAdapter = KidsMoviesAdapter(kidsMovies)
        moviesRecyclerView.adapter = moviesAdapter
        moviesRecyclerView.itemAnimator = null

        // Configurar Séries RecyclerView
        seriesRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        seriesAdapter = KidsSeriesAdapter(kidsSeries)
        seriesRecyclerView.adapter = seriesAdapter
        seriesRecyclerView.itemAnimator = null
    }

    /**
     * Carrega as categorias KIDS do servidor (ou cache)
     */
    private fun loadCategoriesAndData() {
        // Usar coroutine para carregar categorias
        lifecycleScope.launch {
            // Tentar carregar do cache primeiro
            loadCategoriesFromCacheOrServer()
            // Depois carregar os dados
            loadData()
        }
    }

    /**
     * Returns early with cached ids when they are fresh; otherwise asks the cloud service, and on
     * a null result or an exception keeps whatever lists the fields already hold.
     */
    private suspend fun loadCategoriesFromCacheOrServer() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0)
        val now = System.currentTimeMillis()
        // A missing timestamp reads as 0, making now − 0 far above 3,600,000, so a first start
        // always goes to the server; a save 30 minutes ago gives 1,800,000 and is reused.
        val cacheValid = (now - lastUpdate) < CACHE_DURATION_MS

        if (cacheValid) {
            val cachedMovies = prefs.getString(KEY_MOVIES_IDS, null)
            val cachedSeries = prefs.getString(KEY_SERIES_IDS, null)

            // An empty or missing value for either list sends the method on to the server even
            // when the timestamp is fresh.
            if (!cachedMovies.isNullOrEmpty() && !cachedSeries.isNullOrEmpty()) {
                // Empty pieces are dropped, so a stored "12,34," becomes ["12", "34"].
                kidsMoviesCategories = cachedMovies.split(",").filter { it.isNotEmpty() }
                kidsSeriesCategories = cachedSeries.split(",").filter { it.isNotEmpty() }
                Log.d(TAG, "Categorias KIDS do cache: movies=$kidsMoviesCategories, series=$kidsSeriesCategories")
                return
            }
        }

        // Buscar do servidor via AppCategories
        try {
            val categories = cloudSyncService.fetchAppCategories()

            if (categories != null) {
                // A list is only replaced when the server sends a non-empty one; the cache is then
                // written with whatever lists are held, so an empty server list stores the
                // fallback id for that list.
                if (categories.kidsMovies.isNotEmpty()) {
                    kidsMoviesCategories = categories.kidsMovies
                }
                if (categories.kidsSeries.isNotEmpty()) {
                    kidsSeriesCategories = categories.kidsSeries
                }

                // Salvar cache
                prefs.edit()
                    .putString(KEY_MOVIES_IDS, kidsMoviesCategories.joinToString(","))
                    .putString(KEY_SERIES_IDS, kidsSeriesCategories.joinToString(","))
                    .putLong(KEY_LAST_UPDATE, now)
                    .apply()

                // A null result from fetchAppCategories writes nothing, so the next start asks the
                // server again.
                Log.d(TAG, "Categorias KIDS do servidor: movies=$kidsMoviesCategories, series=$kidsSeriesCategories")
            }
        } catch (e: Exception) {
            // Only the message is logged; both lists keep their fallback or earlier values and
            // loadData still runs afterwards.
            Log.e(TAG, "Erro ao buscar categorias do servidor: ${e.message}")
            // Mantém fallback
        }
    }

    /**
     * Carrega os itens "Continuar Assistindo"
     */
    private fun loadContinueWatching() {
        // Runs in its own coroutine, so callers go on before the list is refreshed; the coroutine
        // updates the adapter and the container's visibility itself when done.
        lifecycleScope.launch {
            try {
                val service = ContinueWatchingService(this@KidsActivity)
                val username = AuthRepository(this@KidsActivity).getUsername()
                // Without a stored username the list keeps its previous contents, but the adapter
                // is still notified and visibility recomputed.
                if (!username.isNullOrEmpty()) {
                    var cloudLoaded = false
                    try {
                        // Any exception from the cloud sync leaves cloudLoaded false, which sends
                        // control to the local list below.
                        val cloudItems = service.syncFromCloud(username)
                        continueItems.clear()
                        continueItems.addAll(
                            cloudItems.filter { isKidsContent(it.title) }.map { item ->
                                ContinueWatchingItem(
                                    item.movieId, item.title,
                                    item.imageUrl.orEmpty(), item.positionMs,
                                    item.durationMs, item.containerExtension
                                )
                            }
                        )
                        // Set only after the cloud items are copied, so a failure inside the
                        // filter or map also falls back to local items.
                        cloudLoaded = true
                    } catch (_: Exception) {}
                    // Falha na nuvem: usa os itens locais
                    if (!cloudLoaded) {
                        // Same filtering and mapping as the cloud path, with a missing imageUrl
                        // turned into an empty string.
                        val localItems = service.getItemsLocal()
                        continueItems.clear()
                        continueItems.addAll(
                            localItems.filter { isKidsContent(it.title) }.map { item ->
                                ContinueWatchingItem(
                                    item.movieId, item.title,
                                    item.imageUrl.orEmpty(), item.positionMs,
                                    item.durationMs, item.containerExtension
                                )
                            }
                        )
                    }
                }
                // The coroutine runs on the main dispatcher, so touching the adapter and container
                // here is done on the UI thread.
                continueAdapter.notifyDataSetChanged()
                continueContainer.visibility = if (continueItems.isEmpty()) View.GONE else View.VISIBLE
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Verifica se o conteúdo é infantil pelos títulos dos filmes e séries carregados
     */
    private fun isKidsContent(title: String): Boolean {
        // True when the title appears, ignoring case, inside any loaded movie or series name: "toy
        // story" matches a movie named "Toy Story 2". With both lists still empty, nothing
        // matches.
        return kidsMovies.any { it.name.contains(title, ignoreCase = true) } ||
                kidsSeries.any { it.name.contains(title, ignoreCase = true) }
    }

    /**
     * Carrega dados - usa cache quando disponível
     */
    private fun loadData() {
        // Fills kidsMovies and kidsSeries from the first source that works, derives the hero
        // pages, refreshes every row and resets focus to the hero.
        Log.d(TAG, "loadData: Iniciando carregamento de conteúdo infantil...")

        lifecycleScope.launch {
            try {
                // The finally block hides the bar again on every path, including exceptions.
                progressBar.visibility = View.VISIBLE

                // Estratégia em cascata: 1) Disco → 2) Memória → 3) Rede (fallback)
                
                // Tentar 1: Cache em disco
                if (DataCache.loadKidsFromDisk(this@KidsActivity)) {
                    Log.d(TAG, "loadData: Usando cache KIDS do disco")
                    // The disk load reports success and is expected to fill the parsed lists in
                    // DataCache, which are then copied into this screen's lists; a null list
                    // leaves the row empty.
                    kidsMovies.clear()
                    DataCache.kidsMoviesParsed?.let { kidsMovies.addAll(it) }
                    kidsSeries.clear()
                    DataCache.kidsSeriesParsed?.let { kidsSeries.addAll(it) }
                    Log.d(TAG, "loadData: Disco carregado - ${kidsMovies.size} filmes, ${kidsSeries.size} séries")
                }
                // Tentar 2: Cache em memória
                else if (DataCache.isKidsCacheValid()) {
                    // Same copy as the disk branch, reached when the memory cache was filled
                    // earlier and is still valid.
                    Log.d(TAG, "loadData: Usando cache KIDS em memória (preload)")
                    kidsMovies.clear()
                    DataCache.kidsMoviesParsed?.let { kidsMovies.addAll(it) }
                    kidsSeries.clear()
                    DataCache.kidsSeriesParsed?.let { kidsSeries.addAll(it) }
                    Log.d(TAG, "loadData: Cache carregado - ${kidsMovies.size} filmes, ${kidsSeries.size} séries")
                }
                // Tentar 3: Rede (fallback protegido - apenas se nada acima funcionou)
                else {
                    Log.w(TAG, "loadData: Cache não disponível, carregando da rede...")
                    // The two loads start together on IO threads, so a slow series fetch does not
                    // hold up the movie filter.
                    val movies = async(Dispatchers.IO) { loadKidsMovies() }
                    val seriesData = async(Dispatchers.IO) { loadKidsSeries() }

                    // Awaiting happens on the main dispatcher, so the lists the adapters read are
                    // only changed on the UI thread.
                    kidsMovies.clear()
                    kidsMovies.addAll(movies.await())
                    kidsSeries.clear()
                    kidsSeries.addAll(seriesData.await())
                    
                    // Salvar para cache
                    DataCache.setKidsData(kidsMovies.toList(), kidsSeries.toList())
                    // toList passes copies, so later clear calls on these lists do not empty what
                    // DataCache keeps.
                    DataCache.saveKidsToDisk(this@KidsActivity, kidsMovies.toList(), kidsSeries.toList())
                    Log.d(TAG, "loadData: Rede carregada - ${kidsMovies.size} filmes, ${kidsSeries.size} séries")
                }

                // Alimentar hero com primeiros itens
                heroItems.clear()
                // At most three movies followed by at most three series: with 10 movies and 2
                // series the hero has 5 pages, movies at 0–2 and series at 3–4.
                heroItems.addAll(kidsMovies.take(3))
                heroItems.addAll(kidsSeries.take(3))

                // Carregar continuar assistindo
                loadContinueWatching()

                // Atualizar UI
                heroAdapter.notifyDataSetChanged()
                // loadContinueWatching was only launched, so the continue list may still hold
                // older items here; its own coroutine sets the container visibility again when it
                // finishes.
                moviesAdapter.notifyDataSetChanged()
                seriesAdapter.notifyDataSetChanged()

                // Atualizar visibilidade dos containers
                continueContainer.visibility = if (continueItems.isNotEmpty()) View.VISIBLE else View.GONE
                // Rows with no items are taken out of the layout rather than shown empty.
                moviesContainer.visibility = if (kidsMovies.isNotEmpty()) View.VISIBLE else View.GONE
                seriesContainer.visibility = if (kidsSeries.isNotEmpty()) View.VISIBLE else View.GONE

                // Estado inicial
                currentSection = Section.HERO
                // Every index returns to 0 so the first item of whichever section is entered next
                // gets focus.
                heroIndex = 0
                continueIndex = 0
                moviesIndex = 0
                seriesIndex = 0

                // Focus goes to the hero's first page and the four-second auto-advance is
                // scheduled.
                updateFocusStates()
                startAutoPlay()

                Log.d(TAG, "loadData: Carregamento concluído - Filmes: ${kidsMovies.size}, Séries: ${kidsSeries.size}")

            } catch (e: Exception) {
                Log.e(TAG, "loadData: Erro ao carregar conteúdo infantil", e)
            } finally {
                // Runs on success and on failure, so the spinner never stays on.
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Carrega filmes infantis do cache pré-processado ou parseia a lista JSON
     */
    private suspend fun loadKidsMovies(): List<Movie> {
        // Tries the pre-parsed full movie list first, then parses the cached VOD JSON, and
        // otherwise returns an empty list; errors are logged and also yield an empty list.
        return withContext(Dispatchers.IO) {
            try {
                // "chunked": o preload guardou os filmes só em disco (vod_parsed.ndjson)
                if (DataCache.vodMoviesParsed == null && DataCache.vodStreamsJson == "chunked") DataCache.loadVodFromDisk(this@KidsActivity)
                
                // Tentar usar cache pré-processado (mais rápido)
                if (DataCache.vodMoviesParsed != null && DataCache.vodMoviesParsed!!.isNotEmpty()) {
                    // Only a non-empty parsed list is used, so an empty result sends later calls
                    // on to the JSON branch again.
                    Log.d(TAG, "loadKidsMovies: Usando cache pré-processado (${DataCache.vodMoviesParsed!!.size} filmes)")
                    return@withContext DataCache.vodMoviesParsed!!
                        .filter { it.categoryId in kidsMoviesCategories }
                }
                
                // Se não há pré-processado, tentar a lista JSON de VOD
                if (DataCache.isVodCacheValid()) {
                    // When the JSON slot holds the "chunked" marker there is no inline JSON to
                    // parse, so no movies come back from this branch; missing category JSON ends
                    // it the same way.
                    val moviesJson = DataCache.vodStreamsJson?.takeIf { it != "chunked" } ?: return@withContext emptyList()
                    val categoriesJson = DataCache.vodCategoriesJson ?: return@withContext emptyList()
                    
                    // The full list is parsed and stored unfiltered, so later calls go straight to
                    // the first branch and filter again with the current category ids.
                    val movies = parseMoviesFromJson(moviesJson, categoriesJson)
                    
                    // Salvar para futura reutilização
                    DataCache.vodMoviesParsed = movies
                    
                    // A movie is kept only when its categoryId string equals one of the kids
                    // category ids exactly.
                    return@withContext movies.filter { it.categoryId in kidsMoviesCategories }
                }
                
                // Fallback: sem cache disponível
                emptyList()
            } catch (e: Exception) {
                Log.e(TAG, "loadKidsMovies: Erro", e)
                // An exception anywhere above gives an empty movie row rather than failing
                // loadData.
                emptyList()
            }
        }
    }

    /**
     * Carrega séries infantis via SeriesService
     */
    private suspend fun loadKidsSeries(): List<Series> {
        // Runs on an IO thread, fetches every series through SeriesService and keeps those whose
        // categoryId is in the kids series list.
        return withContext(Dispatchers.IO) {
            try {
                // Carrega todas as séries
                val servicoSeries = SeriesService(this@KidsActivity)
                val allSeries = servicoSeries.getAllSeries(true)
                
                // Same exact string match on categoryId as the movie filter.
                return@withContext allSeries.filter { series -> 
                    series.categoryId in kidsSeriesCategories 
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadKidsSeries: Erro", e)
                emptyList()
            }
        }
    }

    /**
     * Abre detalhes do filme
     */
    private fun openMovieDetail(movie: Movie) {
        startActivity(MovieDetailActivity.newIntent(this, movie))
    }

    /**
     * Abre detalhes da série
     */
    private fun openSeriesDetail(series: Series) {
        // The detail screen receives only id, name and cover as extras under these keys.
        val intent = Intent(this, SeriesDetailActivityNew::class.java)
        intent.putExtra("series_id", series.seriesId)
        intent.putExtra("series_name", series.name)
        intent.putExtra("series_cover", series.cover)
        startActivity(intent)
    }

    /**
     * Parseia um objeto Movie do JsonReader
     */
    private fun parseMovieObject(reader: android.util.JsonReader): Movie? {
        // Reads one JSON object into a Movie, starting before its opening brace and ending after
        // its closing one; fields not present keep the defaults below.
        try {
            var streamId = 0
            var name = ""
            var icon = ""
            var rating: String? = null
            var plot: String? = null
            var categoryId = "0"
            var categoryName = ""
            var containerExtension = "mp4"
            var genre: String? = null
            var director: String? = null
            var cast: String? = null
            var releaseDate: String? = null

            // The reader must be positioned at an object; a different token throws and lands in
            // the catch below.
            reader.beginObject()

            while (reader.hasNext()) {
                val fieldName = reader.nextName()
                // Valores nulos são ignorados
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue()
                    continue
                }
                // nextString also accepts a JSON number and returns its text, and nextInt also
                // accepts a string holding an integer, so ids may arrive in either form.
                when (fieldName) {
                    "stream_id" -> streamId = reader.nextInt()
                    "name" -> name = reader.nextString()
                    "stream_icon" -> icon = reader.nextString()
                    "rating" -> rating = reader.nextString()
                    "plot" -> plot = reader.nextString()
                    "category_id" -> categoryId = reader.nextString()
                    "category_name" -> categoryName = reader.nextString()
                    "container_extension" -> containerExtension = reader.nextString()
                    "genre" -> genre = reader.nextString()
                    "director" -> director = reader.nextString()
                    "cast" -> cast = reader.nextString()
                    "releaseDate" -> releaseDate = reader.nextString()
                    "release_date" -> releaseDate = reader.nextString()
                    // Ignorar campos desconhecidos de forma eficiente
                    "custom_sid", "direct_source", "num", "sort", "added", "rating_5based" -> {
                        // Known and unknown extra fields are skipped alike, so nested values are
                        // passed over whole and the reader stays aligned on the next name.
                        reader.skipValue()
                    }
                    else -> {
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()

            // A record with only a name comes out with streamId 0, categoryId "0" and extension
            // "mp4", and "release_date" or "releaseDate", whichever appears later, sets the
            // release date.
            return Movie(
                streamId, name, icon, rating, plot, categoryId, categoryName,
                containerExtension, genre, director, cast, releaseDate
            )
        } catch (e: Exception) {
            // Returning null makes the caller drop this entry.
            skipRestOfObject(reader)
            return null
        }
    }

    /**
     * Parseia JSON de lista de filmes usando parsing streaming
     */
    private fun parseMoviesFromJson(moviesJson: String, @Suppress("UNUSED_PARAMETER") categoriesJson: String): List<Movie> {
        // Reads a top-level JSON array of movie objects one at a time with a streaming reader
        // instead of building a whole tree in memory.
        val movies = ArrayList<Movie>()
        
        try {
            // Usar JsonReader para parsing streaming (mais eficiente)
            val reader = android.util.JsonReader(java.io.StringReader(moviesJson))
            // Lenient mode lets the reader accept JSON that strays from the strict grammar instead
            // of throwing.
            reader.isLenient = true
            
            // Each pass of the loop hands the reader to parseMovieObject, which consumes exactly
            // one array element.
            reader.beginArray()
            
            while (reader.hasNext()) {
                val movie = parseMovieObject(reader)
                if (movie != null) {
                    movies.add(movie)
                }
            }
            
            reader.endArray()
            reader.close()
        } catch (e: Exception) {
            // On a failure part way through, the movies parsed before it are still returned.
            Log.e(TAG, "parseMoviesFromJson: Erro geral", e)
        }
        
        return movies
    }

    /**
     * Retoma reprodução de item
     */
    private fun playContinueItem(item: ContinueWatchingItem) {
        // Builds a stream URL from the stored server and credentials and opens the player at the
        // saved position; without all three credentials it does nothing.
        val server = authRepository.getServer()
        val username = authRepository.getUsername()
        val password = authRepository.getPassword()

        if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) {
            return
        }

        val movieId = item.movieId
        val extension = item.containerExtension

        // Episódios (entradas de série da lista guardada) tocam por /series/, com os dados da série
        val entry = ContinueWatchingService(this).getItemsLocal().firstOrNull { it.movieId == movieId }?.takeIf { it.isSeries }
        // The path segment is "series" for an episode entry and "movie" otherwise, giving
        // server/kind/username/password/id.extension.
        val playUrl = "$server/${if (entry != null) "series" else "movie"}/$username/$password/$movieId.$extension"
        val intent = Intent(this, MoviePlayerActivity::class.java)
        // Episode entries also pass series id and season and episode numbers, with 0 when a number
        // is missing.
        if (entry != null) {
            intent.putExtra("is_series", true)
            intent.putExtra("series_id", entry.seriesId)
            intent.putExtra("season_number", entry.seasonNum ?: 0)
            intent.putExtra("episode_number", entry.episodeNum ?: 0)
        }
        intent.putExtra("movie_id", item.movieId)
        intent.putExtra("movie_title", item.title)
        intent.putExtra("stream_url", playUrl)
        intent.putExtra("image_url", item.imageUrl)
        // The player is expected to start from this offset instead of the beginning.
        intent.putExtra("start_position_ms", item.positionMs)
        startActivity(intent)
    }

    /**
     * Scroll para a seção atual
     */
    private fun scrollToSection() {
        // Runs 50 ms later on the main looper, after work already queued there, and then scrolls
        // the page to the focused section.
        Handler(Looper.getMainLooper()).postDelayed({
            val scrollY = when (currentSection) {
                Section.HERO -> 0
                // Stops 100 pixels above the container's top edge, so a container at y = 900
                // scrolls to 800.
                Section.CONTINUE -> continueContainer.top - 100
                Section.MOVIES -> moviesContainer.top - 100
                Section.SERIES -> seriesContainer.top - 100
            }

            mainScrollView.smoothScrollTo(0, scrollY)
        }, 50)
    }

    /**
     * Inicia o autoplay do Hero
     */
    private fun startAutoPlay() {
        // Removing any pending copy first keeps a single advance scheduled even when this is
        // called several times.
        autoPlayHandler.removeCallbacks(autoPlayRunnable)
        autoPlayHandler.postDelayed(autoPlayRunnable, 4000)
    }

    /**
     * Para o autoplay do Hero
     */
    private fun stopAutoPlay() {
        // Only the runnable is removed; a pending delayed restart posted by handleHorizontalNav
        // still fires.
        autoPlayHandler.removeCallbacks(autoPlayRunnable)
    }

    /**
     * Atualiza estados de foco em todos os adapters
     */
    private fun updateFocusStates() {
        val section = currentSection
        // NO_POSITION tells an adapter that no item in it is focused. Only the current section
        // receives a real index.
        val heroFocused = if (section == Section.HERO) heroIndex else RecyclerView.NO_POSITION
        val continueFocused = if (section == Section.CONTINUE) continueIndex else RecyclerView.NO_POSITION
        val moviesFocused = if (section == Section.MOVIES) moviesIndex else RecyclerView.NO_POSITION
        val seriesFocused = if (section == Section.SERIES) seriesIndex else RecyclerView.NO_POSITION

        Log.d(TAG, "🎯 updateFocusStates: section=$section, hero=$heroFocused, continue=$continueFocused, movies=$moviesFocused, series=$seriesFocused")

        // Each adapter rebinds only its previous and new focused rows, so unfocused rows lose
        // their border and the focused one gains it.
        heroAdapter.setFocusedIndex(heroFocused)
        continueAdapter.setFocusedIndex(continueFocused)
        moviesAdapter.setFocusedIndex(moviesFocused)
        seriesAdapter.setFocusedIndex(seriesFocused)
    }

    /**
     * Navegação LEFT/RIGHT
     */
    private fun handleHorizontalNav(direction: Int) {
        // direction is −1 for left and +1 for right; the index of the current section moves and is
        // clamped to its list.
        when (currentSection) {
            Section.HERO -> {
                stopAutoPlay()
                // With 5 hero items at index 4, moving right gives 5, clamped to 4; an empty list
                // gives bounds 0..0, so the index stays 0.
                heroIndex = (heroIndex + direction).coerceIn(0, maxOf(heroItems.size - 1, 0))
                heroViewPager.setCurrentItem(heroIndex, true)
                // Each press posts its own restart three seconds out; startAutoPlay then waits
                // four more seconds, so the first automatic advance comes about seven seconds
                // after the last press, and the runnable's section check stops it if focus has
                // left the hero.
                updateFocusStates()
                // Retoma o autoplay após 3 segundos
                autoPlayHandler.postDelayed({
                    startAutoPlay()
                }, 3000)
            }
            Section.CONTINUE -> {
                continueIndex = (continueIndex + direction).coerceIn(0, maxOf(continueItems.size - 1, 0))
                // Only this adapter changes, so it is told directly instead of going through
                // updateFocusStates.
                continueAdapter.setFocusedIndex(continueIndex)
                continueRecyclerView.smoothScrollToPosition(continueIndex)
            }
            Section.MOVIES -> {
                moviesIndex = (moviesIndex + direction).coerceIn(0, maxOf(kidsMovies.size - 1, 0))
                moviesAdapter.setFocusedIndex(moviesIndex)
                moviesRecyclerView.smoothScrollToPosition(moviesIndex)
            }
            Section.SERIES -> {
                seriesIndex = (seriesIndex + direction).coerceIn(0, maxOf(kidsSeries.size - 1, 0))
                seriesAdapter.setFocusedIndex(seriesIndex)
                seriesRecyclerView.smoothScrollToPosition(seriesIndex)
            }
        }
    }

    /**
     * Handle OK/ENTER press
     */
    private fun handleSelect() {
        // Opens or plays the focused item of the current section; getOrNull makes a press on an
        // empty or shorter list do nothing.
        when (currentSection) {
            Section.HERO -> {
                val item = heroItems.getOrNull(heroIndex) ?: return
                when (item) {
                    is Movie -> openMovieDetail(item)
                    is Series -> openSeriesDetail(item)
                }
            }
            Section.CONTINUE -> {
                continueItems.getOrNull(continueIndex)?.let { playContinueItem(it) }
            }
            Section.MOVIES -> {
                kidsMovies.getOrNull(moviesIndex)?.let { openMovieDetail(it) }
            }
            Section.SERIES -> {
                kidsSeries.getOrNull(seriesIndex)?.let { openSeriesDetail(it) }
            }
        }
    }

    /**
     * Sections are stacked as hero, continue (skipped when empty), movies, series; up from the
     * hero and down from series do nothing.
     */
    private fun handleVerticalNav(direction: Int) {
        val dirText = if (direction > 0) "DOWN⬇️" else "UP⬆️"
        Log.d(TAG, "$dirText handleVerticalNav: currentSection=$currentSection")

        when (currentSection) {
            Section.HERO -> {
                if (direction > 0) {
                    Log.d(TAG, "  Hero DOWN → ${if (continueItems.isEmpty()) "Movies" else "Continue"}")
                    stopAutoPlay()
                    // Leaving the hero stops auto-advance, and the section entered starts at its
                    // first item.
                    currentSection = if (continueItems.isEmpty()) Section.MOVIES else Section.CONTINUE
                    if (currentSection == Section.CONTINUE) continueIndex = 0 else moviesIndex = 0
                    updateFocusStates()
                    scrollToSection()
                }
            }
            Section.CONTINUE -> {
                if (direction > 0) {
                    Log.d(TAG, "  Continue DOWN → Movies")
                    currentSection = Section.MOVIES
                    moviesIndex = 0
                    updateFocusStates()
                    scrollToSection()
                } else {
                    Log.d(TAG, "  Continue UP → Hero")
                    currentSection = Section.HERO
                    startAutoPlay()
                    updateFocusStates()
                    scrollToSection()
                }
            }
            Section.MOVIES -> {
                if (direction > 0) {
                    Log.d(TAG, "  Movies DOWN → Series")
                    currentSection = Section.SERIES
                    seriesIndex = 0
                    updateFocusStates()
                    scrollToSection()
                } else {
                    Log.d(TAG, "  Movies UP → ${if (continueItems.isEmpty()) "Hero" else "Continue"}")
                    currentSection = if (continueItems.isEmpty()) Section.HERO else Section.CONTINUE
                    // Returning to the hero restarts auto-advance and keeps heroIndex; returning
                    // to continue starts at its first item.
                    if (currentSection == Section.HERO) startAutoPlay() else continueIndex = 0
                    updateFocusStates()
                    scrollToSection()
                }
            }
            Section.SERIES -> {
                // Only up is handled here; down is ignored because series is the last section.
                if (direction < 0) {
                    Log.d(TAG, "  Series UP → Movies")
                    currentSection = Section.MOVIES
                    moviesIndex = 0
                    updateFocusStates()
                    scrollToSection()
                }
            }
        }
    }

    /**
     * Trata eventos de tecla
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled; key-up events and other keys go to the default
        // dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // Back closes the screen at once instead of going through the default back
                    // handling.
                    finish()
                    return true
                }
                KeyEvent.KEYCODE_ENTER -> {
                    handleSelect()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    handleVerticalNav(-1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    handleVerticalNav(1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    handleHorizontalNav(-1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    handleHorizontalNav(1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    handleSelect()
                    return true
                }
            }
        }
        // Keys not listed above, and every non-down event, get the usual activity handling.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Also runs on the first start; before loadData fills the movie and series lists,
     * isKidsContent matches nothing, so a signed-in user sees an empty list until the later reload
     * from loadData.
     */
    override fun onResume() {
        super.onResume()
        // Recarregar itens de Continue Assistindo
        loadContinueWatching()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the pending runnable and a pending restart stops them from driving the pager
        // after the activity is destroyed.
        autoPlayHandler.removeCallbacksAndMessages(null)
    }

    // ==================== ADAPTERS CUSTOMIZADOS ====================

    /**
     * Hero Adapter - Usa um painel com borda de foco
     * A borda é aplicada no PAINEL (BG), não na imagem
     */
    inner class HeroAdapter(private val items: List<Any>) :
        RecyclerView.Adapter<HeroAdapter.ViewHolder>() {

        /**
         * NO_POSITION (−1) means no hero page shows the focus border.
         */
        private var focusedIndex = RecyclerView.NO_POSITION

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(R.id.heroImage)
            val titleText: TextView = view.findViewById(R.id.heroTitle)
            val typeText: TextView = view.findViewById(R.id.heroType)
            /**
             * The focus border is drawn on this card's background, while the rounded clip is set
             * on its inner container.
             */
            val card: View = view.findViewById(R.id.heroCard)
            // Container interno para manter o clip
            val innerContainer: View = (card as? ViewGroup)?.getChildAt(0) ?: card
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_hero_kids, parent, false)
            return ViewHolder(view)
        }

        /**
         * Only the old and new positions are rebound. Passing NO_POSITION clears focus without
         * marking any new item.
         */
        fun setFocusedIndex(index: Int) {
            val oldIndex = focusedIndex
            focusedIndex = index
            if (oldIndex >= 0) notifyItemChanged(oldIndex)
            if (index >= 0) notifyItemChanged(index)
        }

        /**
         * Binds title, type label and image for a Movie or a Series, then sets the rounded clip
         * and the border state from focusedIndex.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val isFocused = position == focusedIndex

            when (item) {
                is Movie -> {
                    holder.titleText.text = item.name
                    holder.typeText.text = "FILME"
                    // Carregar imagem sem borda
                    holder.imageView.load(item.icon) {
                        crossfade(true)
                        placeholder(android.R.color.darker_gray)
                    }
                }
                is Series -> {
                    holder.titleText.text = item.name
                    holder.typeText.text = "SÉRIE"
                    // Carregar imagem sem borda
                    holder.imageView.load(item.cover) {
                        crossfade(true)
                        placeholder(android.R.color.darker_gray)
                    }
                }
            }

            // Aplicar clip com radius arredondado
            holder.innerContainer.apply {
                // The clip radius scales with screen density: 20 dp becomes 40 px at density 2.
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height,
                            20f * view.resources.displayMetrics.density)
                    }
                }
                clipToOutline = true
            }

            // COM BORDA quando focado, SEM QUANDO NÃO FOCADO
            holder.card.isSelected = isFocused
            // Setting selected and activated lets any state-based styling in the item layout
            // follow focus as well.
            holder.card.isActivated = isFocused

            // Both branches set the background because view holders are reused, and a recycled
            // holder would otherwise keep the border of its last focused item.
            if (isFocused) {
                // Borda de foco mais grossa e radius maior
                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 20f * holder.card.resources.displayMetrics.density
                    // The stroke width is truncated to whole pixels: 5 dp at density 1.5 gives
                    // 7.5, stored as 7 px.
                    setStroke((5 * holder.card.resources.displayMetrics.density).toInt(), ColorManager.getFocusBorder())
                }
                holder.card.background = bg
            } else {
                // SEM BORDA
                holder.card.setBackgroundResource(R.drawable.bg_kids_card_default)
            }
        }

        /**
         * Backed by heroItems itself, so the count always follows that list's current size.
         */
        override fun getItemCount(): Int = items.size
    }

    /**
     * ContinueAdapter - item com borda de foco própria
     * Borda 4dp, radius 12dp
     */
    inner class ContinueAdapter(private val items: List<ContinueWatchingItem>) :
        RecyclerView.Adapter<ContinueAdapter.ViewHolder>() {

        /**
         * NO_POSITION (−1) means no continue-watching card is focused.
         */
        private var focusedIndex = RecyclerView.NO_POSITION

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(R.id.continueImage)
            val titleText: TextView = view.findViewById(R.id.continueTitle)
            val card: View = view.findViewById(R.id.continueCard)
            /**
             * Unlike the other adapters, the clipped container is the first child of the item's
             * root view, not of the card.
             */
            val innerContainer: View = (view as? ViewGroup)?.getChildAt(0) ?: view
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_continue_kids, parent, false)
            return ViewHolder(itemView)
        }

        /**
         * Rebinds only the previous and new positions; a negative index on either side is skipped.
         */
        fun setFocusedIndex(index: Int) {
            val oldIndex = focusedIndex
            focusedIndex = index
            if (oldIndex >= 0) notifyItemChanged(oldIndex)
            if (index >= 0) notifyItemChanged(index)
        }

        /**
         * Binds title and image, clips the inner container to 12 dp corners and draws a 4 dp
         * border only on the focused card.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val isFocused = position == focusedIndex

            holder.titleText.text = item.title
            holder.imageView.load(item.imageUrl) {
                crossfade(true)
                placeholder(android.R.color.darker_gray)
            }

            // Aplicar clip com radius arredondado
            holder.innerContainer.apply {
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height,
                            12f * view.resources.displayMetrics.density)
                    }
                }
                clipToOutline = true
            }

            holder.card.isSelected = isFocused
            holder.card.isActivated = isFocused

            // Both branches set a background so reused holders drop an old focus border.
            if (isFocused) {
                // Borda de foco
                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12f * holder.card.resources.displayMetrics.density
                    setStroke((4 * holder.card.resources.displayMetrics.density).toInt(), ColorManager.getFocusBorder())
                }
                holder.card.background = bg
            } else {
                // SEM BORDA
                holder.card.setBackgroundResource(R.drawable.bg_kids_card_default)
            }
        }

        /**
         * Follows continueItems, which loadContinueWatching clears and refills in place.
         */
        override fun getItemCount(): Int = items.size
    }

    /**
     * KidsMoviesAdapter - Filmes com borda de foco própria
     */
    inner class KidsMoviesAdapter(private val movies: List<Movie>) :
        RecyclerView.Adapter<KidsMoviesAdapter.ViewHolder>() {

        private var focusedIndex = RecyclerView.NO_POSITION

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(R.id.movieImage)
            val titleText: TextView = view.findViewById(R.id.movieTitle)
            val card: View = view.findViewById(R.id.movieCard)
            val innerContainer: View = (card as? ViewGroup)?.getChildAt(0) ?: card
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_kids_movie, parent, false)
            return ViewHolder(view)
        }

        /**
         * Rebinds only the previous and new positions, and only when they fall inside 0 until
         * itemCount.
         */
        fun setFocusedIndex(index: Int) {
            val oldIndex = focusedIndex
            focusedIndex = index
            // A stale focus index beyond the current list is left alone instead of being passed to
            // notifyItemChanged.
            if (oldIndex >= 0 && oldIndex < itemCount) notifyItemChanged(oldIndex)
            if (index >= 0 && index < itemCount) notifyItemChanged(index)
        }

        /**
         * Binds name and icon, clips to 12 dp corners and draws a 4 dp border only on the focused
         * movie.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val movie = movies[position]
            val isFocused = position == focusedIndex

            holder.titleText.text = movie.name
            holder.imageView.load(movie.icon) {
                crossfade(true)
                placeholder(android.R.color.darker_gray)
            }

            // Aplicar clip com radius arredondado
            holder.innerContainer.apply {
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height,
                            12f * view.resources.displayMetrics.density)
                    }
                }
                clipToOutline = true
            }

            holder.card.isSelected = isFocused
            holder.card.isActivated = isFocused

            // Both branches set a background so recycled holders never keep a stale border.
            if (isFocused) {
                // Borda de foco
                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12f * holder.card.resources.displayMetrics.density
                    setStroke((4 * holder.card.resources.displayMetrics.density).toInt(), ColorManager.getFocusBorder())
                }
                holder.card.background = bg
            } else {
                // SEM BORDA
                holder.card.setBackgroundResource(R.drawable.bg_kids_card_default)
            }
        }

        /**
         * Follows kidsMovies, which loadData clears and refills in place.
         */
        override fun getItemCount(): Int = movies.size
    }

    /**
     * KidsSeriesAdapter - Séries com borda de foco própria
     */
    inner class KidsSeriesAdapter(private val series: List<Series>) :
        RecyclerView.Adapter<KidsSeriesAdapter.ViewHolder>() {

        private var focusedIndex = RecyclerView.NO_POSITION

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(R.id.seriesImage)
            val titleText: TextView = view.findViewById(R.id.seriesTitle)
            val card: View = view.findViewById(R.id.seriesCard)
            val innerContainer: View = (card as? ViewGroup)?.getChildAt(0) ?: card
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_kids_series, parent, false)
            return ViewHolder(view)
        }

        /**
         * Same bounded rebinding as the movie row: only positions inside 0 until itemCount are
         * notified.
         */
        fun setFocusedIndex(index: Int) {
            val oldIndex = focusedIndex
            focusedIndex = index
            if (oldIndex >= 0 && oldIndex < itemCount) notifyItemChanged(oldIndex)
            if (index >= 0 && index < itemCount) notifyItemChanged(index)
        }

        /**
         * Binds name and cover, clips to 12 dp corners and draws a 4 dp border only on the focused
         * series.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = series[position]
            val isFocused = position == focusedIndex

            holder.titleText.text = item.name
            holder.imageView.load(item.cover) {
                crossfade(true)
                placeholder(android.R.color.darker_gray)
            }

            // Aplicar clip com radius arredondado
            holder.innerContainer.apply {
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height,
                            12f * view.resources.displayMetrics.density)
                    }
                }
                clipToOutline = true
            }

            holder.card.isSelected = isFocused
            holder.card.isActivated = isFocused

            // Both branches set a background so recycled holders never keep a stale border.
            if (isFocused) {
                // Borda de foco
                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12f * holder.card.resources.displayMetrics.density
                    setStroke((4 * holder.card.resources.displayMetrics.density).toInt(), ColorManager.getFocusBorder())
                }
                holder.card.background = bg
            } else {
                // SEM BORDA
                holder.card.setBackgroundResource(R.drawable.bg_kids_card_default)
            }
        }

        /**
         * Follows kidsSeries, which loadData clears and refills in place.
         */
        override fun getItemCount(): Int = series.size
    }
}
