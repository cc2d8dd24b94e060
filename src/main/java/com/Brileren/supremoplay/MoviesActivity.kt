/*
 * Runs a D-pad movie browser with four stacked sections: a hero carousel, a continue-watching row,
 * a row of category chips that opens with a search chip, and a paged poster grid, with one focus
 * moved between them. Catalogue data comes from player_api.php requests built from AuthRepository
 * credentials, from DataCache preloads and from shared-preference caches. Every parser drops
 * movies whose category id is in adultCategoryIds or whose category name matches the adult terms.
 * Choosing a category fills currentCategoryMovies, and appendMoreMovies copies batches of it into
 * displayedMovies, which the grid shows with a trailing "Mostrar mais" footer while items remain.
 * dispatchKeyEvent sends key presses to the nav handlers, which change the section and index
 * fields and then redraw highlights through updateFocusStates or one adapter's setFocusedIndex.
 */
package com.Brileren.supremoplay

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
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.ImageRequest
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import okhttp3.Request

class MoviesActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MoviesActivity"
        /**
         * These name the shared-preferences file and key that applyMoviesSeriesBackgroundFromCache
         * reads; the stored value is used directly as the Coil image URL for the screen
         * background.
         */
        private const val BRANDING_CACHE_PREFS = "app_branding_cache"
        private const val BRANDING_KEY_MOVIES_SERIES_BG = "movies_series_background_url"
    }

    /**
     * handleVerticalNav walks these in declared order, HERO to CONTINUE to CATEGORIES to GRID and
     * back, and skips CONTINUE whenever continueItems is empty; only the section held in
     * currentSection gets a non-negative highlight index.
     */
    enum class Section { HERO, CONTINUE, CATEGORIES, GRID }

    /**
     * Assigned in onCreate. Every fetch and every play URL reads server, username and password
     * from it again on each call, so nothing here caches credentials.
     */
    internal lateinit var authRepository: AuthRepository
    /**
     * Used in this class only by loadAdultCategoryIds; loadContinueWatching builds its own
     * CloudSyncServiceNative on each call instead of using this field.
     */
    private lateinit var cloudSyncService: CloudSyncServiceNative

    /**
     * Scrolls the whole page. Section jumps call scrollTo with a container's top minus a margin,
     * and the back callback reads its scrollY to choose between returning to the top and leaving
     * the screen.
     */
    internal lateinit var mainScrollView: NestedScrollView
    private lateinit var heroViewPager: ViewPager2
    private lateinit var continueRecyclerView: RecyclerView
    private lateinit var categoriesRecyclerView: RecyclerView
    private lateinit var moviesGridRecyclerView: RecyclerView
    internal lateinit var progressBar: ProgressBar
    private lateinit var paginationText: TextView
    private lateinit var paginationPrev: View
    private lateinit var paginationNext: View
    private lateinit var continueContainer: View
    private lateinit var categoryContainer: View
    private lateinit var gridContainer: View

    internal lateinit var heroAdapter: HeroMoviesAdapter
    private lateinit var continueAdapter: ContinueWatchingAdapter
    private lateinit var categoriesAdapter: CategoriesAdapter
    private lateinit var gridAdapter: MoviesGridAdapter

    private val tmdbService = TMDBService()

    /**
     * HeroMoviesAdapter keeps this same list object, so every change here is done in place and
     * must be followed by a notify call on heroAdapter for the pager to redraw.
     */
    internal val heroMovies = mutableListOf<Movie>()
    /**
     * Shared in the same way with ContinueWatchingAdapter; the continue row is hidden whenever
     * this list ends up empty after a load.
     */
    private val continueItems = mutableListOf<ContinueWatchingItem>()
    /**
     * Filled only by processMoviesData, in newest-first order, and cleared in onDestroy.
     */
    private val allMovies = mutableListOf<Movie>()
    /**
     * Holds display names of real categories only; CategoriesAdapter adds the search chip at
     * position 0, so chip position n shows categories[n - 1].
     */
    internal val categories = mutableListOf<String>()
    /**
     * In-memory cache keyed by category display name. onCategorySelected checks it first;
     * processMoviesData, processMoviesForSingleCategory, fetchMoviesDataStreaming and the preload
     * path fill it, and processVodCategories leaves it untouched.
     */
    internal val moviesByCategory = mutableMapOf<String, List<Movie>>()
    internal val categoryIdByName = mutableMapOf<String, String>() // nome -> id
    /**
     * processVodCategories reads this to carry a known count over to categoryCountByName; counts
     * below zero are not copied.
     */
    internal val categoryCountById = mutableMapOf<String, Int>()
    internal val categoryCountByName = mutableMapOf<String, Int>()
    /**
     * Grows during the activity from shared preferences, the backend and every category whose name
     * matches isAdultCategoryName; the code here only adds to it, and the parsers check it before
     * keeping a movie.
     */
    private val adultCategoryIds = mutableSetOf<String>()
    /**
     * Each row has its own pool held by the activity, so holders from one adapter's layouts are
     * never handed to another row.
     */
    private val continueViewPool = RecyclerView.RecycledViewPool()
    private val categoriesViewPool = RecyclerView.RecycledViewPool()
    private val gridViewPool = RecyclerView.RecycledViewPool()

    internal var currentSection = Section.HERO
    /**
     * onPageSelected also writes this, so swipes and autoplay keep it equal to the pager's current
     * page.
     */
    internal var heroIndex = 0
    internal var continueIndex = 0
    internal var categoryIndex = 0 // inclui índice 0 = pesquisa, depois categorias reais
    /**
     * A position in the grid adapter, footer included. When the sliding window drops old posters,
     * appendMoreMovies shifts it down by the same number, so it keeps pointing at the same movie.
     */
    internal var gridIndex = 0
    /**
     * Counts items of currentCategoryMovies already copied into displayedMovies, not how many are
     * on screen; the footer exists exactly while loadedCount is below currentCategoryMovies.size.
     */
    private var loadedCount = 0
    /**
     * Both batch sizes are 48, a multiple of the grid's 6 columns, so a batch from a large enough
     * category fills 8 whole rows.
     */
    private val initialLoadCount = 48
    private val loadMoreCount = 48

    /**
     * Names the category whose results may reach the grid. fetchMoviesDataStreaming compares
     * against it, so a slow response for an earlier choice only fills the cache and does not
     * replace the grid.
     */
    internal var currentCategoryName: String? = null

    /**
     * Built on first use and shared by the hero, continue and grid adapters and by the background
     * image. The disk cache is capped at 157286400 bytes (150 MiB) and memory at 15% of the
     * available share; respectCacheHeaders(false) makes Coil keep disk entries whatever cache
     * headers the image server sends.
     */
    private val imageLoader: ImageLoader by lazy {
        ImageLoader.Builder(this)
            .diskCache(
                DiskCache.Builder()
                    .directory(File(cacheDir, "coil_movies_cache"))
                    .maxSizeBytes(157286400L)
                    .build()
            )
            .memoryCache(MemoryCache.Builder(this).maxSizePercent(0.15).build())
            .respectCacheHeaders(false)
            .build()
    }

    /**
     * Posts to the main looper, so the runnable can touch the ViewPager directly.
     */
    private val autoPlayHandler = Handler(Looper.getMainLooper())
    /**
     * Advances the carousel cyclically, e.g. with 10 hero movies index 9 becomes (9 + 1) % 10 = 0.
     * It reposts itself every 4000 ms only while the hero section is focused and has items, so
     * moving focus away or an empty list ends the chain until startAutoPlay is called again.
     */
    private val autoPlayRunnable = object : Runnable {
        override fun run() {
            if (currentSection == Section.HERO && heroMovies.isNotEmpty()) {
                heroIndex = (heroIndex + 1) % heroMovies.size
                heroViewPager.setCurrentItem(heroIndex, true)
                autoPlayHandler.postDelayed(this, 4000)
            }
        }
    }

    /**
     * Binds every view and adapter. Each adapter is given the activity's own lists. This must run
     * before any code that notifies an adapter, because the adapter fields are lateinit; onCreate
     * calls it right after loading cached ids.
     */
    private fun initViews() {
        mainScrollView = findViewById(R.id.mainScrollView)
        heroViewPager = findViewById(R.id.heroViewPager)
        continueRecyclerView = findViewById(R.id.continueRecyclerView)
        categoriesRecyclerView = findViewById(R.id.categoriesRecyclerView)
        moviesGridRecyclerView = findViewById(R.id.moviesGridRecyclerView)
        progressBar = findViewById(R.id.moviesProgressBar)
        paginationText = findViewById(R.id.paginationText)
        paginationPrev = findViewById(R.id.paginationPrev)
        paginationNext = findViewById(R.id.paginationNext)
        continueContainer = findViewById(R.id.continueContainer)
        categoryContainer = findViewById(R.id.categoryContainer)
        gridContainer = findViewById(R.id.gridContainer)

        heroAdapter = HeroMoviesAdapter(heroMovies) { movie -> openMovieDetail(movie) }
        heroViewPager.adapter = heroAdapter
        heroViewPager.offscreenPageLimit = 1
        // Shrinks off-centre pages vertically: scale is 1 - |position| * 0.05, so a neighbour at
        // position 1 is drawn at 0.95 height and the selected page at full height.
        heroViewPager.setPageTransformer { page, position ->
            val scale = 1f - kotlin.math.abs(position) * 0.05f
            page.scaleY = scale
        }
        heroViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                heroIndex = position
                // After any page change, waits 3000 ms and then restarts autoplay with a fresh
                // 4000 ms delay, so the next automatic advance comes about 7 s after a change. For
                // example, the runnable moves the page at t = 0; at t = 3 s this removes the post
                // due at t = 4 s and posts one for t = 7 s. This delay uses a new Handler, so
                // stopAutoPlay does not cancel it.
                Handler(Looper.getMainLooper()).postDelayed({
                    autoPlayHandler.removeCallbacks(autoPlayRunnable)
                    autoPlayHandler.postDelayed(autoPlayRunnable, 4000)
                }, 3000)
            }
        })

        // Both horizontal rows sit inside the NestedScrollView with nested scrolling off, so
        // vertical drags scroll the page. A null itemAnimator makes the notifyItemChanged calls
        // from focus changes redraw at once, without change animations.
        continueRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        continueRecyclerView.setItemViewCacheSize(16)
        continueRecyclerView.setRecycledViewPool(continueViewPool)
        continueRecyclerView.isNestedScrollingEnabled = false
        continueAdapter = ContinueWatchingAdapter(continueItems) { item -> playContinueItem(item) }
        continueRecyclerView.adapter = continueAdapter
        continueRecyclerView.itemAnimator = null

        categoriesRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        categoriesRecyclerView.setItemViewCacheSize(12)
        categoriesRecyclerView.setRecycledViewPool(categoriesViewPool)
        categoriesRecyclerView.isNestedScrollingEnabled = false
        // The click callback receives the adapter position, which onCategorySelected reads with
        // the same search-chip offset: 0 opens search and n selects categories[n - 1].
        categoriesAdapter = CategoriesAdapter(categories) { index -> onCategorySelected(index) }
        categoriesRecyclerView.adapter = categoriesAdapter
        categoriesRecyclerView.itemAnimator = null

        // Grid com 6 colunas
        val gridLayoutManager = GridLayoutManager(this, 6)
        gridLayoutManager.initialPrefetchItemCount = 4
        gridLayoutManager.reverseLayout = false
        gridLayoutManager.stackFromEnd = false
        // Gives the footer view type all 6 spans, so "Mostrar mais" always takes a row of its own;
        // e.g. after 50 posters (8 full rows plus 2) the footer starts a ninth row. The lambda
        // reads gridAdapter at layout time, after it has been assigned below.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // O footer "Mostrar mais" (tipo 1) ocupa a linha inteira
                return if (gridAdapter.getItemViewType(position) == 1) gridLayoutManager.spanCount else 1
            }
        }
        moviesGridRecyclerView.layoutManager = gridLayoutManager
        moviesGridRecyclerView.setItemViewCacheSize(8)
        moviesGridRecyclerView.setRecycledViewPool(gridViewPool)
        moviesGridRecyclerView.isNestedScrollingEnabled = false
        // Starts empty; the adapter only switches to the shared displayedMovies list once
        // resetGridAndLoadFirstBatch or appendMovies hands it over.
        gridAdapter = MoviesGridAdapter(emptyList()) { movie -> openMovieDetail(movie) }
        moviesGridRecyclerView.adapter = gridAdapter
        moviesGridRecyclerView.itemAnimator = null

        // TextView do topo nunca é exibida; o estado de "Mostrar mais" fica no último item da grid
        (paginationText.parent as? View)?.visibility = View.GONE
    }

    /**
     * Verifica se um título contém termos que indicam conteúdo adulto.
     */
    private fun isAdultTitle(title: String?): Boolean {
        // Null or blank titles count as not adult. The listed terms match anywhere in the
        // lowercased title, so "Erotismo" hits "erot" and "Pornografia" hits "porn".
        if (title.isNullOrBlank()) return false
        val lower = title.lowercase()
        // Termos típicos adulto
        // "sex" and "hot" only as whole words, so titles such as "Hotel" or "Essex" stay.
        val terms = listOf("xxx", "porn", "porno", "sexo", "adult", "adulto", "erot")
        return terms.any { lower.contains(it) } || Regex("\\b(sex|hot)\\b").containsMatchIn(lower)
    }

    /**
     * Carrega IDs de categorias adultas do cache e do backend (persistidos para filtro de conteúdo).
     */
    private fun loadAdultCategoryIds() {
        // Reads three comma-separated id lists and drops empty pieces, e.g. "12,,40," adds 12 and
        // 40. Without cached movie ids it adds one built-in id and asks the backend. Any exception
        // in the whole method is swallowed, leaving whatever was already added.
        try {
            val prefs = getSharedPreferences("xxx_categories_cache", MODE_PRIVATE)
            val moviesIds = prefs.getString("xxx_movies_ids", null)
            val channelsIds = prefs.getString("xxx_channels_ids", null)
            val seriesIds = prefs.getString("xxx_series_ids", null)
            if (!moviesIds.isNullOrEmpty()) {
                adultCategoryIds.addAll(moviesIds.split(",").filter { it.isNotEmpty() })
            } else {
                // fallback
                adultCategoryIds.add("62")
            }
            if (!channelsIds.isNullOrEmpty()) adultCategoryIds.addAll(channelsIds.split(",").filter { it.isNotEmpty() })
            if (!seriesIds.isNullOrEmpty()) adultCategoryIds.addAll(seriesIds.split(",").filter { it.isNotEmpty() })

            // Sem IDs de filmes em cache: buscar no backend
            if (moviesIds.isNullOrEmpty()) {
                // runBlocking holds the calling thread, which is onCreate's main thread, until
                // fetchAppCategories returns or throws. Backend errors are swallowed, and nothing
                // is persisted when the response lists no ids.
                runBlocking(Dispatchers.IO) {
                    try {
                        val resp = cloudSyncService.fetchAppCategories()
                        val ids = mutableListOf<String>()
                        resp?.xxxMovies?.let { ids.addAll(it) }
                        resp?.xxxChannels?.let { ids.addAll(it) }
                        resp?.xxxSeries?.let { ids.addAll(it) }
                        if (ids.isNotEmpty()) {
                            adultCategoryIds.addAll(ids)
                            // persistir
                            persistAdultCategoryIds()
                        }
                    } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Writes the whole set, including ids that came from the channels and series keys and the
     * built-in id, into the movies key. On the next start that key is non-empty, so
     * loadAdultCategoryIds skips both the built-in id and the backend call. Parsers call this once
     * per adult match, and each call rewrites the preference asynchronously through apply().
     */
    private fun persistAdultCategoryIds() {
        try {
            val prefs = getSharedPreferences("xxx_categories_cache", MODE_PRIVATE)
            prefs.edit().putString("xxx_movies_ids", adultCategoryIds.joinToString(",")).apply()
        } catch (_: Exception) {}
    }

    /**
     * Verifica se um filme deve ser filtrado (adulto).
     */
    internal fun isAdult(movie: Movie): Boolean {
        // A movie is dropped if either its category id is known adult or its title matches;
        // onCreate uses this to filter cached hero movies.
        return adultCategoryIds.contains(movie.categoryId) || isAdultTitle(movie.name)
    }

    /**
     * Plain substring test on the lowercased name with no whole-word check, so "XXX Adultos"
     * matches, while a bare "sex" is not among these terms.
     */
    private fun isAdultCategoryName(name: String): Boolean {
        val lower = name.lowercase()
        return listOf("adult", "adulto", "xxx", "porn", "porno", "sexo", "erot").any { lower.contains(it) }
    }
    
    /**
     * Returns without touching the UI when no username is stored. If the sync call fails, the
     * previous items stay, but the adapter is still refreshed and the row's visibility recomputed.
     * Unlike loadContinueWatchingFromCache, this path applies no title filter. Positions are
     * narrowed with toInt(), and the container extension comes from containerOf.
     */
    internal fun loadContinueWatching() {
        lifecycleScope.launch {
            try {
                val username = authRepository.getUsername() ?: return@launch
                val syncService = CloudSyncServiceNative(this@MoviesActivity)
                val continueList = withContext(Dispatchers.IO) {
                    val result = syncService.getContinueMovies(username)
                    if (result.isSuccess) result.getOrNull() else null
                }

                if (continueList != null) {
                    continueItems.clear()
                    continueItems.addAll(continueList.movies.map { item ->
                        val posterUrl = item.imageUrl ?: ""
                        ContinueWatchingItem(item.id, item.title, posterUrl, item.positionMs.toInt(), item.durationMs.toInt(), containerOf(item.id))
                    })
                }
                continueAdapter.notifyDataSetChanged()
                continueContainer.visibility = if (continueItems.isEmpty()) View.GONE else View.VISIBLE
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** The movie's container in the catalogue (hydrated from disk in onCreate), else "mp4". */
    private fun containerOf(id: String) = DataCache.vodMoviesParsed?.firstOrNull { it.streamId.toString() == id }?.containerExtension ?: "mp4"

    /**
     * Runs synchronously on the caller's thread and leaves the row as it is when DataCache holds
     * no continue list; otherwise it replaces every item, dropping those whose title isAdultTitle
     * flags.
     */
    internal fun loadContinueWatchingFromCache() {
        val continueList = DataCache.continueList ?: return
        continueItems.clear()
        // Aplicar filtro adulto pelo título
        continueItems.addAll(continueList.movies
            .filter { !isAdultTitle(it.title) }
            .map { item ->
                val posterUrl = item.imageUrl ?: ""
                ContinueWatchingItem(item.id, item.title, posterUrl, item.positionMs.toInt(), item.durationMs.toInt(), containerOf(item.id))
            })
        continueAdapter.notifyDataSetChanged()
        continueContainer.visibility = if (continueItems.isEmpty()) View.GONE else View.VISIBLE
    }
    
    /**
     * Order matters: cached continue items appear first, categories are fetched on IO and parsed
     * on the main thread, then the hero is filled, and only then are autoplay and highlights
     * applied. An exception from any step, including one rethrown by fetchMoviesData, is logged
     * here and skips the remaining steps.
     */
    private fun loadData() {
        Log.d(TAG, "loadData: Iniciando carregamento de filmes...")
        lifecycleScope.launch {
            try {
                loadContinueWatchingFromCache()
                val categoriesJson = withContext(Dispatchers.IO) { fetchVodCategoriesData() }
                processVodCategories(categoriesJson)
                fetchAndLoadHeroMovies()
                if (currentSection == Section.HERO) {
                    startAutoPlay()
                }
                updateFocusStates()
            } catch (e: Exception) {
                Log.e(TAG, "loadData: erro ao carregar filmes", e)
            }
        }
    }

    /**
     * Does nothing if the hero already has movies, e.g. from the caches read in onCreate.
     * Otherwise it tries category 1000386, falls back to category 100 when the first answer is
     * "[]" or empty, and shows the last 10 parsed entries newest first: with 25 entries, indices
     * 24 down to 15.
     */
    internal suspend fun fetchAndLoadHeroMovies() {
        if (heroMovies.isNotEmpty()) return
        Log.d(TAG, "fetchAndLoadHeroMovies: Hero vazio. Buscando categoria 1000386...")
        // fetchMoviesData rethrows transport exceptions, so a network failure here leaves this
        // method and reaches the caller's catch.
        var json = withContext(Dispatchers.IO) { fetchMoviesData("1000386") }
        if (json == "[]" || json.isEmpty()) {
            Log.w(TAG, "fetchAndLoadHeroMovies: Categoria 1000386 vazia. Tentando fallback (100)...")
            json = withContext(Dispatchers.IO) { fetchMoviesData("100") }
        }
        if (json != "[]" && json.isNotEmpty()) {
            val parsed = parseMoviesList(json)
            if (parsed.isNotEmpty()) {
                val topMovies = parsed.asReversed().take(10)
                heroMovies.clear()
                heroMovies.addAll(topMovies)
                heroAdapter.notifyDataSetChanged()
                if (currentSection == Section.HERO) {
                    startAutoPlay()
                }
                Log.d(TAG, "fetchAndLoadHeroMovies: Hero populado com ${heroMovies.size} filmes")
            }
        }
    }

    /**
     * Entries without name or stream_id, or whose fields have the wrong JSON type, are skipped one
     * by one; if the text is not a JSON array at all, the error is logged and an empty list is
     * returned. category_id defaults to "0" and the container to "mp4".
     */
    private fun parseMoviesList(json: String): List<Movie> {
        val list = mutableListOf<Movie>()
        try {
            val jsonArray = JsonParser().parse(json).asJsonArray
            for (movieElement in jsonArray) {
                try {
                    val movieObj = movieElement.asJsonObject
                    val name = movieObj.get("name")?.asString ?: continue
                    val streamId = movieObj.get("stream_id")?.asInt ?: continue
                    val icon = movieObj.get("stream_icon")?.asString ?: ""
                    val rating = movieObj.get("rating")?.asString
                    val plot = movieObj.get("plot")?.asString
                    val categoryId = movieObj.get("category_id")?.asString ?: "0"
                    val categoryName = movieObj.get("category_name")?.asString ?: ""
                    val containerExtension = movieObj.get("container_extension")?.asString ?: "mp4"
                    val genre = movieObj.get("genre")?.asString
                    val director = movieObj.get("director")?.asString
                    val cast = movieObj.get("cast")?.asString
                    val releaseDate = movieObj.get("release_date")?.asString ?: movieObj.get("releaseDate")?.asString
                    list.add(Movie(streamId, name, icon, rating, plot, categoryId, categoryName, containerExtension, genre, director, cast, releaseDate))
                } catch (_: Exception) {
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseMoviesList: Erro no parse", e)
        }
        return list
    }
    
    /**
     * Shows a long Toast and logs the same text, so it must be called on the main thread.
     */
    internal fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        Log.e(TAG, "showError: $message")
    }
    
    /**
     * Rebuilds the chip list from the server's category array in server order, but leaves
     * moviesByCategory and categoryCountById in place. A name seen twice is added to categories
     * twice while categoryIdByName keeps the later id. For example
     * {"category_id":"5","category_name":" Ação "} yields the chip "Ação" mapped to id "5".
     */
    internal fun processVodCategories(categoriesJson: String) {
        Log.d(TAG, "processVodCategories: Iniciando parse de categorias...")
        
        categories.clear()
        categoryIdByName.clear()
        categoryCountByName.clear()
        
        // Parse das categorias direto do JSON
        try {
            val categoriesArray = JsonParser().parse(categoriesJson).asJsonArray
            Log.d(TAG, "processVodCategories: JSON categorias tem ${categoriesArray.size()} itens")
            
            var debugCount = 0
            for (catElement in categoriesArray) {
                try {
                    val catObj = catElement.asJsonObject
                    // Logs only the first five raw objects, to keep large answers out of the log.
                    if (debugCount < 5) {
                        Log.d(TAG, "processVodCategories: RAW categoria[$debugCount] = $catObj")
                        debugCount++
                    }
                    
                    val categoryId = catObj.get("category_id")?.asString ?: continue
                    val categoryName = (catObj.get("category_name")?.asString
                        ?: catObj.get("name")?.asString
                        ?: "")
                        .trim()
                    
                    if (categoryName.isEmpty()) continue
                    
                    val lower = categoryName.lowercase()
                    
                    // Filtrar categorias adultas e genéricas ("all", "todas", "todos")
                    if (isAdultCategoryName(categoryName)) {
                        // An adult-looking name marks its id for all later parsers and persists
                        // the set before skipping the category.
                        adultCategoryIds.add(categoryId)
                        persistAdultCategoryIds()
                        continue
                    }
                    if (adultCategoryIds.contains(categoryId)) continue
                    if (lower == "all" || lower == "todas" || lower == "todos") continue
                    
                    categories.add(categoryName)
                    categoryIdByName[categoryName] = categoryId

                    // Preservar contagem de filmes já conhecida para a categoria
                    categoryCountById[categoryId]?.takeIf { it >= 0 }?.let { categoryCountByName[categoryName] = it }
                } catch (e: Exception) {
                    Log.w(TAG, "processVodCategories: Erro ao processar categoria", e)
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "processVodCategories: Erro ao parsear categorias", e)
        }
        
        Log.d(TAG, "processVodCategories: Categorias válidas: ${categories.joinToString(", ")}")
        
        // Atualizar UI
        categoriesAdapter.notifyDataSetChanged()
    }

    /**
     * Blocking call that must run off the main thread, as loadData does through Dispatchers.IO.
     * Missing credentials, HTTP errors and exceptions all return "[]", so callers cannot tell an
     * empty catalogue from a failed request. A new OkHttpClient is built on every call; the logged
     * URL masks the password.
     */
    fun fetchVodCategoriesData(): String {
        val server = authRepository.getServer()
        val username = authRepository.getUsername()
        val password = authRepository.getPassword()
        
        Log.d(TAG, "fetchVodCategoriesData: Server=$server, User=$username")
        
        if (server == null || username == null || password == null) {
            Log.e(TAG, "fetchVodCategoriesData: Credenciais ausentes!")
            return "[]"
        }
        
        val apiUrl = "$server/player_api.php?username=$username&password=$password&action=get_vod_categories"
        val logUrl = "$server/player_api.php?username=$username&password=***&action=get_vod_categories"
        Log.d(TAG, "fetchVodCategoriesData: URL da API: $logUrl")
        
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
            
            val request = Request.Builder()
                .url(apiUrl)
                .get()
                .build()
            
            val response = client.newCall(request).execute()
            
            if (!response.isSuccessful) {
                Log.e(TAG, "fetchVodCategoriesData: HTTP Error ${response.code}")
                return "[]"
            }
            
            // A missing body is also turned into "[]", the same value used for failures.
            val result = response.body?.string() ?: "[]"
            Log.d(TAG, "fetchVodCategoriesData: Sucesso! Tamanho da resposta: ${result.length}")
            result
        } catch (e: Exception) {
            Log.e(TAG, "fetchVodCategoriesData: Erro na requisição HTTP", e)
            "[]"
        }
    }

    /**
     * Same request shape as fetchVodCategoriesData with action get_vod_streams and a category
     * filter. Missing credentials, HTTP errors and a null body return "[]", but exceptions during
     * the call are logged and rethrown to the caller.
     */
    fun fetchMoviesData(categoryId: String): String {
        val server = authRepository.getServer()
        val username = authRepository.getUsername()
        val password = authRepository.getPassword()
        
        Log.d(TAG, "fetchMoviesData: Server=$server, User=$username")
        
        if (server == null || username == null || password == null) {
            Log.e(TAG, "fetchMoviesData: Credenciais ausentes! server=$server, user=$username, pass=${if(password == null) "null" else "***"}")
            return "[]"
        }
        
        val apiUrl = "$server/player_api.php?username=$username&password=$password&action=get_vod_streams&category_id=$categoryId"
        val logUrl = "$server/player_api.php?username=$username&password=***&action=get_vod_streams&category_id=$categoryId"
        Log.d(TAG, "fetchMoviesData: URL da API: $logUrl")
        
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
            
            val request = Request.Builder()
                .url(apiUrl)
                .get()
                .build()
            
            val response = client.newCall(request).execute()
            
            if (!response.isSuccessful) {
                Log.e(TAG, "fetchMoviesData: HTTP Error ${response.code}")
                return "[]"
            }
            
            val result = response.body?.string() ?: return "[]"
            Log.d(TAG, "fetchMoviesData: Sucesso! Tamanho da resposta: ${result.length}")
            result
        } catch (e: Exception) {
            Log.e(TAG, "fetchMoviesData: Erro na requisição HTTP", e)
            throw e
        }
    }

    /**
     * Streams one category's array with JsonReader instead of building a Gson tree, parsing every
     * entry before touching the UI. Missing credentials, HTTP errors and a null body end it
     * silently, and request or parse errors are logged and swallowed. The read timeout is 60 s,
     * against 30 s in the other fetches.
     */
    private suspend fun fetchMoviesDataStreaming(categoryId: String, categoryName: String) {
        withContext(Dispatchers.IO) {
            val server = authRepository.getServer()
            val username = authRepository.getUsername()
            val password = authRepository.getPassword()
            if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) {
                Log.e(TAG, "fetchMoviesDataStreaming: Credenciais ausentes")
                return@withContext
            }

            val apiUrl = "$server/player_api.php?username=$username&password=$password&action=get_vod_streams&category_id=$categoryId"
            val logUrl = "$server/player_api.php?username=$username&password=***&action=get_vod_streams&category_id=$categoryId"
            Log.d(TAG, "fetchMoviesDataStreaming: $logUrl")

            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder().url(apiUrl).get().build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.e(TAG, "fetchMoviesDataStreaming: HTTP ${response.code}")
                        return@withContext
                    }
                    val body = response.body ?: return@withContext
                    // Lenient mode lets the reader accept loosely formed JSON; use closes the
                    // reader and the response stream even when parsing throws.
                    JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8)).use { reader ->
                        reader.isLenient = true
                        reader.beginArray()
                        val batch = mutableListOf<Movie>()
                        var count = 0
                        while (reader.hasNext()) {
                            // Entries rejected by parseMovieStreaming are skipped, so count holds
                            // only the movies kept.
                            val movie = parseMovieStreaming(reader, categoryName) ?: continue
                            batch.add(movie)
                            count++
                        }
                        reader.endArray()
                        // Armazenar em cache simples (memória) para categoria atual
                        withContext(Dispatchers.Main) {
                            // Runs on the main thread while the response is still open. The batch
                            // is cached even when empty, and onCategorySelected treats an empty
                            // cached list as missing, so an empty category is fetched again on its
                            // next selection.
                            moviesByCategory[categoryName] = batch.toList()
                            // Only refresh the grid if the user has not moved to another category
                            // while this request ran.
                            if (currentCategoryName == categoryName) {
                                currentCategoryMovies = batch.toMutableList()
                                resetGridAndLoadFirstBatch()
                            }
                        }
                        Log.d(TAG, "fetchMoviesDataStreaming: parsed=$count")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "fetchMoviesDataStreaming: erro", e)
            }
        }
    }

    /**
     * Reads exactly one JSON object. JSON nulls and unknown keys are skipped, leaving the
     * defaults, and only "release_date" is read, not the camelCase form the Gson parsers also
     * accept. Returns null for an empty name, a stream_id of 0, or an adult id or name. On any
     * exception it calls skipRestOfObject and returns null, which the caller skips.
     */
    private fun parseMovieStreaming(reader: JsonReader, defaultCategoryName: String?): Movie? {
        var streamId = 0
        var name = ""
        var icon = ""
        var rating: String? = null
        var plot: String? = null
        var categoryId = "0"
        var categoryName: String? = null
        var containerExtension = "mp4"
        var genre: String? = null
        var director: String? = null
        var cast: String? = null
        var releaseDate: String? = null

        return try {
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                if (reader.peek() == JsonToken.NULL) { reader.skipValue(); continue }
                when (key) {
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
                    "release_date" -> releaseDate = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            if (name.isEmpty() || streamId == 0) return null
            // The object's own category_name wins when not blank; otherwise the name passed by the
            // caller is used.
            val finalCat = categoryName?.takeIf { it.isNotBlank() } ?: defaultCategoryName
            if (adultCategoryIds.contains(categoryId) || isAdultCategoryName(finalCat ?: "")) return null

            Movie(streamId, name, icon, rating, plot, categoryId, finalCat, containerExtension, genre, director, cast, releaseDate)
        } catch (e: Exception) {
            skipRestOfObject(reader)
            null
        }
    }
    
    /**
     * Parses a full catalogue at once: builds an id-to-name map of allowed categories, turns the
     * streams into Movie objects, then fills allMovies, heroMovies, categories and
     * moviesByCategory. Throws if the streams text is not a JSON array. heroMovies is appended to,
     * not cleared here, and both hero and chip adapters are notified at the end.
     */
    private fun processMoviesData(streamsJson: String, categoriesJson: String) {
        Log.d(TAG, "processMoviesData: Iniciando parse do JSON...")
        
        // Primeiro, parsear as categorias para ter o mapa id->nome
        val categoryMap = mutableMapOf<String, String>()
        try {
            val catArray = JsonParser().parse(categoriesJson).asJsonArray
            Log.d(TAG, "processMoviesData: JSON categorias tem ${catArray.size()} itens")
            
            for (catElement in catArray) {
                try {
                    val catObj = catElement.asJsonObject
                    val catId = catObj.get("category_id")?.asString ?: continue
                    val catName = catObj.get("category_name")?.asString 
                        ?: catObj.get("name")?.asString 
                        ?: ""
                    val trimmed = catName.trim()
                    if (trimmed.isEmpty()) continue
                    val lower = trimmed.lowercase()
                    if (isAdultCategoryName(trimmed) || adultCategoryIds.contains(catId)) continue
                    if (lower == "all" || lower == "todas" || lower == "todos") continue
                    categoryMap[catId] = trimmed
                } catch (e: Exception) {
                    Log.w(TAG, "processMoviesData: Erro ao processar categoria", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "processMoviesData: Erro ao parsear categorias", e)
        }
        
        Log.d(TAG, "processMoviesData: Mapa de categorias montado com ${categoryMap.size} entradas")
        
        // Agora parsear os filmes
        val jsonArray: JsonArray
        try {
            jsonArray = JsonParser().parse(streamsJson).asJsonArray
        } catch (e: Exception) {
            Log.e(TAG, "processMoviesData: Erro ao fazer parse do JSON de streams", e)
            throw Exception("Erro ao processar dados dos filmes: ${e.message}")
        }
        
        Log.d(TAG, "processMoviesData: JSON array tem ${jsonArray.size()} itens")
        
        // Limpar listas sem recriar referências
        allMovies.clear()
        // These lists are cleared in place because the adapters hold the same objects.
        moviesByCategory.clear()
        categories.clear()
        
        val movies = mutableListOf<Movie>()
        var processedCount = 0
        
        // Parse dos filmes
        for (movieElement in jsonArray) {
            try {
                val movieObj = movieElement.asJsonObject
                
                val name = movieObj.get("name")?.asString ?: continue
                val streamId = movieObj.get("stream_id")?.asInt ?: continue
                val icon = movieObj.get("stream_icon")?.asString ?: ""
                val rating = movieObj.get("rating")?.asString
                val plot = movieObj.get("plot")?.asString
                val categoryId = movieObj.get("category_id")?.asString ?: "0"

                // Nome da categoria: do mapa; se vazio, o do servidor; se ainda nada, categoria genérica
                val providedName = movieObj.get("category_name")?.asString
                // Name resolution order: allowed-category map, then the server's non-blank name,
                // then "Sem Categoria". For example id "7", absent from the map, with an empty
                // category_name becomes "Sem Categoria".
                val categoryName = (categoryMap[categoryId]?.takeIf { it.isNotBlank() })
                    ?: providedName?.takeIf { it.isNotBlank() }
                    ?: "Sem Categoria"
                
                val containerExtension = movieObj.get("container_extension")?.asString ?: "mp4"

                // Filtrar adultos APÓS obter o nome da categoria
                if (adultCategoryIds.contains(categoryId) || isAdultCategoryName(categoryName)) {
                    // The adult check runs after the name is resolved, so a movie can be rejected
                    // through its server-provided name too; its id is then recorded and persisted.
                    adultCategoryIds.add(categoryId)
                    persistAdultCategoryIds()
                    continue
                }
                
                processedCount++
                if (processedCount <= 5) {
                    Log.d(TAG, "Movie $processedCount: name=$name, id=$streamId, catId=$categoryId, catName=$categoryName, icon=$icon")
                }
                
                val genre = movieObj.get("genre")?.asString
                val director = movieObj.get("director")?.asString
                val castVal = movieObj.get("cast")?.asString
                val releaseDate = movieObj.get("release_date")?.asString ?: movieObj.get("releaseDate")?.asString
                
                movies.add(Movie(streamId, name, icon, rating, plot, categoryId, categoryName, containerExtension, genre, director, castVal, releaseDate))
            } catch (e: Exception) {
                Log.w(TAG, "processMoviesData: Erro ao processar filme individual", e)
            }
        }
        
        Log.d(TAG, "processMoviesData: Processados $processedCount filmes")
        
        // Lista em ordem inversa (últimos adicionados primeiro)
        val preservedMovies = movies.asReversed()
        allMovies.addAll(preservedMovies)
        Log.d(TAG, "processMoviesData: Lista preservada com ${preservedMovies.size} filmes")
        
        // FILME HERO - Categoria ID 1000386
        val heroCategoryMovies = preservedMovies
            .filter { it.categoryId == "1000386" }
        
        Log.d(TAG, "processMoviesData: Encontrados ${heroCategoryMovies.size} filmes na categoria 1000386")
        
        // Pegar os 10 primeiros filmes da categoria ID 1000386
        if (heroCategoryMovies.size >= 10) {
            // Ten or more hero-category movies: the first ten newest are used; 1 to 9: all of
            // them; none: the first ten of the whole newest-first catalogue.
            heroMovies.addAll(heroCategoryMovies.take(10))
        } else if (heroCategoryMovies.isNotEmpty()) {
            // Se tem menos de 10, mas pelo menos 1, usa todos esses
            heroMovies.addAll(heroCategoryMovies)
        } else {
            // Fallback: usar primeiros 10 gerais se a categoria não existir/vazia
            Log.w(TAG, "processMoviesData: Categoria 1000386 vazia! Usando primeiros 10 filmes gerais")
            heroMovies.addAll(preservedMovies.take(10))
        }
        
        Log.d(TAG, "processMoviesData: Hero final com ${heroMovies.size} filmes")
 
        // Agrupar por categoria preservando ordem de ocorrência
        val moviesByCategoryTemp = linkedMapOf<String, MutableList<Movie>>()
        // Groups keep first-seen order, and since the loop runs newest first, a category's chip
        // position follows its newest movie: [m1 in X, m2 in Y, m3 in X] gives chips X, Y with X
        // holding [m1, m3].
        val categoryOrder = mutableListOf<String>()

        // iterar na mesma ordem (últimos adicionados primeiro)
        for (movie in preservedMovies) {
            val catId = movie.categoryId ?: "0"
            // The name is resolved again here without the server-name fallback used above, so a
            // movie's group can differ from its stored categoryName when the map has an entry.
            val resolvedName = categoryMap[catId] ?: movie.categoryName
            val catName = if (resolvedName.isNullOrBlank()) "Sem Categoria" else resolvedName
            if (adultCategoryIds.contains(catId) || isAdultCategoryName(catName)) {
                adultCategoryIds.add(catId)
                persistAdultCategoryIds()
                continue
            }
            if (!moviesByCategoryTemp.containsKey(catName)) {
                moviesByCategoryTemp[catName] = mutableListOf()
                categoryOrder.add(catName)
            }
            moviesByCategoryTemp[catName]!!.add(movie)
        }
        
        Log.d(TAG, "processMoviesData: Total de ${moviesByCategoryTemp.size} categorias agrupadas na ORDEM ORIGINAL")
        
        // Listas finais mantendo ordem original
        categories.clear()
        val orderedCats = categoryOrder.filter { name -> (moviesByCategoryTemp[name]?.isNotEmpty() == true) }
        categories.addAll(orderedCats)

        // Manter mapa final preservando ordem de inserção
        moviesByCategory.clear()
        moviesByCategory.putAll(moviesByCategoryTemp.filterValues { it.isNotEmpty() })
        
        Log.d(TAG, "processMoviesData: Hero movies: ${heroMovies.size}")
        Log.d(TAG, "processMoviesData: Categorias: ${categories.joinToString(", ")}")
        
        // Atualizar UI
        heroAdapter.notifyDataSetChanged()
        categoriesAdapter.notifyDataSetChanged()
    }

    /**
     * Parses one category's streams. A parse error shows a toast and returns with caches
     * unchanged. Adult entries are skipped here without being added to adultCategoryIds. The
     * result is stored newest first under the given name and becomes currentCategoryMovies, but
     * the grid is not refreshed here.
     */
    private fun processMoviesForSingleCategory(categoryName: String, streamsJson: String) {
        Log.d(TAG, "processMoviesForSingleCategory: parseando filmes da categoria $categoryName...")

        val jsonArray: JsonArray = try {
            JsonParser().parse(streamsJson).asJsonArray
        } catch (e: Exception) {
            Log.e(TAG, "processMoviesForSingleCategory: Erro ao fazer parse do JSON de streams", e)
            showError("Erro ao processar filmes da categoria.")
            return
        }

        val movies = mutableListOf<Movie>()
        var processedCount = 0

        for (movieElement in jsonArray) {
            try {
                val movieObj = movieElement.asJsonObject

                val name = movieObj.get("name")?.asString ?: continue
                val streamId = movieObj.get("stream_id")?.asInt ?: continue
                val icon = movieObj.get("stream_icon")?.asString ?: ""
                val rating = movieObj.get("rating")?.asString
                val plot = movieObj.get("plot")?.asString
                val categoryId = movieObj.get("category_id")?.asString ?: "0"

                // Validar categoria adulta
                val providedName = movieObj.get("category_name")?.asString
                // A non-blank server category name wins over the name passed in, for both the
                // adult check and the stored Movie.
                val resolvedName = providedName?.takeIf { it.isNotBlank() } ?: categoryName

                val containerExtension = movieObj.get("container_extension")?.asString ?: "mp4"

                if (adultCategoryIds.contains(categoryId) || isAdultCategoryName(resolvedName)) {
                    continue
                }

                processedCount++
                if (processedCount <= 5) {
                    Log.d(TAG, "Movie $processedCount [$categoryName]: name=$name, id=$streamId, catId=$categoryId, catName=$resolvedName, icon=$icon")
                }

                val genre = movieObj.get("genre")?.asString
                val director = movieObj.get("director")?.asString
                val cast = movieObj.get("cast")?.asString
                val releaseDate = movieObj.get("release_date")?.asString ?: movieObj.get("releaseDate")?.asString

                movies.add(Movie(streamId, name, icon, rating, plot, categoryId, resolvedName, containerExtension, genre, director, cast, releaseDate))
            } catch (e: Exception) {
                Log.w(TAG, "processMoviesForSingleCategory: Erro ao processar filme individual", e)
            }
        }

        Log.d(TAG, "processMoviesForSingleCategory: Processados $processedCount filmes para categoria $categoryName")

        val list = movies.asReversed()
        moviesByCategory[categoryName] = list
        currentCategoryMovies = list.toMutableList()
    }
    
    /**
     * index follows chip positions, so 0 opens search and n selects categories[n - 1], e.g. 3
     * gives categories[2]. An unknown name or missing id shows a toast before any state changes.
     * Otherwise the chip is highlighted, the name optionally saved, and the grid filled from the
     * first source that has movies: the per-category cache, the DataCache preload, then a streamed
     * request.
     */
    internal fun onCategorySelected(index: Int, savePreference: Boolean = true, scrollToGrid: Boolean = true) {
        if (index == 0) {
            // Abrir pesquisa
            val intent = Intent(this, com.Brileren.supremoplay.SearchActivity::class.java)
            startActivity(intent)
            categoriesAdapter.setFocusedIndex(index)
            categoryIndex = 0
            return
        }

        val realIndex = index - 1
        val categoryName = categories.getOrNull(realIndex) ?: return
        // An empty id is treated like a missing one.
        val categoryId = categoryIdByName[categoryName]?.takeIf { it.isNotEmpty() } ?: run {
            Log.w(TAG, "onCategorySelected: categoryId não encontrado para $categoryName")
            showError("Erro ao carregar categoria de filmes.")
            return
        }
        // Set before any load starts, so a later streamed answer can check whether it still
        // belongs to the chosen category.
        currentCategoryName = categoryName
        gridIndex = 0

        // Destacar imediatamente a categoria na UI
        categoriesAdapter.setFocusedIndex(index)
        if (scrollToGrid) {
            scrollGridToTop()
        }

        // Save last selected category
        if (savePreference) {
            // The name, not the id, is saved; restoring it needs the same display name to exist in
            // categories again.
            getSharedPreferences("supremo_prefs", MODE_PRIVATE).edit().putString("last_movie_category", categoryName).apply()
        }

        // Usar cache local se existir; caso contrário carregar uma vez
        val cached = moviesByCategory[categoryName]
        // An empty cached list falls through to the preload and network paths.
        if (!cached.isNullOrEmpty()) {
            Log.d(TAG, "onCategorySelected: usando cache em memória para categoria $categoryName (${cached.size} filmes)")
            currentCategoryMovies = cached.toMutableList()
            resetGridAndLoadFirstBatch()
            return
        }

        // Se o preload já populou o DataCache de memória, reutilizar para evitar rede
        val preloadMovies = DataCache.vodMoviesParsed
        if (preloadMovies != null) {
            // Matches by category id and reverses into a new list for newest-first order; the
            // result is also cached under the category name.
            val filtered = preloadMovies.filter { it.categoryId == categoryId }.reversed()
            if (filtered.isNotEmpty()) {
                Log.d(TAG, "onCategorySelected: usando cache do preload para categoria $categoryName (${filtered.size} filmes)")
                moviesByCategory[categoryName] = filtered
                currentCategoryMovies = filtered.toMutableList()
                resetGridAndLoadFirstBatch()
                return
            }
        }

        // Nada em cache: carregar da rede uma única vez usando streaming
        lifecycleScope.launch {
            // The grid is emptied and loadedCount reset before the request, so the old category's
            // posters and footer disappear at once.
            try {
                progressBar.visibility = View.VISIBLE
                Log.d(TAG, "onCategorySelected: carregando filmes da categoria $categoryName (id=$categoryId) [streaming]")
                currentCategoryMovies = mutableListOf()
                displayedMovies.clear()
                gridAdapter.updateMovies(emptyList())
                loadedCount = 0

                // This suspends until the streamed array is parsed and the grid refreshed, so the
                // finally block hides the progress bar only after the grid is filled or the
                // request failed.
                fetchMoviesDataStreaming(categoryId, categoryName)
            } catch (e: Exception) {
                Log.e(TAG, "onCategorySelected: erro ao carregar filmes da categoria", e)
                showError("Erro ao carregar filmes da categoria: ${e.message}")
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Full movie list of the selected category; the grid only shows a window of it, and the footer
     * logic compares loadedCount against its size.
     */
    internal var currentCategoryMovies: List<Movie> = emptyList()
    /**
     * After resetGridAndLoadFirstBatch or appendMovies, the grid adapter holds this very list, so
     * any change to it must be paired with a notify call on gridAdapter.
     */
    internal val displayedMovies = mutableListOf<Movie>()
    private val prefetchThresholdItems = 12
    /**
     * Cap on displayedMovies: two batches of 48; when a new batch pushes past it, the oldest
     * posters are dropped.
     */
    private val maxWindowItems = 96

    /**
     * Clears the grid, hands the adapter the shared displayedMovies list, then appends the first
     * 48. updateMovies must come first, because appendMovies' range insert assumes the adapter
     * already saw the empty list. The highlight is restored only when the grid section is focused.
     */
    private fun resetGridAndLoadFirstBatch() {
        displayedMovies.clear()
        gridAdapter.updateMovies(displayedMovies)
        loadedCount = 0
        appendMoreMovies(initialLoadCount, focusFirstNew = false)
        gridAdapter.setFocusedIndex(if (currentSection == Section.GRID) gridIndex else RecyclerView.NO_POSITION)
        scrollGridToTop()
    }

    /**
     * Copies up to requestedCount more items from currentCategoryMovies. For example with 70 items
     * and loadedCount 48, a request for 48 gives endIndex min(96, 70) = 70 and adds 22; a further
     * call finds endIndex equal to loadedCount and returns. An empty source resets the adapter to
     * a fresh empty list.
     */
    private fun appendMoreMovies(requestedCount: Int, focusFirstNew: Boolean = false) {
        if (currentCategoryMovies.isEmpty()) {
            gridAdapter.updateMovies(emptyList())
            return
        }
        val endIndex = minOf(loadedCount + requestedCount, currentCategoryMovies.size)
        if (endIndex <= loadedCount) return

        val newMovies = currentCategoryMovies.subList(loadedCount, endIndex)
        displayedMovies.addAll(newMovies)
        loadedCount = endIndex

        // Janela deslizante para evitar lag com listas grandes
        if (displayedMovies.size > maxWindowItems) {
            // Window example: 96 shown plus 48 new is 144, so toDrop is 48 and a gridIndex of 100
            // becomes 52; gridIndex stops at 0.
            val toDrop = displayedMovies.size - maxWindowItems
            if (toDrop > 0) {
                displayedMovies.subList(0, toDrop).clear()
                gridIndex = (gridIndex - toDrop).let { if (it < 0) 0 else it }
            }
            // Positions shifted, so the whole grid is rebound and scrolled to the corrected focus
            // instead of inserting a range.
            gridAdapter.updateMovies(displayedMovies)
            gridAdapter.setFocusedIndex(gridIndex)
            moviesGridRecyclerView.scrollToPosition(gridIndex)
        } else {
            // The range starts at the size before this batch, e.g. growing from 48 to 96 inserts
            // 48 items at position 48; the footer stays last because getItemCount adds it after
            // the movies.
            val insertStart = displayedMovies.size - newMovies.size
            gridAdapter.appendMovies(newMovies, insertStart)
        }
        // Used by the footer click: focus moves to the first newly added poster, e.g. 96 - 48 =
        // 48, whether or not the window trimmed the list.
        if (focusFirstNew && currentSection == Section.GRID) {
            gridIndex = displayedMovies.size - newMovies.size
            gridAdapter.setFocusedIndex(gridIndex)
            moviesGridRecyclerView.scrollToPosition(gridIndex)
            updateFocusStates()
        }
    }

    private fun scrollGridToTop() {
        // Posted so the scroll runs after layout has given gridContainer its final top; it stops
        // 40 px above the grid and never goes below 0. The grid itself also returns to position 0.
        mainScrollView.post {
            val targetY = (gridContainer.top - 40).coerceAtLeast(0)
            mainScrollView.scrollTo(0, targetY)
        }
        val lm = moviesGridRecyclerView.layoutManager
        if (lm is GridLayoutManager) {
            lm.scrollToPositionWithOffset(0, 0)
        }
    }
    
    /**
     * Every poster tap or select, in hero and grid, goes through here to the detail screen with
     * the Movie passed through MovieDetailActivity.newIntent.
     */
    private fun openMovieDetail(movie: Movie) {
        startActivity(MovieDetailActivity.newIntent(this, movie))
    }
    
    /**
     * Does nothing when any credential is missing or empty. The stream URL has the form
     * $server/movie/<user>/<password>/<id>.<ext>, e.g. id 42 with extension mkv ends in /42.mkv;
     * start_position_ms lets the player resume where the item left off.
     */
    private fun playContinueItem(item: ContinueWatchingItem) {
        val server = authRepository.getServer()
        val username = authRepository.getUsername()
        val password = authRepository.getPassword()
        
        if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) return
        
        val streamUrl = "$server/movie/$username/$password/${item.movieId}.${item.containerExtension}"
        
        val intent = Intent(this, MoviePlayerActivity::class.java).apply {
            putExtra("movie_id", item.movieId)
            putExtra("movie_title", item.title)
            putExtra("stream_url", streamUrl)
            putExtra("image_url", item.imageUrl)
            putExtra("start_position_ms", item.positionMs)
        }
        startActivity(intent)
    }
    
    /**
     * Builds the same URL form from the movie's streamId and containerExtension, but passes no
     * start position.
     */
    private fun startMoviePlayer(movie: Movie) {
        val server = authRepository.getServer()
        val username = authRepository.getUsername()
        val password = authRepository.getPassword()
        
        if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) return
        
        val streamUrl = "$server/movie/$username/$password/${movie.streamId}.${movie.containerExtension}"
        
        val intent = Intent(this, MoviePlayerActivity::class.java).apply {
            putExtra("movie_id", movie.streamId.toString())
            putExtra("movie_title", movie.name)
            putExtra("stream_url", streamUrl)
            putExtra("image_url", movie.icon)
        }
        startActivity(intent)
    }
    
    /**
     * Removing first keeps at most one pending runnable on autoPlayHandler, so repeated calls
     * never speed up the carousel.
     */
    internal fun startAutoPlay() {
        autoPlayHandler.removeCallbacks(autoPlayRunnable)
        autoPlayHandler.postDelayed(autoPlayRunnable, 4000)
    }
    
    /**
     * Clears only autoPlayRunnable from autoPlayHandler; a restart already posted by
     * onPageSelected's separate Handler still fires.
     */
    private fun stopAutoPlay() {
        autoPlayHandler.removeCallbacks(autoPlayRunnable)
    }
    
    /**
     * Only the focused section gets a non-negative index; every other adapter gets NO_POSITION,
     * which clears its highlight.
     */
    internal fun updateFocusStates() {
        // Atualizar estado de foco em cada adaptador e garantir que só o item atual fique "selected"
        val hIndex = if (currentSection == Section.HERO) heroIndex else RecyclerView.NO_POSITION
        val cIndex = if (currentSection == Section.CONTINUE) continueIndex else RecyclerView.NO_POSITION
        val catIndex = if (currentSection == Section.CATEGORIES) categoryIndex else RecyclerView.NO_POSITION
        val gIndex = if (currentSection == Section.GRID) gridIndex else RecyclerView.NO_POSITION

        Log.d(TAG, "🎯 updateFocusStates: section=${currentSection}, hero=${hIndex}, continue=${cIndex}, cat=${catIndex}, grid=${gIndex}")
        
        // Every adapter is told on every call, so a stale highlight in a section that lost focus
        // is cleared.
        heroAdapter.setFocusedIndex(hIndex)
        continueAdapter.setFocusedIndex(cIndex)
        categoriesAdapter.setFocusedIndex(catIndex)
        gridAdapter.setFocusedIndex(gIndex)

        // Auto-scroll no grid para manter o item focado visível na tela
        if (currentSection == Section.GRID && gIndex >= 0) {
            // The 50 ms delay lets the grid lay out after the notifyItemChanged calls above. If
            // the focused position is outside the visible range, the grid is scrolled to it first;
            // if its view holder is still not bound, the page scroll is skipped.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    val layoutManager = moviesGridRecyclerView.layoutManager as? GridLayoutManager ?: return@postDelayed
                    val first = layoutManager.findFirstVisibleItemPosition()
                    val last = layoutManager.findLastVisibleItemPosition()

                    // Garantir que o item está materializado na tela antes de medir
                    if (gIndex !in first..last) {
                        layoutManager.scrollToPositionWithOffset(gIndex, 0)
                    }

                    val viewHolder = moviesGridRecyclerView.findViewHolderForAdapterPosition(gIndex) ?: return@postDelayed
                    val childView = viewHolder.itemView ?: return@postDelayed

                    val rcTop = childView.top
                    val rcBottom = childView.bottom
                    val scrollViewHeight = mainScrollView.height
                    // A 20 dp margin kept above and below the focused poster, converted to pixels
                    // with the screen density.
                    val paddingPx = (20 * mainScrollView.resources.displayMetrics.density).toInt()

                    // The child's top inside the RecyclerView is added to gridContainer's top to
                    // get a page offset. Example at density 2 (40 px margin): container top 1200,
                    // child 600 to 900 gives 1760 to 2140; with scrollY 1000 and height 1080 the
                    // bottom edge 2080 is exceeded, so the page scrolls to 2140 - 1080 = 1060.
                    val itemTopOnScreen = gridContainer.top + rcTop - paddingPx
                    val itemBottomOnScreen = gridContainer.top + rcBottom + paddingPx

                    val currentScrollY = mainScrollView.scrollY
                    val isBelowVisible = itemBottomOnScreen > (currentScrollY + scrollViewHeight)
                    val isAboveVisible = itemTopOnScreen < currentScrollY

                    when {
                        isBelowVisible -> {
                            val newY = itemBottomOnScreen - scrollViewHeight
                            mainScrollView.scrollTo(0, newY)
                        }
                        isAboveVisible -> {
                            mainScrollView.scrollTo(0, itemTopOnScreen.coerceAtLeast(0))
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "updateFocusStates: Erro no scroll automático do grid", e)
                }
            }, 50)
        }
    }
    
    // Adapter do Hero (Carrossel) - usando layout Movies
    internal inner class HeroMoviesAdapter(
        private val movies: List<Movie>,
        private val onClick: (Movie) -> Unit
    ) : RecyclerView.Adapter<HeroMoviesAdapter.ViewHolder>() {
        
        /**
         * NO_POSITION means nothing in the carousel is highlighted, e.g. while focus is on another
         * section.
         */
        private var focusedIndex = RecyclerView.NO_POSITION
        
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(R.id.heroImage)
            val titleText: TextView = view.findViewById(R.id.heroTitle)
            val ratingText: TextView = view.findViewById(R.id.heroRating)
            val plotText: TextView = view.findViewById(R.id.heroPlot)
            val card: View = view.findViewById(R.id.heroCard)
            /**
             * Rounded clipping is applied to the card's first child when the card is a ViewGroup,
             * otherwise to the card itself.
             */
            val innerContainer: View = (card as? ViewGroup)?.getChildAt(0) ?: card
        }
        
        /**
         * Rebinds only the old and new positions; NO_POSITION means no item is focused. The other
         * adapters follow the same rule.
         */
        fun setFocusedIndex(index: Int) {
            val old = focusedIndex
            focusedIndex = index
            if (old >= 0) notifyItemChanged(old)
            if (index >= 0) notifyItemChanged(index)
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hero_movie, parent, false)
            return ViewHolder(view)
        }
        
        /**
         * Rebinds text, image, clipping, focus style and click on every bind. Rating and plot
         * views are hidden when empty. The focused card gets a 20 dp rounded border of 5 dp in
         * ColorManager's focus colour; other cards get the default drawable.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val movie = movies[position]
            val isFocused = position == focusedIndex
            
            // Textos iniciais
            holder.titleText.text = movie.name
            holder.ratingText.text = movie.rating ?: ""
            holder.ratingText.visibility = if (movie.rating.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
            holder.plotText.text = movie.plot ?: ""
            holder.plotText.visibility = if (movie.plot.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE

            // Imagem inicial com crossfade específico para hero
            val year = tmdbService.extractYear(movie.name)
            // The Coil request is enqueued from a lifecycleScope coroutine; enqueue returns at
            // once and Coil loads into the ImageView asynchronously.
            lifecycleScope.launch {
                val heroRequest = ImageRequest.Builder(holder.imageView.context)
                    .data(movie.icon)
                    .target(holder.imageView)
                    .crossfade(true)
                    .build()
                imageLoader.enqueue(heroRequest)
            }
            
            // Outline provider com cantos arredondados no container interno
            holder.innerContainer.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, 20 * view.resources.displayMetrics.density)
                }
            }
            holder.innerContainer.clipToOutline = true
            
            // Foco
            holder.card.isSelected = isFocused
            holder.card.isActivated = isFocused
            if (isFocused) {
                val drawable = GradientDrawable().apply {
                    cornerRadius = 20 * holder.card.resources.displayMetrics.density
                    setStroke((5 * holder.card.resources.displayMetrics.density).toInt(), ColorManager.getFocusBorder())
                }
                holder.card.background = drawable
            } else {
                holder.card.setBackgroundResource(R.drawable.bg_hero_card_default)
            }
            
            // Click
            holder.itemView.setOnClickListener { onClick(movie) }
        }
        
        override fun getItemCount() = movies.size
    }
    
    // Adapter do Continuar Assistindo
    private inner class ContinueWatchingAdapter(
        private val items: List<ContinueWatchingItem>,
        private val onClick: (ContinueWatchingItem) -> Unit
    ) : RecyclerView.Adapter<ContinueWatchingAdapter.ViewHolder>() {
        
        /**
         * Holds the highlighted continue position, or NO_POSITION when the row is not focused.
         */
        private var focusedIndex = RecyclerView.NO_POSITION
        
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(R.id.continueImage)
            val titleText: TextView = view.findViewById(R.id.continueTitle)
            val progressBar: ProgressBar = view.findViewById(R.id.continueProgress)
            val progressText: TextView = view.findViewById(R.id.continueProgressText)
            val card: View = view.findViewById(R.id.continueCard)
            /**
             * Unlike the hero and grid holders, the clipped container is the first child of the
             * root item view, not of the card.
             */
            val innerContainer: View = (view as? ViewGroup)?.getChildAt(0) ?: view
        }
        
        fun setFocusedIndex(index: Int) {
            val old = focusedIndex
            focusedIndex = index
            if (old >= 0) notifyItemChanged(old)
            if (index >= 0) notifyItemChanged(index)
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_continue_watching, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val isFocused = position == focusedIndex
            
            holder.titleText.text = item.title
            // Progress is rounded to whole percent, e.g. 30000 of 120000 ms gives 25; a duration
            // of 0 or less shows 0 instead of dividing by zero.
            val percentage = if (item.durationMs > 0) (item.positionMs.toFloat() / item.durationMs * 100).roundToInt() else 0
            holder.progressBar.progress = percentage
            holder.progressText.text = "$percentage% assistido"
            
            // Carregar imagem com Coil
            val imageUrl = item.imageUrl
            // A grey placeholder shows while loading and stays if the image fails.
            val continueCardReq = ImageRequest.Builder(holder.imageView.context)
                .data(imageUrl)
                .target(holder.imageView)
                .crossfade(true)
                .placeholder(android.R.color.darker_gray)
            continueCardReq.error(android.R.color.darker_gray)
            imageLoader.enqueue(continueCardReq.build())
            
            // Outline provider com cantos arredondados
            holder.innerContainer.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, 16 * view.resources.displayMetrics.density)
                }
            }
            holder.innerContainer.clipToOutline = true
            
            // Foco
            holder.card.isSelected = isFocused
            holder.card.isActivated = isFocused
            if (isFocused) {
                // Aplicar borda de foco no card
                val border = GradientDrawable().apply {
                    cornerRadius = 16 * holder.card.resources.displayMetrics.density
                    setStroke((4 * holder.card.resources.displayMetrics.density).toInt(), ColorManager.getFocusBorder())
                }
                holder.card.background = border
            } else {
                holder.card.setBackgroundResource(R.drawable.bg_continue_card_default)
            }
            
            // Cor da barra de progresso com acento dinâmico
            holder.progressBar.progressTintList = ColorStateList.valueOf(ColorManager.getPrimary())

            // Items are focusable by key but not on touch; taps go through the click listener.
            holder.itemView.isFocusable = true
            holder.itemView.isFocusableInTouchMode = false
            holder.itemView.setOnClickListener { onClick(item) }
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    onClick(item)
                    true
                } else false
            }
        }
        
        override fun getItemCount() = items.size
    }
    
    // Adapter das Categorias
    private inner class CategoriesAdapter(
        private val categories: List<String>,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        
        /**
         * Chip positions count the search chip at 0, so this index uses the same numbering as
         * categoryIndex.
         */
        private var focusedIndex = RecyclerView.NO_POSITION
        
        private inner class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val chip: View = view.findViewById(R.id.searchChip)
        }
        
        private inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val chip: View = view.findViewById(R.id.categoryChip)
            val text: TextView = view.findViewById(R.id.categoryText)
        }
        
        fun setFocusedIndex(index: Int) {
            val old = focusedIndex
            focusedIndex = index
            if (old >= 0) notifyItemChanged(old)
            if (index >= 0) notifyItemChanged(index)
        }
        
        /**
         * Only position 0 is the search chip; every later position is a category chip.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_chip, parent, false)
                SearchViewHolder(view)
            } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_chip, parent, false)
            CategoryViewHolder(view)
            }
        }
        
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val isFocused = position == focusedIndex
            
            // Both chip kinds share the focused style: 25 dp corners, ColorManager's primary fill
            // and a 3 dp focus border, with black text; unfocused chips use their default drawable
            // and white text.
            if (holder is SearchViewHolder) {
                holder.chip.isSelected = isFocused
                val searchText = holder.itemView.findViewById<TextView>(R.id.searchText)
                
                if (isFocused) {
                    val drawable = GradientDrawable().apply {
                        cornerRadius = 25 * holder.chip.resources.displayMetrics.density
                        setColor(ColorManager.getPrimary())
                        setStroke((3 * holder.chip.resources.displayMetrics.density).toInt(), ColorManager.getFocusBorder())
                    }
                    holder.chip.background = drawable
                    searchText?.setTextColor(android.graphics.Color.BLACK)
                } else {
                    holder.chip.setBackgroundResource(R.drawable.bg_search_chip_default)
                    searchText?.setTextColor(android.graphics.Color.WHITE)
                }
                
                holder.itemView.setOnClickListener { onClick(position) }
            } else if (holder is CategoryViewHolder) {
            // Position n shows categories[n - 1], matching the offset onCategorySelected applies.
            val category = categories[position - 1] // -1 pois o índice 0 é a pesquisa
            holder.text.text = category
            
            holder.chip.isSelected = isFocused
            
            if (isFocused) {
                val drawable = GradientDrawable().apply {
                    cornerRadius = 25 * holder.chip.resources.displayMetrics.density
                    setColor(ColorManager.getPrimary())
                    setStroke((3 * holder.chip.resources.displayMetrics.density).toInt(), ColorManager.getFocusBorder())
                }
                holder.chip.background = drawable
                holder.text.setTextColor(android.graphics.Color.BLACK)
            } else {
                holder.chip.setBackgroundResource(R.drawable.bg_category_chip_default)
                holder.text.setTextColor(android.graphics.Color.WHITE)
            }
            
            holder.itemView.setOnClickListener { onClick(position) }
            }
        }
        
        /**
         * One extra item for the search chip, so an empty category list still shows one chip.
         */
        override fun getItemCount() = categories.size + 1 // +1 para pesquisa
    }
    
    // Adapter do Grid de Filmes
    private inner class MoviesGridAdapter(
        private var movies: List<Movie>,
        private val onClick: (Movie) -> Unit
    ) : RecyclerView.Adapter<MoviesGridAdapter.ViewHolder>() {

        /**
         * Stable ids come from streamId, and the footer uses NO_ID. This relies on streamId being
         * unique within the displayed window.
         */
        init {
            setHasStableIds(true)
        }

        /**
         * May equal the footer position; setFocusedIndex accepts any position below itemCount.
         */
        private var focusedIndex = RecyclerView.NO_POSITION

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView = view.findViewById(R.id.movieImage)
            val titleText: TextView = view.findViewById(R.id.movieTitle)
            val card: View = view.findViewById(R.id.movieCard)
            val innerContainer: View = (card as? ViewGroup)?.getChildAt(0) ?: card
        }

        fun setFocusedIndex(index: Int) {
            val old = focusedIndex
            focusedIndex = index
            // Both positions are checked against itemCount, so an old index left beyond a shrunk
            // list is ignored instead of notified.
            if (old >= 0 && old < itemCount) notifyItemChanged(old)
            if (index >= 0 && index < itemCount) notifyItemChanged(index)
        }
        
        /**
         * The focused card gets only a 4 dp border with 14 dp corners and a transparent fill;
         * unfocused, the footer stays transparent while posters use their default drawable.
         */
        private fun applyFocusBackground(holder: ViewHolder, isFocused: Boolean, isFooter: Boolean) {
            holder.card.isSelected = isFocused
            holder.card.isActivated = isFocused
            // O background focado não tem preenchimento, apenas borda
            val cornerRadiusPx = 14 * holder.card.resources.displayMetrics.density
            if (isFocused) {
                // Focado: borda com a cor de foco, sem preenchimento
                val drawable = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    this.cornerRadius = cornerRadiusPx
                    setStroke((4 * holder.card.resources.displayMetrics.density).toInt(), ColorManager.getFocusBorder())
                    setColor(android.graphics.Color.TRANSPARENT)
                }
                holder.card.background = drawable
            } else {
                // Unfocused
                if (isFooter) {
                    holder.card.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                } else {
                    holder.card.setBackgroundResource(R.drawable.bg_movie_grid_default)
                }
            }
        }
        
        fun appendMovies(newMovies: List<Movie>, insertStart: Int) {
            // The adapter is pointed at the shared displayedMovies list; the caller has already
            // added newMovies to it, so only the insertion needs to be announced.
            movies = displayedMovies
            if (newMovies.isEmpty()) return
            notifyItemRangeInserted(insertStart, newMovies.size)
        }

        /**
         * Replaces the list reference and rebinds everything; resetGridAndLoadFirstBatch passes
         * displayedMovies itself, tying the adapter to that list.
         */
        fun updateMovies(newMovies: List<Movie>) {
            movies = newMovies
            notifyDataSetChanged()
        }

        /**
         * The footer position has no movie, so it gets NO_ID.
         */
        override fun getItemId(position: Int): Long {
            return if (position < movies.size) {
                movies[position].streamId.toLong()
            } else {
                RecyclerView.NO_ID
            }
        }

        override fun getItemViewType(position: Int): Int {
            // The footer sits right after the last displayed poster while items remain, e.g. 70
            // movies with 48 loaded gives a footer at position 48 and 49 items; after all 70 load
            // there is no footer.
            val isFooter = loadedCount < currentCategoryMovies.size && position == movies.size
            return if (isFooter) 1 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layout = if (viewType == 1) R.layout.item_movie_footer else R.layout.item_movie_grid
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val isFooter = loadedCount < currentCategoryMovies.size && position == movies.size
            val isFocused = position == focusedIndex
            
            // The footer reuses the grid holder: the title shows "Mostrar mais", the image is
            // cleared, and both the item and card are made focusable and clickable for touch and
            // D-pad.
            if (isFooter) {
                holder.titleText.text = "Mostrar mais"
                holder.imageView.setImageResource(android.R.color.transparent)

                // Tornar o item clicável e focável para funcionar em DPAD/Android TV
                holder.itemView.isFocusable = true
                holder.itemView.isFocusableInTouchMode = true
                holder.card.isFocusable = true
                holder.card.isFocusableInTouchMode = true
                holder.itemView.isClickable = true
                holder.card.isClickable = true

                // A click loads the next 48 and moves focus to the first new poster when the grid
                // section is focused.
                val loadMoreClick = View.OnClickListener { appendMoreMovies(loadMoreCount, true) }
                holder.itemView.setOnClickListener(loadMoreClick)
                holder.card.setOnClickListener(loadMoreClick)

                // Suporte a DPAD/Enter no footer
                val keyListener = View.OnKeyListener { v, keyCode, event ->
                    val isCenter = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    if (event.action == KeyEvent.ACTION_DOWN && isCenter) {
                        v?.performClick()
                        true
                    } else false
                }
                holder.itemView.setOnKeyListener(keyListener)
                holder.card.setOnKeyListener(keyListener)

                applyFocusBackground(holder, isFocused, true)
                return
            }
            // Any position below movies.size is a real poster, since the footer case has returned
            // above.
            val movie = movies[position]
            
            holder.titleText.text = movie.name
            // Crossfade is off for grid posters, unlike the hero and continue images.
            val moviePosterReq = ImageRequest.Builder(holder.imageView.context)
                .data(movie.icon)
                .target(holder.imageView)
                .crossfade(false)
                .placeholder(android.R.color.darker_gray)
            moviePosterReq.error(android.R.color.darker_gray)
            imageLoader.enqueue(moviePosterReq.build())
            
            // Outline provider para corte externo nos cantos
            holder.innerContainer.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, 14 * view.resources.displayMetrics.density)
                }
            }
            holder.innerContainer.clipToOutline = true

            applyFocusBackground(holder, isFocused, false)

            holder.itemView.setOnClickListener { onClick(movie) }
        }

        override fun getItemCount(): Int {
            // One extra slot for the footer while currentCategoryMovies still has items not yet
            // copied.
            val extra = if (loadedCount < currentCategoryMovies.size) 1 else 0
            return movies.size + extra
        }
    }
    
    /**
     * Held keys (repeatCount > 0) are swallowed, so each press moves exactly one step. D-pad,
     * centre, Enter and Back are consumed here before any view receives them. Back goes to the
     * back callback registered in onCreate.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.repeatCount > 0) return true
            
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { handleVerticalNav(-1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { handleVerticalNav(1); return true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { handleHorizontalNav(-1); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { handleHorizontalNav(1); return true }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { handleSelect(); return true }
                KeyEvent.KEYCODE_BACK -> { onBackPressedDispatcher.onBackPressed(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }
    
    /**
     * Up from the hero does nothing. Each move sets the new section and index, redraws highlights,
     * and scrolls the page so the target section's top sits 100 px below the screen top, or to 0
     * for the hero.
     */
    private fun handleVerticalNav(direction: Int) {
        val dirName = if (direction > 0) "DOWN⬇️" else "UP⬆️"
        Log.d(TAG, "$dirName handleVerticalNav: currentSection=${currentSection}")
        
        when (currentSection) {
            Section.HERO -> {
                if (direction > 0) {
                    Log.d(TAG, "  Hero DOWN → ${if (continueItems.isEmpty()) "Categories" else "Continue"}")
                    // Leaving the hero stops autoplay; returning to it later restarts autoplay.
                    stopAutoPlay()
                    if (continueItems.isNotEmpty()) {
                        currentSection = Section.CONTINUE
                        continueIndex = 0
                    } else {
                        currentSection = Section.CATEGORIES
                        // Focus lands on the first real category at index 1, skipping the search
                        // chip, unless there are no categories.
                        categoryIndex = if (categories.isNotEmpty()) 1 else 0
                    }
                    updateFocusStates()
                    if (currentSection == Section.CONTINUE) {
                        val targetY = (continueContainer.top - 100).coerceAtLeast(0)
                        mainScrollView.scrollTo(0, targetY)
                    } else {
                        val targetY = (categoryContainer.top - 100).coerceAtLeast(0)
                        mainScrollView.scrollTo(0, targetY)
                    }
                }
            }
            Section.CONTINUE -> {
                if (direction > 0) {
                    Log.d(TAG, "  Continue DOWN → Categories")
                    currentSection = Section.CATEGORIES
                    categoryIndex = if (categories.isNotEmpty()) 1 else 0
                    updateFocusStates()
                    val targetY = (categoryContainer.top - 100).coerceAtLeast(0)
                    mainScrollView.scrollTo(0, targetY)
                } else {
                    Log.d(TAG, "  Continue UP → Hero")
                    currentSection = Section.HERO
                    startAutoPlay()
                    updateFocusStates()
                    mainScrollView.scrollTo(0, 0)
                }
            }
            Section.CATEGORIES -> {
                if (direction > 0) {
                    // Down only enters the grid when a real chip is highlighted and some
                    // category's movies are loaded; the highlighted chip need not be the loaded
                    // category.
                    if (categoryIndex > 0 && currentCategoryMovies.isNotEmpty()) {
                        Log.d(TAG, "  Categories DOWN → Grid")
                        currentSection = Section.GRID
                        gridIndex = 0
                        updateFocusStates()
                        val targetY = (gridContainer.top - 100).coerceAtLeast(0)
                        mainScrollView.scrollTo(0, targetY)
                    }
                } else {
                    Log.d(TAG, "  Categories UP → ${if (continueItems.isEmpty()) "Hero" else "Continue"}")
                    currentSection = if (continueItems.isNotEmpty()) Section.CONTINUE else Section.HERO
                    if (currentSection == Section.HERO) {
                        startAutoPlay()
                    } else {
                        continueIndex = 0
                    }
                    updateFocusStates()
                    if (currentSection == Section.CONTINUE) {
                        val targetY = (continueContainer.top - 100).coerceAtLeast(0)
                        mainScrollView.scrollTo(0, targetY)
                    } else {
                        mainScrollView.scrollTo(0, 0)
                    }
                }
            }
            Section.GRID -> {
                val size = gridAdapter.itemCount
                // With nothing in the grid, any vertical move returns focus to the chips.
                if (size == 0) {
                    currentSection = Section.CATEGORIES
                    updateFocusStates()
                    val targetY = (categoryContainer.top - 100).coerceAtLeast(0)
                    mainScrollView.scrollTo(0, targetY)
                    return
                }
                
                val layoutManager = moviesGridRecyclerView.layoutManager as? GridLayoutManager
                val spanCount = layoutManager?.spanCount ?: 6
                // Row and column come from the linear index, e.g. with 6 columns index 13 is row
                // 2, column 1; moving down targets 19.
                val currentRow = gridIndex / spanCount
                val currentCol = gridIndex % spanCount
                // Down jumps to the footer whenever the same column in the next row would pass the
                // end: with 48 posters plus footer (49 items) and index 43, 43 + 6 = 49 reaches
                // the end, so focus goes to 48.
                val hasFooter = loadedCount < currentCategoryMovies.size
                val footerIndex = if (hasFooter) gridAdapter.itemCount - 1 else RecyclerView.NO_POSITION
                
                if (direction < 0) {
                    // Navegando para cima
                    if (currentRow == 0) {
                        // Na primeira linha, ir para categorias
                        Log.d(TAG, "  Grid UP (primeira linha) → Categories")
                        currentSection = Section.CATEGORIES
                        updateFocusStates()
                        val targetY = (categoryContainer.top - 100).coerceAtLeast(0)
                        mainScrollView.scrollTo(0, targetY)
                    } else {
                        // Up keeps the column, e.g. from the footer at 48 (row 8, column 0) to 42.
                        val targetPos = (currentRow + direction) * spanCount + currentCol
                        if (targetPos >= 0) {
                            Log.d(TAG, "  Grid UP: linha $currentRow → ${currentRow + direction}")
                            gridIndex = targetPos
                            updateFocusStates()
                        }
                    }
                } else {
                    // Navegando para baixo
                    if (hasFooter && footerIndex >= 0 && gridIndex + spanCount >= size) {
                        // Se próxima posição estaria depois do último, ir para footer
                        gridIndex = footerIndex
                        updateFocusStates()
                        moviesGridRecyclerView.scrollToPosition(footerIndex)
                        return
                    }
                    // Without a footer, a move past the last poster is ignored and focus stays
                    // put.
                    val targetPos = (currentRow + direction) * spanCount + currentCol
                    if (targetPos < size) {
                        Log.d(TAG, "  Grid DOWN: linha $currentRow → ${currentRow + direction}")
                        gridIndex = targetPos
                        updateFocusStates()
                    }
                }
            }
        }
    }
    
    /**
     * Left and right move within the focused section only; the grid is the one section that can
     * hand focus back to the chips.
     */
    private fun handleHorizontalNav(direction: Int) {
        when (currentSection) {
            Section.HERO -> {
                stopAutoPlay()
                // Hero index is clamped, not wrapped, e.g. right at index 9 of 10 stays 9. If the
                // page changes, onPageSelected schedules an autoplay restart 3 s later despite
                // stopAutoPlay above.
                heroIndex = (heroIndex + direction).coerceIn(0, maxOf(heroMovies.size - 1, 0))
                heroViewPager.setCurrentItem(heroIndex, true)
                updateFocusStates()
            }
            Section.CONTINUE -> {
                // Clamped to the row; only the continue adapter is updated here.
                continueIndex = (continueIndex + direction).coerceIn(0, maxOf(continueItems.size - 1, 0))
                continueAdapter.setFocusedIndex(continueIndex)
                continueRecyclerView.scrollToPosition(continueIndex)
            }
            Section.CATEGORIES -> {
                val maxIndex = categories.size // +1 para pesquisa
                // The upper bound is categories.size because the search chip takes index 0; moving
                // only highlights a chip, and select loads it.
                categoryIndex = (categoryIndex + direction).coerceIn(0, maxIndex)
                categoriesAdapter.setFocusedIndex(categoryIndex)
                categoriesRecyclerView.scrollToPosition(categoryIndex)
            }
            Section.GRID -> {
                val size = gridAdapter.itemCount
                if (size == 0) {
                    currentSection = Section.CATEGORIES
                    updateFocusStates()
                    val targetY = (categoryContainer.top - 100).coerceAtLeast(0)
                    mainScrollView.scrollTo(0, targetY)
                    return
                }
                // Same empty check and column math as vertical navigation, so left from the first
                // column returns to the chips.
                val layoutManager = moviesGridRecyclerView.layoutManager as? GridLayoutManager
                val spanCount = layoutManager?.spanCount ?: 6
                val currentCol = gridIndex % spanCount
                val hasFooter = loadedCount < currentCategoryMovies.size
                val footerIndex = if (hasFooter) gridAdapter.itemCount - 1 else RecyclerView.NO_POSITION

                // Se está na coluna 0 e tentar ir para esquerda, voltar para categorias
                if (direction < 0 && currentCol == 0) {
                    currentSection = Section.CATEGORIES
                    updateFocusStates()
                    val targetY = (categoryContainer.top - 100).coerceAtLeast(0)
                    mainScrollView.scrollTo(0, targetY)
                } else {
                    // Moves by one linear position, so right from column 5 of one row lands on
                    // column 0 of the next.
                    val targetPos = gridIndex + direction
                    // Se o próximo estaria fora do limite à direita e temos footer, ir para footer
                    if (hasFooter && footerIndex >= 0 && direction > 0 && targetPos >= size) {
                        // Right past the last item goes to the footer when there is one; otherwise
                        // an out-of-range target is ignored.
                        gridIndex = footerIndex
                    } else if (targetPos in 0 until size) {
                        gridIndex = targetPos
                    }
                    // Only the grid adapter is updated, so the delayed page scroll in
                    // updateFocusStates does not run for horizontal moves.
                    gridAdapter.setFocusedIndex(gridIndex)
                }
            }
        }
    }
    
    /**
     * Acts on the item at the focused section's current index; a missing hero or continue item
     * does nothing.
     */
    private fun handleSelect() {
        when (currentSection) {
            Section.HERO -> {
                heroMovies.getOrNull(heroIndex)?.let { openMovieDetail(it) }
            }
            Section.CONTINUE -> {
                continueItems.getOrNull(continueIndex)?.let { playContinueItem(it) }
            }
            Section.CATEGORIES -> {
                if (categoryIndex == 0) {
                    // Abrir pesquisa
                    val intent = Intent(this, com.Brileren.supremoplay.SearchActivity::class.java)
                    startActivity(intent)
                    categoriesAdapter.setFocusedIndex(0)
                } else {
                    // Focus moves into the grid at index 0 immediately, even when the category is
                    // still loading from the network.
                    onCategorySelected(categoryIndex)
                    currentSection = Section.GRID
                    gridIndex = 0
                    updateFocusStates()
                }
            }
            Section.GRID -> {
                val hasFooter = loadedCount < currentCategoryMovies.size
                val footerIndex = if (hasFooter) gridAdapter.itemCount - 1 else RecyclerView.NO_POSITION
                // Selecting the footer loads more without moving focus, and the same index then
                // falls on the first new poster: with 48 shown and the footer at 48, the next 48
                // fill 48 to 95 and focus stays on 48. When the window trims, gridIndex was
                // already shifted by appendMoreMovies.
                if (footerIndex >= 0 && gridIndex == footerIndex) {
                    appendMoreMovies(loadMoreCount, focusFirstNew = false)
                } else {
                    // Grid positions match displayedMovies except for the footer, which is handled
                    // above.
                    displayedMovies.getOrNull(gridIndex)?.let { openMovieDetail(it) }
                }
            }
        }
    }

    /**
     * Order matters: repositories come first, because loadAdultCategoryIds uses cloudSyncService,
     * and adult ids must be known before cached hero movies are filtered. initViews must run
     * before any adapter is notified. Hero candidates are then tried from DataCache and the disk
     * chunk, the back callback is registered, and loadMoviesData is launched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Usar layout específico para Movies
        setContentView(R.layout.activity_movies)
        
        authRepository = AuthRepository(this)
        cloudSyncService = CloudSyncServiceNative(this)
        // Carregar IDs de categorias adultas (para filtragem de conteúdo)
        loadAdultCategoryIds()
        // Hidratar cache VOD persistido em disco para Hero/Categorias
        if (DataCache.isVodDiskCacheValid(this)) {
            // A failed disk load is logged and ignored; the screen continues with whatever
            // DataCache already holds.
            kotlin.runCatching {
                DataCache.loadVodFromDisk(this@MoviesActivity)
                Log.d(TAG, "onCreate: VOD hidratado do disco para Hero/categorias")
            }.onFailure { Log.w(TAG, "onCreate: Falha ao hidratar VOD do disco", it) }
        }
        // Seeds DataCache.vodHeroMovies from the disk chunk when nothing else provided hero
        // movies, so the block below can use it.
        if (DataCache.vodHeroMovies.isNullOrEmpty()) {
            val chunkHero = DataCache.loadHeroFromChunk(this@MoviesActivity)
            if (chunkHero.isNotEmpty()) {
                DataCache.vodHeroMovies = chunkHero
            }
        }
        // Every step below touches views or adapters, so none of it may move above initViews.
        initViews()
        // Sempre iniciar no topo
        mainScrollView.post { mainScrollView.scrollTo(0, 0) }
        // Aplicar imagem de fundo do branding imediatamente a partir do cache
        applyMoviesSeriesBackgroundFromCache()

        // Render hero imediato com dados em cache (preload/hidratação por VOD) para evitar flicker
        DataCache.vodHeroMovies?.let { cached ->
            val filteredHero = cached.filter { !isAdult(it) }
            // Only a non-empty filtered list replaces the hero, so an all-adult cache leaves it
            // empty for the chunk and network paths.
            if (filteredHero.isNotEmpty()) {
                heroMovies.clear()
                heroMovies.addAll(filteredHero)
                heroAdapter.notifyDataSetChanged()
                Log.d(TAG, "onCreate: Hero carregado do cache/preload size=${filteredHero.size}")
            }
        }

        // Tentar carregar hero rapidamente a partir do chunk em disco (mais leve)
        if (heroMovies.isEmpty()) {
            // Read again from the chunk here, this time filtered through isAdult, because the
            // earlier chunk read only seeded DataCache.
            val chunkHero = DataCache.loadHeroFromChunk(this@MoviesActivity).filter { !isAdult(it) }
            if (chunkHero.isNotEmpty()) {
                heroMovies.clear()
                heroMovies.addAll(chunkHero)
                heroAdapter.notifyDataSetChanged()
                Log.d(TAG, "onCreate: Hero carregado do chunk size=${chunkHero.size}")
            }
        }

        // Back dinâmico: primeiro volta ao topo da página, depois sai
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The first back press anywhere below the top scrolls up and resets all section
            // indexes, putting focus back on the hero page currently shown.
            override fun handleOnBackPressed() {
                if (mainScrollView.scrollY > 0) {
                    mainScrollView.scrollTo(0, 0)
                    // Retornar foco para o Hero
                    currentSection = Section.HERO
                    heroIndex = heroViewPager.currentItem
                    continueIndex = 0
                    categoryIndex = 0
                    gridIndex = 0
                    updateFocusStates()
                    return
                }
                // Disabling the callback before dispatching again lets the next handler in the
                // chain, by default finishing the activity, receive the press; the callback stays
                // disabled afterwards.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })

        // Se DataCache já possui dados de preload, popular UI sem piscar
        DataCache.vodHeroMovies?.let { cached ->
            val filtered = cached.filter { !isAdult(it) }
            // Same filtered replacement as the earlier block, applied again from
            // DataCache.vodHeroMovies.
            if (filtered.isNotEmpty()) {
                heroMovies.clear()
                heroMovies.addAll(filtered)
                heroAdapter.notifyDataSetChanged()
            }
        }
        
        // The catalogue load runs as a coroutine on lifecycleScope, so it is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch { loadMoviesData() }
        applyDynamicColors()
    }
    
    private fun applyDynamicColors() {
        // Applies ColorManager's colours to views that have no adapter binding; continueTitleText
        // may be absent from the layout, hence the safe call.
        progressBar.indeterminateTintList = ColorStateList.valueOf(ColorManager.getPrimary())
        
        // Update title color
        findViewById<TextView>(R.id.continueTitleText)?.setTextColor(ColorManager.getFocusBorder())
    }

    /**
     * Shows the background image only when a URL is cached; otherwise the view keeps its layout
     * visibility. Any exception is swallowed so a bad value cannot stop onCreate.
     */
    private fun applyMoviesSeriesBackgroundFromCache() {
        try {
            val prefs = getSharedPreferences(BRANDING_CACHE_PREFS, MODE_PRIVATE)
            val url = prefs.getString(BRANDING_KEY_MOVIES_SERIES_BG, null)
            if (!url.isNullOrEmpty()) {
                val backgroundImageView = findViewById<ImageView>(R.id.moviesBackgroundImageView)
                backgroundImageView.visibility = View.VISIBLE
                val req = ImageRequest.Builder(backgroundImageView.context)
                    .data(url)
                    .target(backgroundImageView)
                    .crossfade(true)
                    .build()
                imageLoader.enqueue(req)
            }
        } catch (_: Exception) {}
    }

    /**
     * Runs after onCreate as well, so the continue row is fetched from the network on first start
     * and refreshed each time the user returns from the player.
     */
    override fun onResume() {
        super.onResume()
        // Recarregar Continue Watching ao retornar
        loadContinueWatching()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending autoplay step before views go away.
        stopAutoPlay()
        // Adapters are detached from their views before the shared lists are cleared, so no redraw
        // reads the emptied lists.
        heroViewPager.adapter = null
        continueRecyclerView.adapter = null
        categoriesRecyclerView.adapter = null
        moviesGridRecyclerView.adapter = null
        
        // Limpar listas sem recriar referências
        heroMovies.clear()
        // The lists are cleared in place, the same way as during loading.
        continueItems.clear()
        allMovies.clear()
        categories.clear()
        moviesByCategory.clear()
    }

}
