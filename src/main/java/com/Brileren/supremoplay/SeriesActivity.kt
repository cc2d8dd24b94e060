/*
 * Runs a D-pad driven screen for browsing series, built from four stacked sections inside one
 * scroll view: a hero carousel, a "continue watching" row, a row of category chips and a paged
 * grid. loadContent fills allSeries and allCategories, either from DataCache (after hydrating it
 * from disk if memory is empty) or through three concurrent loads on Dispatchers.IO. It then
 * builds every section. Focus lives in currentSection plus one index per section. dispatchKeyEvent
 * sends arrow and confirm keys to handleVerticalNav, handleHorizontalNav and handleSelect. Those
 * change the indexes and call updateFocusStates, which pushes focus into the adapters and scrolls.
 * The grid shows a capped window, displayedSeries, which appendMoreSeries fills from
 * currentCategorySeries, and a footer item loads the next batch.
 */
package com.Brileren.supremoplay

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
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

import coil.Coil
import coil.request.ImageRequest

import com.google.android.material.card.MaterialCardView

import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * The inner adapters read activity fields such as loadedCount, currentCategorySeries, allSeries
 * and backdropCache directly. Any change to those fields must therefore be followed by a rebind of
 * the matching adapter. The screen state is changed from lifecycleScope coroutines running on the
 * main dispatcher and from key handlers.
 */
@SuppressLint("SetTextI18n", "UseKtx")
class SeriesActivity : AppCompatActivity() {

    /**
     * Names of the SharedPreferences file and key that applyMoviesSeriesBackgroundFromCache reads
     * to get the optional background image URL.
     */
    companion object {
        private const val TAG = "SeriesActivity"
        private const val BRANDING_CACHE_PREFS = "app_branding_cache"
        private const val BRANDING_KEY_MOVIES_SERIES_BG = "movies_series_background_url"
    }

    /**
     * Assigned in initServices, which onCreate runs before loadContent. Reading any of these
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var seriesService: SeriesService
    private lateinit var cloudSyncService: CloudSyncServiceNative
    private lateinit var authRepository: AuthRepository
    lateinit var tmdbService: TMDBService

    /**
     * Bound in initViews. Every section builder adds its own view as child 0 of one of these
     * containers, and updateFocusStates finds the views through that position.
     */
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var mainScrollView: NestedScrollView
    private lateinit var heroContainer: FrameLayout
    lateinit var continueContainer: FrameLayout
    private lateinit var categoryContainer: FrameLayout
    private lateinit var gridContainer: FrameLayout

    /**
     * The full catalogue, stored in reverse of the order it was loaded in (both load paths add it
     * through asReversed). Hero picks and local category filtering both read from this list.
     */
    private val allSeries = mutableListOf<Series>()
    /**
     * Chip order follows this list. Chip position = list index + 1, because position 0 of the chip
     * row is the search chip.
     */
    private val allCategories = mutableListOf<SeriesCategory>()

    /**
     * This same list object is handed to ContinueAdapter, so it is always refilled in place with
     * clear and addAll. The adapter is not notified by that, so the section must be rebuilt or
     * notified separately.
     */
    val continueItems = mutableListOf<ContinueItem>()
    /**
     * Every series of the selected category. loadedCount marks how far into this list
     * appendMoreSeries has copied into displayedSeries.
     */
    private val currentCategorySeries = mutableListOf<Series>()

    /**
     * Only the index of currentSection is shown as focused. updateFocusStates passes -1 to the
     * adapters of every other section.
     */
    private var heroIndex = 0
    private var continueIndex = 0
    private var categoryIndex = 0
    /**
     * A position in the grid adapter (displayedSeries plus an optional footer), not a position in
     * currentCategorySeries. It is shifted down whenever the window drops items from its front.
     */
    private var gridIndex = 0

    /**
     * Null until a category chip is selected. Until then currentCategorySeries is empty and the
     * grid has no items.
     */
    private var currentCategoryId: String? = null

    private var categoriesAdapter: CategoryAdapter? = null

    private var seriesGridAdapter: SeriesGridAdapter? = null
    private var seriesGridRecyclerView: RecyclerView? = null

    /**
     * Maps a series id to a backdrop URL, with empty strings stored as null. loadBackdropCache
     * fills it from prefs, and HeroAdapter uses it before falling back to the series cover.
     */
    private val backdropCache = mutableMapOf<String, String?>()

    /**
     * Each section's RecyclerView gets its own pool. Because the pools are fields, view holders
     * survive when a section is rebuilt with a new RecyclerView.
     */
    private val continueViewPool = RecyclerView.RecycledViewPool()
    private val categoriesViewPool = RecyclerView.RecycledViewPool()
    private val gridViewPool = RecyclerView.RecycledViewPool()

    /**
     * The screen opens in the hero section, which is the only section where auto-play runs.
     */
    private var currentSection = Section.HERO

    // Lazy loading do grid: render inicial pequeno + "Mostrar mais"
    private val initialLoadCount = 72
    /**
     * Number of series each activation of the "Mostrar mais" footer appends after the first page
     * of initialLoadCount.
     */
    private val loadMoreCount = 60
    private val prefetchThresholdItems = 12
    /**
     * Upper bound on displayedSeries. Example: a first page of 72, then +60 gives 132, then +60
     * gives 192, so 12 items are dropped from the front.
     */
    private val maxWindowItems = 180

    /**
     * End index of the copied part of currentCategorySeries. It is not reduced when the window
     * trims items, so it keeps counting positions in the source list. The footer exists exactly
     * while loadedCount < currentCategorySeries.size.
     */
    private var loadedCount = 0
    /**
     * Last grid position per category id. It is saved when leaving the grid or selecting, and
     * restored on re-entry.
     */
    private val gridIndexByCategory = mutableMapOf<String, Int>()
    /**
     * Handed as the item list to SeriesGridAdapter, so grid positions below the footer map one to
     * one to this list.
     */
    private val displayedSeries = mutableListOf<Series>() // ✅ Lista que realmente está no adapter

    /**
     * Declared in on-screen order from top to bottom, which is the order handleVerticalNav moves
     * through.
     */
    enum class Section { HERO, CONTINUE, CATEGORIES, GRID }

    // Auto-play
    private val autoPlayHandler = Handler(Looper.getMainLooper())
    /**
     * The pending auto-advance, kept so that stopAutoPlay can cancel exactly that posted callback.
     */
    private var autoPlayRunnable: Runnable? = null
    private val AUTO_PLAY_DELAY = 4000L        // Tempo quando Hero está parado
    private val RESUME_AUTO_PLAY_DELAY = 3000L // 3s para recomeçar após interação

    // ========== TODOS OS MÉTODOS ==========

    private fun initViews() {
        // Needs setContentView(R.layout.activity_series) to have run first. Otherwise findViewById
        // returns null and these non-null assignments fail.
        loadingSpinner = findViewById(R.id.loadingSpinner)
        mainScrollView = findViewById(R.id.mainScrollView)
        heroContainer = findViewById(R.id.heroContainer)
        continueContainer = findViewById(R.id.continueContainer)
        categoryContainer = findViewById(R.id.categoryContainer)
        gridContainer = findViewById(R.id.gridContainer)
    }

    // ✅ BACKGROUND do branding_preferences (via cache em app_branding_cache)
    private fun applyMoviesSeriesBackgroundFromCache() {
        // Any failure here, such as a missing view or a bad URL, is swallowed, and the layout's
        // default background stays.
        try {
            val prefs = getSharedPreferences(BRANDING_CACHE_PREFS, MODE_PRIVATE)
            // No stored value (null) and an empty string both mean no branding background.
            val url = prefs.getString(BRANDING_KEY_MOVIES_SERIES_BG, null)

            if (url.isNullOrEmpty()) {
                // Sem background configurado -> mantém fundo padrão do layout/tema
                return
            }

            // The image view is made visible only when there is a URL to load into it.
            val bg = findViewById<ImageView>(R.id.seriesBackgroundImageView)
            bg.visibility = View.VISIBLE

            // Coil's shared image loader loads asynchronously and fades the image in once it is
            // decoded.
            val imageLoader = Coil.imageLoader(bg.context)
            val request = ImageRequest.Builder(bg.context)
                .data(url)
                .target(bg)
                .crossfade(true)
                .build()
            imageLoader.enqueue(request)
        } catch (_: Exception) {
            // Em qualquer falha, não quebra o fluxo da Activity
        }
    }

    private fun initServices() {
        // loadBackdropCache runs last so that backdropCache is filled before loadContent binds any
        // hero page.
        seriesService = SeriesService(this)
        cloudSyncService = CloudSyncServiceNative(this)
        authRepository = AuthRepository(this)
        tmdbService = TMDBService()
        loadBackdropCache()
    }

    private fun loadContent() {
        // Runs on the main dispatcher. The cached path renders at once and returns. The fallback
        // path shows the spinner, waits for three parallel IO loads, then renders. Both paths
        // reset the category state and build the sections in the same order. Any exception ends in
        // a toast.
        lifecycleScope.launch {
            try {
                // Alguns modos salvam apenas no disco e, em memória, o DataCache fica vazio.
                // Hidrata aqui antes de decidir se recarrega da API.
                run {
                    // Memory counts as filled only when both the parsed series and the categories
                    // JSON are non-empty. A disk load failure is logged and the validity check
                    // below decides what happens next.
                    val cache = DataCache
                    val hasMem = !cache.seriesParsed.isNullOrEmpty() && !cache.seriesCategoriesJson.isNullOrEmpty()
                    if (!hasMem && cache.isSeriesDiskCacheValid(this@SeriesActivity)) {
                        val res = runCatching { cache.loadSeriesFromDisk(this@SeriesActivity) }
                        if (res.isSuccess) Log.d(TAG, "loadContent: Séries hidratadas do disco")
                        res.exceptionOrNull()?.let { Log.w(TAG, "loadContent: Falha ao carregar séries do disco", it) }
                    }
                }

                val cache = DataCache
                // The cached path needs the cache to report itself valid and both fields to be
                // non-null.
                if (cache.isSeriesCacheValid() && cache.seriesParsed != null && cache.seriesCategoriesJson != null) {
                    allSeries.clear()
                    // asReversed gives a reversed view, and addAll copies it. The result is that
                    // allSeries holds the cached list back to front.
                    allSeries.addAll((cache.seriesParsed ?: emptyList()).asReversed())

                    allCategories.clear()
                    // Called directly on the main dispatcher here, while the fallback path runs
                    // the same loader on Dispatchers.IO.
                    allCategories.addAll(loadAllCategories())

                    val streams = cache.seriesStreamsJson?.trim() ?: ""

                    // Se o parsed estiver vazio e não houver JSON bruto, tratamos como cache inválido e recarregamos.
                    val streamsOk = streams.isNotEmpty() && streams != "[]"
                    // Example: parsed list empty and raw JSON "[]" (or blank) means the API path
                    // runs. Parsed list empty but raw JSON non-empty means the screen still
                    // renders from the cache.
                    if (allSeries.isEmpty() && !streamsOk) {
                        Log.w(TAG, "Cache de séries inconsistente (lista vazia); recarregando da API")
                    } else {
                        loadingSpinner.visibility = View.GONE
                        mainScrollView.visibility = View.VISIBLE

                        // Shows the last known continue list at once; the refresh further down
                        // updates it later.
                        loadContinueFromCache()

                        // No category is selected after load, so the grid starts with no items
                        // until a chip is confirmed.
                        categoryIndex = 0
                        currentCategoryId = null
                        currentCategorySeries.clear()
                        displayedSeries.clear()

                        // Gives at most one hero page per category. The hero container is only
                        // shown when at least one category has a matching series.
                        val heroItems = buildHeroItems()
                        if (heroItems.isNotEmpty()) {
                            buildHeroCarousel(heroItems)
                            heroContainer.visibility = View.VISIBLE
                        }

                        if (continueItems.isNotEmpty()) {
                            buildContinueSection()
                            continueContainer.visibility = View.VISIBLE
                        }

                        // ✅ Constrói CATEGORIAS + GRID uma vez (apenas mostra conforme seleção)
                        buildCategorySelector()
                        // With currentCategorySeries empty, buildSeriesGrid's first
                        // appendMoreSeries returns early and the grid adapter starts empty.
                        buildSeriesGrid()
                        gridContainer.visibility = View.VISIBLE

                        // Starts the loop right away because currentSection is still HERO at this
                        // point.
                        startAutoPlay()

                        // Atualiza o "Continuar assistindo" em background
                        lifecycleScope.launch {
                            // A separate coroutine, so the screen is already interactive while the
                            // continue data refreshes.
                            loadContinueSection()
                        }
                        // Leaves the outer coroutine so the API path below does not run.
                        return@launch
                    }
                }

                // Sem cache (ou cache inválido) → baixa da API
                loadingSpinner.visibility = View.VISIBLE
                // The spinner replaces the content until all three loads have finished and the
                // sections are built.
                mainScrollView.visibility = View.GONE

                // The three loads start at once on Dispatchers.IO and are awaited one by one. An
                // exception from any of them is rethrown at its await and ends in the catch block.
                val seriesDeferred = lifecycleScope.async(Dispatchers.IO) {
                    loadAllSeries()
                }
                val categoriesDeferred = lifecycleScope.async(Dispatchers.IO) {
                    loadAllCategories()
                }
                val continueDeferred = lifecycleScope.async(Dispatchers.IO) {
                    loadContinueDeferred()
                }

                allSeries.clear()
                // The same reversal as the cached path, so both paths give allSeries the same
                // order.
                allSeries.addAll(seriesDeferred.await().asReversed())

                allCategories.clear()
                allCategories.addAll(categoriesDeferred.await())

                // Waits for the continue load to finish so that showContinueSection runs after it.
                continueDeferred.await()

                categoryIndex = 0
                currentCategoryId = null
                currentCategorySeries.clear()
                displayedSeries.clear()

                val heroItems = buildHeroItems()
                if (heroItems.isNotEmpty()) {
                    buildHeroCarousel(heroItems)
                    heroContainer.visibility = View.VISIBLE
                }

                showContinueSection()

                buildCategorySelector()
                buildSeriesGrid()
                gridContainer.visibility = View.VISIBLE

                startAutoPlay()

                // Content is only revealed after every section has been built.
                loadingSpinner.visibility = View.GONE
                mainScrollView.visibility = View.VISIBLE
            } catch (e: Exception) {
                // Hides the spinner and shows the message as a short toast; whatever state was
                // already filled stays in place.
                e.printStackTrace()
                hideLoading()
                showError("Erro ao carregar séries: ${e.message}")
            }
        }
    }

    private fun loadContinueFromCache() {
        // Does nothing when DataCache has no continue list, leaving the current items as they are.
        val continueList = DataCache.continueList ?: return
        continueItems.clear()
        continueItems.addAll(continueList.series)
    }

    suspend fun loadContinueList() {
        try {
            // Without a stored username nothing is fetched and continueItems keeps its contents. A
            // null result or an exception also leaves the list unchanged.
            val username = authRepository.getUsername() ?: return
            val continueList = cloudSyncService.fetchContinueList(username)
            if (continueList != null) {
                continueItems.clear()
                // Refilled in place so that ContinueAdapter keeps pointing at the same list;
                // callers still have to rebuild or notify it.
                continueItems.addAll(continueList.series)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Picks, for each category in order, the first series in allSeries that belongs to it.
     * Example: categories A, B and allSeries [s1(A), s2(B), s3(A)] give [s1, s2]. A series in two
     * categories can appear twice. The list is rebuilt on every call, including each auto-play
     * tick and each hero key press.
     */
    private fun buildHeroItems(): List<Series> {
        val items = mutableListOf<Series>()
        allCategories.forEach { category ->
            val categorySeries = allSeries.find { itemBelongsToCategory(it, category.categoryId) }
            if (categorySeries != null) items.add(categorySeries)
        }
        return items
    }

    private fun buildHeroCarousel(items: List<Series>) {
        val viewPager = ViewPager2(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Keeps the neighbouring pages laid out, so the scaled previews on each side are
            // drawn.
            offscreenPageLimit = 1
            // Páginas vizinhas ficam menores e mais transparentes
            setPageTransformer { page, position ->
                val scale = (1f - abs(position)) * 0.15f + 0.85f
                // Worked values: the centre page (position 0) gets scale 1.0 and alpha 1.0. A
                // neighbour at position ±1 gets 0.85 and 0.5. Halfway through a swipe, 0.925 and
                // 0.75.
                page.scaleX = scale
                page.scaleY = scale
                page.alpha = (1f - abs(position)) * 0.5f + 0.5f
            }
            adapter = HeroAdapter(items)
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Swipes update heroIndex, so auto-play and handleSelect continue from the
                    // page that is actually showing.
                    heroIndex = position
                }
            })
        }
        // The pager must be child 0, because updateFocusStates, startAutoPlay and
        // handleHorizontalNav find it with getChildAt(0).
        heroContainer.removeAllViews()
        heroContainer.addView(viewPager)
    }

    private fun startAutoPlay() {
        // Cancels any pending advance first, so at most one auto-play callback is queued through
        // autoPlayRunnable.
        stopAutoPlay()

        // Não roda se não estiver no Hero
        if (currentSection != Section.HERO) return

        val runnable = Runnable {
            // Wraps around. Example: 3 hero items with heroIndex 2 gives (2 + 1) % 3 = 0, the
            // first page.
            val heroItems = buildHeroItems()
            if (heroItems.isNotEmpty() && currentSection == Section.HERO) {
                heroIndex = (heroIndex + 1) % heroItems.size
                (heroContainer.getChildAt(0) as? ViewPager2)?.setCurrentItem(heroIndex, true)
                refreshAdapters()
                // Posts itself again, looping every AUTO_PLAY_DELAY until the section is no longer
                // HERO, the hero list is empty, or stopAutoPlay cancels it.
                startAutoPlay()
            }
        }
        autoPlayRunnable = runnable
        autoPlayHandler.postDelayed(runnable, AUTO_PLAY_DELAY)
    }

    private fun stopAutoPlay() {
        // Removal works by reference, so only the runnable stored in autoPlayRunnable is
        // cancelled.
        autoPlayRunnable?.let { autoPlayHandler.removeCallbacks(it) }
        autoPlayRunnable = null
    }

    private fun scheduleAutoPlayResume() {
        // The delayed lambda posted below is not stored in autoPlayRunnable, so stopAutoPlay does
        // not remove it. It checks the section again when it fires and only restarts the loop if
        // focus is still on the hero.
        stopAutoPlay()

        // Só volta a rodar se estiver no Hero
        if (currentSection == Section.HERO) {
            autoPlayHandler.postDelayed({
                if (currentSection == Section.HERO) startAutoPlay()
            }, RESUME_AUTO_PLAY_DELAY)
        }
    }

    fun buildContinueSection() {
        // Public entry point. The adapter wraps continueItems itself, so later in-place changes
        // show after a rebind.
        val recyclerView = RecyclerView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            layoutManager = LinearLayoutManager(this@SeriesActivity, RecyclerView.HORIZONTAL, false)
            // 16dp converted to pixels. Example: at density 2.0 this is 32px on each side.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, 0, padding, 0)
            // Without item animations, the rebinds that setFocusedIndex triggers on every key
            // press are not animated.
            itemAnimator = null
            setItemViewCacheSize(16)
            setRecycledViewPool(continueViewPool)
            adapter = ContinueAdapter(continueItems)
        }
        continueContainer.removeAllViews()
        continueContainer.addView(recyclerView)
    }

    /**
     * Rebuilt from scratch each time. The click callback receives the adapter position (0 = search
     * chip), copies it into the focus state and confirms it through handleSelect, the same path as
     * the centre key.
     */
    private fun buildCategorySelector() {
        categoryContainer.removeAllViews()
        val recyclerView = RecyclerView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            layoutManager = LinearLayoutManager(this@SeriesActivity, RecyclerView.HORIZONTAL, false)
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, 0, padding, 0)
            itemAnimator = null
            setRecycledViewPool(categoriesViewPool)

            categoriesAdapter = CategoryAdapter(allCategories) { categorySelectedIndex: Int ->
                currentSection = Section.CATEGORIES
                categoryIndex = categorySelectedIndex
                updateFocusStates()
                handleSelect()
            }
            adapter = categoriesAdapter
        }
        categoryContainer.addView(recyclerView)
    }

    private fun buildSeriesGrid() {
        gridContainer.removeAllViews()
    
        val verticalLayout = LinearLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
        }
    
        // Six columns. The span lookup lets the footer (view type 1) take all six spans, so it
        // sits alone on its own row below the last series.
        val layoutManager = GridLayoutManager(this, 6).apply {
            initialPrefetchItemCount = 4
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Before the adapter is assigned, every position gets a single span.
                    val vt = seriesGridAdapter?.getItemViewType(position) ?: return 1
                    return if (vt == 1) spanCount else 1
                }
            }
        }
    
        val recyclerView = RecyclerView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            this.layoutManager = layoutManager
            val horizontalPadding = (15 * resources.displayMetrics.density).toInt()
            setPadding(horizontalPadding, 0, horizontalPadding, 0)
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // Each cell gets a bottom gap equal to the 15dp horizontal padding.
                    outRect.bottom = horizontalPadding
                }
            })
            itemAnimator = null
            setItemViewCacheSize(8)
            setRecycledViewPool(gridViewPool)
            // The grid does not take part in nested scrolling; mainScrollView scrolls the page,
            // and updateFocusStates scrolls it to keep the focused cell visible.
            isNestedScrollingEnabled = false
        }
    
        seriesGridRecyclerView = recyclerView
    
        // Se displayedSeries está vazio, carrega a primeira página
        if (displayedSeries.isEmpty()) {
            // Fills the first page before the adapter is created. When currentCategorySeries is
            // empty this adds nothing.
            appendMoreSeries(initialLoadCount, false)
        }
    
        // The adapter is given displayedSeries itself, so appendMoreSeries only has to notify it.
        seriesGridAdapter = SeriesGridAdapter(displayedSeries)
        recyclerView.adapter = seriesGridAdapter
    
        verticalLayout.addView(recyclerView)
        // The hierarchy gridContainer → LinearLayout → RecyclerView is what updateFocusStates
        // walks with getChildAt(0) twice.
        gridContainer.addView(verticalLayout)
    }

    /**
     * Has two paths. When allSeries is loaded it filters locally and refills the grid before
     * returning, which is what lets handleSelect clamp gridIndex against displayedSeries right
     * after the call. Otherwise it fetches the category from the server in a coroutine, and the
     * caller goes on before that finishes.
     */
    private fun updateCategory(categoryId: String) {
        currentCategorySeries.clear()

        if (allSeries.isNotEmpty()) {
            currentCategorySeries.addAll(allSeries.filter { itemBelongsToCategory(it, categoryId) })
            currentCategoryId = categoryId
            // Restores the position last saved for this category, or 0 for a category not visited
            // before.
            gridIndex = gridIndexByCategory[categoryId] ?: 0
            displayedSeries.clear()
            // Resetting loadedCount together with displayedSeries restarts the window at the first
            // series of the new category.
            loadedCount = 0
            appendMoreSeries(initialLoadCount, false)
            return
        }

        // Runs on the main dispatcher; only the network read inside fetchSeriesCategoryStreaming
        // moves to Dispatchers.IO.
        lifecycleScope.launch {
            try {
                showLoading("Carregando séries...")
                // The returned list holds every series the stream yielded. appendMoreSeries then
                // shows only the first initialLoadCount of them.
                val firstPage = fetchSeriesCategoryStreaming(categoryId, initialLoadCount)

                currentCategorySeries.clear()
                currentCategorySeries.addAll(firstPage)
                currentCategoryId = categoryId
                gridIndex = gridIndexByCategory[categoryId] ?: 0

                displayedSeries.clear()
                loadedCount = 0
                appendMoreSeries(initialLoadCount, false)
            } catch (e: Exception) {
                Log.e(TAG, "updateCategory: erro streaming", e)
                showError("Erro ao carregar séries da categoria: ${e.message}")
            } finally {
                // Runs after both success and failure, so the spinner never stays on screen after
                // this coroutine ends.
                hideLoading()
            }
        }
    }
    
    /**
     * Copies the next slice of currentCategorySeries into the grid window. Example: 200 series,
     * loadedCount 132 and requestCount 60 give end = 192. Sixty items are added, the window holds
     * 192 > 180, so 12 are dropped from the front and gridIndex drops by 12.
     */
    private fun appendMoreSeries(requestCount: Int = loadMoreCount, focusFirstNew: Boolean = false) {
        val start = loadedCount
        val end = minOf(currentCategorySeries.size, loadedCount + requestCount)
    
        // Nothing is left to copy (or the category is empty), so the adapter is not touched
        // either.
        if (start >= end) return
    
        // subList is a view; addAll below copies its elements into the window.
        val newItems = currentCategorySeries.subList(start, end)
    
        // ✅ Adiciona ao displayedSeries (array do adapter)
        displayedSeries.addAll(newItems)
        loadedCount = end
    
        // ✅ Limita a janela de itens para não explodir memória
        if (displayedSeries.size > maxWindowItems) {
            val removeCount = displayedSeries.size - maxWindowItems
            // Items trimmed from the front are not put back later. They only come back when the
            // category is selected again.
            repeat(removeCount) {
                if (displayedSeries.isNotEmpty()) {
                    displayedSeries.removeAt(0)
                }
            }
            // Shifts focus by the number of removed items so it stays on the same series. It is
            // floored at 0 when the focused item itself was trimmed.
            gridIndex = (gridIndex - removeCount).coerceAtLeast(0)
        }
    
        // updateItems rebinds everything. The footer appears or disappears on that rebind because
        // its presence is read from loadedCount.
        runOnUiThread {
            // ✅ Notifica o adapter que a lista mudou
            seriesGridAdapter?.updateItems(displayedSeries)
        
            if (focusFirstNew && currentSection == Section.GRID) {
                // Points at the first item of the new batch. Example: after trimming, 180
                // displayed with 60 just added gives 180 - 60 = 120.
                gridIndex = displayedSeries.size - (end - start)
                seriesGridAdapter?.setFocusedIndex(gridIndex)
                seriesGridRecyclerView?.scrollToPosition(gridIndex)
                updateFocusStates()
            }
        }
    }
    
    /**
     * Returns an empty list when credentials are missing or the HTTP response is not successful.
     * On any read or parse exception it clears the partial result, logs, and rethrows, so
     * updateCategory's catch block shows the error toast.
     */
    private suspend fun fetchSeriesCategoryStreaming(categoryId: String, firstBatch: Int): List<Series> {
            val result = mutableListOf<Series>()
            withContext(Dispatchers.IO) {
                val repo = authRepository
                val server = repo.getServer()
                val username = repo.getUsername()
                val password = repo.getPassword()
                // Any missing server, username or password ends the IO block early, and the empty
                // result is returned.
                if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) return@withContext
    
                val url = "$server/player_api.php?username=$username&password=$password&action=get_series&category_id=$categoryId"
                Log.d("SeriesActivity", "fetchSeriesCategoryStreaming: category_id=$categoryId")
    
                try {
                    // A new client per call, with a 30-second connect timeout and a 60-second read
                    // timeout.
                    val client = OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build()
                    // use closes the response, and with it the body stream, even when parsing
                    // throws.
                    client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                        if (!response.isSuccessful) return@withContext
                        response.body?.let { body ->
                            JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8)).use { reader ->
                                reader.isLenient = true
                                // Expects a top-level JSON array. Any other body makes beginArray
                                // throw, which goes to the catch below.
                                reader.beginArray()
                                while (reader.hasNext()) {
                                    // Itens inválidos (null) são ignorados
                                    parseSeriesStreaming(reader)?.let { series ->
                                        result.add(series)
                                    }
                                }
                                reader.endArray()
                            }
                        }
                    }
                } catch (e: Exception) {
                    result.clear()
                    Log.e("SeriesActivity", "fetchSeriesCategoryStreaming: erro", e)
                    throw e
                }
            }
            return result
        }
    
    /**
     * Reads one JSON object from the current reader position. A JSON null value leaves its field
     * at the default. JsonReader.nextString also accepts numbers, so numeric ids become strings.
     * category_id defaults to "0" when absent.
     */
    private fun parseSeriesStreaming(reader: JsonReader): Series? {
        var seriesId = ""
        var name = ""
        var cover: String? = null
        var plot: String? = null
        var cast: String? = null
        var director: String? = null
        var genre: String? = null
        var releaseDate: String? = null
        var rating: String? = null
        var rating5based: String? = null
        var youtubeTrailer: String? = null
        var episodeRunTime: String? = null
        var categoryId = "0"
        var lastModified: String? = null

        try {
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                // Valores nulos são ignorados
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue()
                    continue
                }
                // Unknown keys are skipped. Release date is accepted under either spelling, and
                // the later key wins if both are present.
                when (key) {
                    "series_id" -> seriesId = reader.nextString()
                    "name" -> name = reader.nextString()
                    "cover" -> cover = reader.nextString()
                    "plot" -> plot = reader.nextString()
                    "cast" -> cast = reader.nextString()
                    "director" -> director = reader.nextString()
                    "genre" -> genre = reader.nextString()
                    "releaseDate", "release_date" -> releaseDate = reader.nextString()
                    "rating" -> rating = reader.nextString()
                    "rating5based" -> rating5based = reader.nextString()
                    "youtube_trailer" -> youtubeTrailer = reader.nextString()
                    "episode_run_time" -> episodeRunTime = reader.nextString()
                    "category_id" -> categoryId = reader.nextString()
                    "last_modified" -> lastModified = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        } catch (e: Exception) {
            // On any exception, such as a nested value under a known key or an element that is not
            // an object, the reader is moved past the rest of the object and the entry is dropped.
            skipRestOfObject(reader)
            return null
        }

        // Entries without a non-empty name and series_id are dropped.
        if (name.isEmpty() || seriesId.isEmpty()) return null

        return Series(
            seriesId = seriesId,
            name = name,
            cover = cover?.takeIf { it.isNotEmpty() },
            plot = plot?.takeIf { it.isNotEmpty() },
            cast = cast?.takeIf { it.isNotEmpty() },
            director = director?.takeIf { it.isNotEmpty() },
            genre = genre?.takeIf { it.isNotEmpty() },
            releaseDate = releaseDate?.takeIf { it.isNotEmpty() },
            rating = rating?.takeIf { it.isNotEmpty() },
            rating5based = rating5based?.takeIf { it.isNotEmpty() },
            youtubeTrailer = youtubeTrailer?.takeIf { it.isNotEmpty() },
            episodeRunTime = episodeRunTime?.takeIf { it.isNotEmpty() },
            categoryId = categoryId,
            lastModified = lastModified?.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * direction is +1 for down and -1 for up. Moving up from the hero does nothing. Every jump
     * between sections scrolls mainScrollView to the target container's top minus 100 pixels,
     * floored at 0. Moves inside the grid go row by row.
     */
    private fun handleVerticalNav(direction: Int) {
        Log.d("SeriesActivity", "${if (direction > 0) "DOWN⬇️" else "UP⬆️"} handleVerticalNav: currentSection=$currentSection")
        
        when (currentSection) {
            Section.HERO -> {
                if (direction > 0) {
                    Log.d("SeriesActivity", "  Hero DOWN → ${if (continueItems.isNotEmpty()) "Continue" else "Categories"}")
                    // ✅ Para auto-play ao sair do Hero
                    stopAutoPlay()
    
                    // The continue row is skipped when it has no items.
                    currentSection = if (continueItems.isNotEmpty()) Section.CONTINUE else Section.CATEGORIES
                    when (currentSection) {
                        Section.CONTINUE -> continueIndex = 0
                        // Index 1 is the first real category, because index 0 is the search chip.
                        Section.CATEGORIES -> categoryIndex = if (allCategories.isNotEmpty()) 1 else 0
                        else -> {}
                    }
                    // ✅ PRIMEIRO: Atualiza focus
                    updateFocusStates()
                    // ✅ SEGUNDO: Scroll para seção destino
                    val scrollTarget = if (currentSection == Section.CONTINUE) {
                        // The offset is 100 raw pixels, not dp, so the visible gap above a section
                        // depends on screen density.
                        continueContainer.top - 100
                    } else {
                        categoryContainer.top - 100
                    }
                    mainScrollView.scrollTo(0, if (scrollTarget < 0) 0 else scrollTarget)
                }
            }
    
            Section.CONTINUE -> {
                if (direction > 0) {
                    Log.d("SeriesActivity", "  Continue DOWN → Categories")
                    currentSection = Section.CATEGORIES
                    categoryIndex = if (allCategories.isNotEmpty()) 1 else 0
                    // ✅ PRIMEIRO: Atualiza focus
                    updateFocusStates()
                    // ✅ SEGUNDO: Scroll para categorias
                    val scrollTarget = categoryContainer.top - 100
                    mainScrollView.scrollTo(0, if (scrollTarget < 0) 0 else scrollTarget)
                } else {
                    Log.d("SeriesActivity", "  Continue UP → Hero")
                    currentSection = Section.HERO
                    // ✅ Retoma auto-play ao voltar pro Hero
                    startAutoPlay()
                    // ✅ PRIMEIRO: Atualiza focus
                    updateFocusStates()
                    // ✅ SEGUNDO: SEMPRE volta pro topo quando vai pro Hero
                    mainScrollView.scrollTo(0, 0)
                }
            }
    
            Section.CATEGORIES -> {
                if (direction > 0) {
                    // Down from the chips only goes to the grid when the search chip is not
                    // focused and a category has already been loaded into the grid.
                    if (categoryIndex > 0 && currentCategorySeries.isNotEmpty()) {
                        Log.d("SeriesActivity", "  Categories DOWN → Grid")
                        currentSection = Section.GRID
                        // Restores the grid position saved for the loaded category, or 0.
                        gridIndex = gridIndexByCategory[currentCategoryId] ?: 0
                        updateFocusStates()
                        val scrollTarget = gridContainer.top - 100
                        mainScrollView.scrollTo(0, if (scrollTarget < 0) 0 else scrollTarget)
                    }
                } else {
                    Log.d("SeriesActivity", "  Categories UP → ${if (continueItems.isNotEmpty()) "Continue" else "Hero"}")
                    // Up from the chips goes to the continue row when it has items, otherwise to
                    // the hero, which restarts auto-play.
                    currentSection = if (continueItems.isNotEmpty()) Section.CONTINUE else Section.HERO
                    if (currentSection == Section.HERO) {
                        // ✅ Entrou no Hero: retoma auto-play
                        startAutoPlay()
                    } else {
                        // ✅ Entrou em CONTINUE: garante índice válido
                        continueIndex = 0
                    }
                    // ✅ PRIMEIRO: Atualiza focus
                    updateFocusStates()
                    // ✅ SEGUNDO: Scroll baseado no destino
                    val scrollTarget = when (currentSection) {
                        Section.CONTINUE -> {
                            val scrollY = continueContainer.top - 100
                            if (scrollY < 0) 0 else scrollY
                        }
                        Section.HERO -> 0  // ✅ SEMPRE zero quando vai pro Hero
                        else -> 0
                    }
                    mainScrollView.scrollTo(0, scrollTarget)
                }
            }
    
            Section.GRID -> {
                // An empty grid cannot hold focus, so focus goes back to the chips.
                if (displayedSeries.isEmpty()) {
                    currentSection = Section.CATEGORIES
                    updateFocusStates()
                    val scrollTarget = categoryContainer.top - 100
                    mainScrollView.scrollTo(0, if (scrollTarget < 0) 0 else scrollTarget)
                    return
                }
    
                val gridLayoutManager = seriesGridRecyclerView?.layoutManager as? GridLayoutManager
                val spanCount = gridLayoutManager?.spanCount ?: 6
    
                // Example: spanCount 6 and gridIndex 14 give row 2, column 2, so moving down
                // targets 3 * 6 + 2 = 20.
                val currentRow = gridIndex / spanCount
                val currentColumn = gridIndex % spanCount
                val hasFooter = loadedCount < currentCategorySeries.size
                // The footer, when present, is always the last adapter position.
                val footerIndex = if (hasFooter) (seriesGridAdapter?.itemCount ?: 0) - 1 else -1
    
                if (direction > 0) {
                    val targetIndex = (currentRow + 1) * spanCount + currentColumn
                    // ✅ Verifica se está tentando ir além do último item
                    if (hasFooter && footerIndex >= 0 && targetIndex >= displayedSeries.size) {
                        gridIndex = footerIndex
                        updateFocusStates()
                        seriesGridRecyclerView?.scrollToPosition(footerIndex)
                    } else {
                        val maxIndex = seriesGridAdapter?.itemCount ?: 0
                        // Without a footer, a target past the last cell is ignored and focus stays
                        // where it is.
                        if (targetIndex < maxIndex) {
                            gridIndex = targetIndex
                            updateFocusStates()
                        }
                    }
                } else {
                    // Up from the first row saves the grid position and focuses the chip of the
                    // category being shown, at list index + 1.
                    if (currentRow == 0) {
                        Log.d("SeriesActivity", "  Grid UP (primeira linha) → Categories")
                        currentSection = Section.CATEGORIES
                        if (currentCategoryId != null) {
                            gridIndexByCategory[currentCategoryId!!] = gridIndex
                        }
    
                        val catIdx = allCategories.indexOfFirst { it.categoryId == currentCategoryId }
                        categoryIndex = when {
                            catIdx >= 0 -> catIdx + 1
                            allCategories.isNotEmpty() -> 1
                            else -> 0
                        }
                        gridIndex = gridIndexByCategory[currentCategoryId] ?: 0
    
                        // Scroll até as categorias
                        val scrollY = categoryContainer.top - 100
                        mainScrollView.scrollTo(0, if (scrollY < 0) 0 else scrollY)
                        categoriesAdapter?.setFocusedIndex(categoryIndex)
                    } else {
                        // Example: from the footer at 50 (row 8, column 2), up targets 7 * 6 + 2 =
                        // 44.
                        val targetIndex = (currentRow - 1) * spanCount + currentColumn
                        if (targetIndex >= 0) {
                            // ✅ Garante que não ultrapasse o footer
                            val maxIndex = (seriesGridAdapter?.itemCount ?: 1) - 1
                            // Clamped to the last adapter position so the target never goes past
                            // the footer.
                            gridIndex = if (targetIndex > maxIndex) maxIndex else targetIndex
                            updateFocusStates()
                        }
                    }
                }
            }
        }
    }
    
    /**
     * direction is -1 for left and +1 for right. Moves clamp at the ends instead of wrapping
     * around. Only the hero and grid sections do more than move an index.
     */
    private fun handleHorizontalNav(direction: Int) {
        when (currentSection) {
            Section.HERO -> {
                // ✅ Navegação manual no Hero: para auto-play e depois agenda retomada (3s)
                stopAutoPlay()
    
                val heroItems = buildHeroItems()
                if (heroItems.isEmpty()) return
                // Manual moves clamp and switch pages without animation, while auto-play wraps and
                // animates.
                heroIndex = (heroIndex + direction).coerceIn(0, heroItems.size - 1)
                (heroContainer.getChildAt(0) as? ViewPager2)?.setCurrentItem(heroIndex, false)
                updateFocusStates()
    
                // ✅ Agenda retomada do auto-play
                scheduleAutoPlayResume()
            }
    
            Section.CONTINUE -> {
                if (continueItems.isEmpty()) return
                continueIndex = (continueIndex + direction).coerceIn(0, continueItems.size - 1)
                updateFocusStates()
            }
    
            Section.CATEGORIES -> {
                // +1 pelo chip de busca na posição 0
                val chipCount = allCategories.size + 1
                if (chipCount == 0) return
                categoryIndex = (categoryIndex + direction).coerceIn(0, chipCount - 1)
                updateFocusStates()
            }
    
            Section.GRID -> {
                // ✅ Usa displayedSeries como referência
                if (displayedSeries.isEmpty()) return
    
                val gridLayoutManager = seriesGridRecyclerView?.layoutManager as? GridLayoutManager
                val spanCount = gridLayoutManager?.spanCount ?: 6
                val currentColumn = gridIndex % spanCount
    
                // Left from the first column saves the grid position and returns to the chips,
                // keeping the chip index they had before.
                if (direction < 0 && currentColumn == 0) {
                    currentSection = Section.CATEGORIES
                    // ✅ Usa gridIndex ANTES de mudar categoria
                    if (currentCategoryId != null) {
                        gridIndexByCategory[currentCategoryId!!] = gridIndex
                    }
                    updateFocusStates()
                    val scrollTarget = categoryContainer.top - 100
                    mainScrollView.scrollTo(0, if (scrollTarget < 0) 0 else scrollTarget)
                    return
                }
    
                val hasFooter = loadedCount < currentCategorySeries.size
                val footerIndex = if (hasFooter) (seriesGridAdapter?.itemCount ?: 0) - 1 else -1
                // Moves through the adapter order, so right from column 5 of a row lands on column
                // 0 of the next row.
                val newIndex = gridIndex + direction
    
                // ✅ Limita navegação ao tamanho REAL do adapter
                if (hasFooter && footerIndex >= 0 && direction > 0 && newIndex >= displayedSeries.size) {
                    gridIndex = footerIndex
                } else {
                    val maxIndex = seriesGridAdapter?.itemCount ?: 0
                    // Out-of-range moves, such as left from index 0, leave gridIndex unchanged.
                    if (newIndex in 0 until maxIndex) {
                        gridIndex = newIndex
                    }
                }
    
                updateFocusStates()
            }
        }
    }
        
    /**
     * Acts on the focused item of the current section. The hero and grid open the series detail,
     * the continue row opens it with autoplay extras, and the chips open search or load a
     * category.
     */
    private fun handleSelect() {
        when (currentSection) {
            Section.HERO -> {
                val heroItems = buildHeroItems()
                // Rebuilds the hero list and opens the page that is currently focused.
                if (heroIndex < heroItems.size) openSeriesDetail(heroItems[heroIndex])
            }
            Section.CONTINUE -> {
                // Acts only on series entries whose id matches a series in allSeries; anything
                // else does nothing.
                if (continueIndex < continueItems.size) {
                    val item = continueItems[continueIndex]
                    val continueSeriesId = item.id
                    if (continueSeriesId.isNotEmpty() && item.isSeries) {
                        val series = allSeries.find { it.seriesId == continueSeriesId }
                        if (series != null) {
                            openSeriesDetailWithAutoplay(series, item)
                        }
                    }
                }
            }
            Section.CATEGORIES -> {
                // ✅ Índice 0 = botão de busca
                if (categoryIndex == 0) {
                    // Abre SearchActivity
                    val searchIntent = Intent(this, SearchActivity::class.java)
                    startActivity(searchIntent)
                    // Reseta focado
                    categoriesAdapter?.setFocusedIndex(categoryIndex)
                    return
                }
                // Índices 1+ = categorias (subtrai 1 pra indexar lista)
                val categoryListIndex = categoryIndex - 1
                if (categoryListIndex < allCategories.size) {
                    val selectedCategory = allCategories[categoryListIndex]
                    // Salva posição atual
                    gridIndexByCategory[currentCategoryId ?: selectedCategory.categoryId] = gridIndex
                    updateCategory(selectedCategory.categoryId)
                    // Vai pro grid e restaura última posição salva
                    currentSection = Section.GRID
                    // Clamped to the filled window. Example: a saved 130 with 72 displayed gives
                    // 71. An empty window gives -1, which is raised to 0.
                    gridIndex = minOf(gridIndexByCategory[selectedCategory.categoryId] ?: 0, displayedSeries.size - 1).coerceAtLeast(0)
                    updateFocusStates()
                    // Scroll automático até o grid
                    val scrollTarget = (gridContainer.top - 100)
                    mainScrollView.scrollTo(0, if (scrollTarget < 0) 0 else scrollTarget)
                }
            }
            Section.GRID -> {
                // Se o índice do footer está selecionado (itemCount-1), carrega mais
                val footerIndex = if (loadedCount < currentCategorySeries.size) (seriesGridAdapter?.itemCount ?: 0) - 1 else -1
                // On the footer, confirm loads the next batch and focuses its first item.
                if (footerIndex >= 0 && gridIndex == footerIndex) {
                    appendMoreSeries(loadMoreCount, true)
                    return
                }
    
                // getOrNull makes an index outside the window do nothing.
                val selectedSeries = displayedSeries.getOrNull(gridIndex)
                if (selectedSeries != null) {
                    currentCategoryId?.let {
                        gridIndexByCategory[it] = gridIndex
                    }
                    openSeriesDetail(selectedSeries)
                }
            }
        }
    }

    /**
     * Gives the focused index to the section in currentSection and -1 to all others. It then
     * reaches each adapter through its container's child views and scrolls the horizontal rows to
     * the focused item. For the grid, it also scrolls the outer scroll view so the focused cell
     * stays in view.
     */
    private fun updateFocusStates() {
        val heroFocus = if (currentSection == Section.HERO) heroIndex else -1
        val continueFocus = if (currentSection == Section.CONTINUE) continueIndex else -1
        val categoryFocus = if (currentSection == Section.CATEGORIES) categoryIndex else -1
        val gridFocus = if (currentSection == Section.GRID) gridIndex else -1
        Log.d(
            "SeriesActivity",
            "🎯 updateFocusStates: section=$currentSection, hero=$heroFocus, continue=$continueFocus, cat=$categoryFocus, grid=$gridFocus"
        )

        val heroAdapter = (heroContainer.getChildAt(0) as? ViewPager2)?.adapter as? HeroAdapter
        heroAdapter?.setFocusedIndex(heroFocus)

        val continueRecycler = continueContainer.getChildAt(0) as? RecyclerView
        val continueAdapter = continueRecycler?.adapter as? ContinueAdapter
        if (continueAdapter != null) {
            continueAdapter.setFocusedIndex(continueFocus)
            // The smart cast holds because a non-null adapter implies a non-null recycler.
            if (continueFocus >= 0) continueRecycler.scrollToPosition(continueFocus)
        }

        val categoryRecycler = categoryContainer.getChildAt(0) as? RecyclerView
        val categoryAdapter = categoryRecycler?.adapter as? CategoryAdapter
        if (categoryAdapter != null) {
            categoryAdapter.setFocusedIndex(categoryFocus)
            if (categoryFocus >= 0) categoryRecycler.scrollToPosition(categoryFocus)
        }

        val gridRecycler = (gridContainer.getChildAt(0) as? LinearLayout)?.getChildAt(0) as? RecyclerView
        (gridRecycler?.adapter as? SeriesGridAdapter)?.setFocusedIndex(gridFocus)

        // Mantém o item focado do grid visível dentro do NestedScrollView
        if (currentSection == Section.GRID && gridFocus >= 0) {
            try {
                val recycler = (gridContainer.getChildAt(0) as? LinearLayout)?.getChildAt(0) as? RecyclerView
                if (recycler != null && recycler.layoutManager is GridLayoutManager) {
                    recycler.scrollToPosition(gridFocus)
                    // The view holder is null when the cell is not laid out yet. In that case only
                    // the RecyclerView's own scrollToPosition takes effect.
                    val itemView = recycler.findViewHolderForAdapterPosition(gridFocus)?.itemView
                    if (itemView != null) {
                        val top = itemView.top
                        val bottom = itemView.bottom
                        val viewportHeight = mainScrollView.height
                        val margin = (20 * mainScrollView.resources.displayMetrics.density).toInt()
                        val itemTop = gridContainer.top + top - margin
                        val itemBottom = gridContainer.top + bottom + margin
                        val scrollY = mainScrollView.scrollY
                        if (itemBottom > scrollY + viewportHeight) {
                            mainScrollView.scrollTo(0, itemBottom - viewportHeight)
                        } else if (itemTop < scrollY) {
                            mainScrollView.scrollTo(0, if (itemTop < 0) 0 else itemTop)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("SeriesActivity", "updateFocusStates: Erro no scroll automático do grid", e)
            }
        }
    }

    // ✅ CONTINUA ASSISTINDO: Abre detalhes com autoplay automático
    private fun openSeriesDetailWithAutoplay(series: Series, continueItem: ContinueItem) {
        // Adds the autoplay extras to the same three extras openSeriesDetail sends. A missing
        // season or episode is sent as -1.
        val intent = Intent(this, SeriesDetailActivityNew::class.java)
        intent.putExtra("series_id", series.seriesId)
        intent.putExtra("series_name", series.name)
        intent.putExtra("series_cover", series.cover)
        intent.putExtra("autoplay_season", continueItem.season ?: -1)
        intent.putExtra("autoplay_episode", continueItem.episode ?: -1)
        intent.putExtra("autoplay_position", continueItem.positionMs)
        startActivity(intent)
    }

    private fun openSeriesDetail(series: Series) {
        // The detail screen gets the id, name and cover. A null cover is put as a null string
        // extra.
        val intent = Intent(this, SeriesDetailActivityNew::class.java)
        intent.putExtra("series_id", series.seriesId)
        intent.putExtra("series_name", series.name)
        intent.putExtra("series_cover", series.cover)
        startActivity(intent)
    }

    /**
     * Consumes every key repeat, whatever the key, so holding an arrow moves exactly one step.
     * Handled keys are acted on at ACTION_DOWN; their ACTION_UP falls through to the default
     * dispatch. Back goes through the dispatcher so the callback registered in onCreate handles
     * it.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // evita ação repetida em movimentos (mais responsivo e com menos "saltos")
        if (event.repeatCount > 0) return true
    
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> { onBackPressedDispatcher.onBackPressed(); return true }
    
                // Setas
                KeyEvent.KEYCODE_DPAD_UP -> { handleVerticalNav(-1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { handleVerticalNav(1); return true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { handleHorizontalNav(-1); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { handleHorizontalNav(1); return true }
    
                // Confirmar
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> { handleSelect(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters: the layout must exist before initViews, and the services must exist
        // before loadContent.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        initViews()
        applyMoviesSeriesBackgroundFromCache()

        // Ao sair da activity, voltamos ao topo (não fechamos imediatamente).
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The first back press while scrolled down returns to the top and resets all indexes
            // to the hero. A back press at the top disables this callback and dispatches back
            // again, so the default behaviour runs.
            override fun handleOnBackPressed() {
                // Se o scroll não está no topo, volta ao topo
                if (mainScrollView.scrollY > 0) {
                    mainScrollView.scrollTo(0, 0)

                    // Reseta o foco para o primeiro elemento
                    currentSection = Section.HERO
                    heroIndex = 0
                    continueIndex = 0
                    categoryIndex = 0
                    gridIndex = 0

                    updateFocusStates()
                    return
                }

                // Permite a ação padrão de voltar
                isEnabled = false
                // With this callback disabled, the dispatcher falls back to the next handler,
                // which for the activity by default finishes it.
                onBackPressedDispatcher.onBackPressed()
            }
        })

        initServices()
        loadContent()
        applyDynamicColors()
    }

    private fun applyDynamicColors() {
        // Tints the spinner with ColorManager.primary so it matches the focus colours the adapters
        // use.
        loadingSpinner.indeterminateTintList = ColorStateList.valueOf(ColorManager.primary)
    }

    /**
     * The stored value is a JSON object of series id → URL. Empty strings are stored as null, and
     * any parse failure is printed and leaves the cache as it was.
     */
    private fun loadBackdropCache() {
        try {
            val prefs = getSharedPreferences("supremo_prefs", MODE_PRIVATE)
            val cacheJson = prefs.getString("tmdb_series_backdrop_cache", null)
            if (cacheJson != null) {
                val json = JSONObject(cacheJson)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    backdropCache[key] = json.optString(key, "").takeIf { it.isNotEmpty() }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only non-null entries are written, so missing backdrops are not saved. apply() writes
     * asynchronously.
     */
    private fun saveBackdropCache() {
        try {
            val prefs = getSharedPreferences("supremo_prefs", MODE_PRIVATE)
            val json = JSONObject()
            backdropCache.forEach { (key, value) ->
                if (value != null) json.put(key, value)
            }
            prefs.edit().putString("tmdb_series_backdrop_cache", json.toString()).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Redraws only the hero focus, using the same rule as updateFocusStates.
     */
    private fun refreshAdapters() {
        runOnUiThread {
            val heroAdapter = (heroContainer.getChildAt(0) as? ViewPager2)?.adapter as? HeroAdapter
            heroAdapter?.setFocusedIndex(if (currentSection == Section.HERO) heroIndex else -1)
        }
    }

    /**
     * The message is set only as the spinner's content description, for accessibility services,
     * not as visible text.
     */
    private fun showLoading(message: String? = null) {
        loadingSpinner.visibility = View.VISIBLE
        mainScrollView.visibility = View.GONE
        message?.let { loadingSpinner.contentDescription = it }
    }

    private fun hideLoading() {
        loadingSpinner.visibility = View.GONE
        mainScrollView.visibility = View.VISIBLE
    }

    /**
     * runOnUiThread makes this callable from any thread, because a Toast has to be shown on the
     * main thread.
     */
    private fun showError(msg: String) {
        runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the stored auto-play callback so the handler does not advance a destroyed
        // screen.
        stopAutoPlay()

        heroContainer.removeAllViews()
        continueContainer.removeAllViews()
        categoryContainer.removeAllViews()
        gridContainer.removeAllViews()
        continueItems.clear()
        allSeries.clear()
        allCategories.clear()
        currentCategorySeries.clear()

        backdropCache.clear()
    }

    /**
     * A series matches when its primary category id is equal to the requested one or when its
     * categoryIds list contains it.
     */
    private fun itemBelongsToCategory(item: Series, requestedCategoryId: String?): Boolean {
        if (item.categoryId == requestedCategoryId) return true
        val ids = item.categoryIds
        if (ids != null && ids.contains(requestedCategoryId)) return true
        return false
    }

    // ========== ADAPTERS ==========

    // CategoryAdapter recebe só categorias e desenha o 0 como Busca
    inner class CategoryAdapter(
        private val categories: List<SeriesCategory>,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Adapter position of the highlighted chip, or -1 for none. Position 0 is the search chip.
         */
        private var focusedIndex = -1

        inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val chip: View = view.findViewById(R.id.categoryChip)
            val text: TextView = view.findViewById(R.id.categoryText)
        }

        // Chip de busca no topo
        inner class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val chip: View = view.findViewById(R.id.searchChip)
        }

        override fun getItemViewType(position: Int): Int {
            // View type 0 is the search chip at position 0. View type 1 is every category chip.
            return if (position == 0) 0 else 1
        }

        override fun getItemCount(): Int {
            // +1 pra incluir o botão de busca na primeira posição
            return categories.size + 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                val searchView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_search_chip, parent, false)
                return SearchViewHolder(searchView)
            }
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_category_chip, parent, false)
            return CategoryViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // A focused chip gets a freshly built rounded background: 25dp corners, primary fill,
            // 3dp border in the focus colour and black text. An unfocused chip goes back to its
            // default drawable with white text.
            val isFocused = position == focusedIndex
            if (holder is SearchViewHolder) {
                // Aplica visual premium no chip de busca
                holder.chip.isSelected = isFocused
                // Reset do TextView (pode estar colorido pelo item_category_chip)
                val searchLabel = holder.itemView.findViewById<TextView>(R.id.searchText)
                if (isFocused) {
                    val mutableBg = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 25 * holder.chip.resources.displayMetrics.density
                        setColor(ColorManager.primary)
                        setStroke((3 * holder.chip.resources.displayMetrics.density).toInt(), ColorManager.focusBorder)
                    }
                    holder.chip.background = mutableBg
                    searchLabel?.setTextColor(Color.BLACK)
                } else {
                    holder.chip.setBackgroundResource(R.drawable.bg_search_chip_default)
                    searchLabel?.setTextColor(Color.WHITE)
                }
                // The position captured at bind time is passed to the activity's click callback,
                // which treats it as categoryIndex.
                holder.itemView.setOnClickListener { onClick(position) }
                return
            }
            if (holder is CategoryViewHolder) {
                // Índices acima de 0 são mapeados pra category real (position - 1)
                val cat = categories[position - 1]
                holder.text.text = cat.categoryName
                holder.chip.isSelected = isFocused
                if (isFocused) {
                    val mutableBg = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 25 * holder.chip.resources.displayMetrics.density
                        setColor(ColorManager.primary)
                        setStroke((3 * holder.chip.resources.displayMetrics.density).toInt(), ColorManager.focusBorder)
                    }
                    holder.chip.background = mutableBg
                    holder.text.setTextColor(Color.BLACK)
                } else {
                    holder.chip.setBackgroundResource(R.drawable.bg_category_chip_default)
                    holder.text.setTextColor(Color.WHITE)
                }
                holder.itemView.setOnClickListener { onClick(position) }
            }
        }

        fun setFocusedIndex(index: Int) {
            val oldIndex = focusedIndex
            focusedIndex = index
            // Rebinds only the old and new positions; out-of-range indexes such as -1 are ignored.
            if (oldIndex >= 0 && oldIndex < itemCount) notifyItemChanged(oldIndex)
            if (index >= 0 && index < itemCount) notifyItemChanged(index)
        }
    }

    inner class ContinueAdapter(private val items: List<ContinueItem>) :
        RecyclerView.Adapter<ContinueAdapter.ViewHolder>() {

        /**
         * Adapter position of the highlighted card, or -1 when the continue row has no focus.
         */
        private var focusedIndex = -1

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val root: MaterialCardView = view.findViewById(R.id.continueCardRoot)
            val image: ImageView = view.findViewById(R.id.continueCardImage)
            val title: TextView = view.findViewById(R.id.continueTitleText)
            val seasonEp: TextView = view.findViewById(R.id.continueSeasonEpisodeText)
            val time: TextView = view.findViewById(R.id.continueTimeText)
            val progress: ProgressBar = view.findViewById(R.id.continueProgressBar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_continue_card, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val isFocused = position == focusedIndex

            holder.title.text = item.title
            holder.seasonEp.text = item.subtitle ?: ""

            // Example: 30 minutes watched of 60 gives a ratio of 0.5, so 50 on a bar with max 100.
            // Unknown duration (≤ 0) shows an empty bar.
            val prog = if (item.durationMs > 0) {
                val ratio = (item.positionMs.toDouble() / item.durationMs.toDouble())
                    .coerceIn(0.0, 1.0)
                (ratio * holder.progress.max).toInt()
            } else 0
            holder.progress.progress = prog

            holder.time.text = if (item.durationMs > 0) {
                // Example: 60-minute duration at 45m30s leaves 14.5 minutes, truncated to "14m
                // restantes". Less than a whole minute left shows "Continuar".
                val remainMs = (item.durationMs - item.positionMs).coerceAtLeast(0)
                val minutes = (remainMs / 1000 / 60).toInt()
                if (minutes > 0) "${minutes}m restantes" else "Continuar"
            } else ""

            val imageLoader = Coil.imageLoader(holder.image.context)
            val request = ImageRequest.Builder(holder.image.context)
                .data(item.imageUrl)
                .target(holder.image)
                .crossfade(true)
                .placeholder(android.R.color.darker_gray)
                .build()
            imageLoader.enqueue(request)

            if (isFocused) {
                // A focused card gets a 3dp stroke in the focus colour; unfocused cards have no
                // stroke.
                holder.root.strokeWidth = (3 * holder.root.resources.displayMetrics.density).toInt()
                holder.root.setStrokeColor(ColorManager.focusBorder)
            } else {
                holder.root.strokeWidth = 0
                holder.root.setStrokeColor(Color.TRANSPARENT)
            }

            // A tap opens with autoplay only when the series is in allSeries; otherwise nothing
            // happens.
            holder.root.setOnClickListener {
                val series = allSeries.find { it.seriesId == item.id }
                if (series != null) openSeriesDetailWithAutoplay(series, item)
            }
        }

        fun setFocusedIndex(index: Int) {
            val oldIndex = focusedIndex
            focusedIndex = index
            if (oldIndex >= 0 && oldIndex < itemCount) notifyItemChanged(oldIndex)
            if (index >= 0 && index < itemCount) notifyItemChanged(index)
        }
    }

    inner class HeroAdapter(private val items: List<Series>) :
        RecyclerView.Adapter<HeroAdapter.ViewHolder>() {

        /**
         * Position of the highlighted hero page, or -1 while another section has focus.
         */
        private var focusedIndex = -1

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val card: View = view.findViewById(R.id.heroCard)
            val backdrop: ImageView = view.findViewById(R.id.heroBackdrop)
            val title: TextView = view.findViewById(R.id.heroTitle)
            val rating: TextView = view.findViewById(R.id.heroRating)
            val plot: TextView = view.findViewById(R.id.heroPlot)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_series_hero, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val isFocused = (position == focusedIndex)

            holder.title.text = item.name

            // Carrega backdrop e detalhes em background
            lifecycleScope.launch(Dispatchers.IO) {
                // A missing or null cache entry falls back to the series cover.
                val backdropUrl = backdropCache[item.seriesId] ?: item.cover
                withContext(Dispatchers.Main) {
                    holder.rating.text = item.rating ?: ""
                    holder.plot.text = item.plot ?: ""
                    val imageLoader = Coil.imageLoader(holder.backdrop.context)
                    val request = ImageRequest.Builder(holder.backdrop.context)
                        .data(backdropUrl)
                        .target(holder.backdrop)
                        .crossfade(true)
                        .build()
                    imageLoader.enqueue(request)
                }
                // Depois completa com os metadados do TMDB (backdrop, sinopse, nota)
                loadHeroMetadata(item, holder)
            }

            // Focus is shown through the card's selected and activated states.
            holder.card.isSelected = isFocused
            holder.card.isActivated = isFocused
        }

        fun setFocusedIndex(index: Int) {
            val oldIndex = focusedIndex
            focusedIndex = index
            // Unlike the other adapters, this version does not check the upper bound.
            if (oldIndex >= 0) notifyItemChanged(oldIndex)
            if (index >= 0) notifyItemChanged(index)
        }
    }

    inner class SeriesGridAdapter(private var items: List<Series>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
        /**
         * Adapter position of the highlighted cell or footer, or -1 while the grid has no focus.
         */
        private var focusedIndex = -1
    
        /**
         * Stable ids come from the hash of seriesId, and the footer reports NO_ID.
         */
        init { setHasStableIds(true) }
        
        inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val card: View = view.findViewById(R.id.movieCard)
            val title: TextView = view.findViewById(R.id.movieTitle)
        }
    
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val card: View = view.findViewById(R.id.seriesCard)
            val poster: ImageView = view.findViewById(R.id.seriesPoster)
            val title: TextView = view.findViewById(R.id.seriesTitle)
        }
    
        override fun getItemViewType(position: Int): Int {
            // The footer sits at position items.size only while more series remain. That depends
            // on the activity's loadedCount, not on the adapter's list.
            val hasFooter = loadedCount < currentCategorySeries.size
            return if (hasFooter && position == items.size) 1 else 0
        }
    
        override fun getItemId(position: Int): Long {
            val hasFooter = loadedCount < currentCategorySeries.size
            if (hasFooter && position == items.size) return RecyclerView.NO_ID
            val series = items.getOrNull(position) ?: return RecyclerView.NO_ID
            return series.seriesId?.hashCode()?.toLong() ?: RecyclerView.NO_ID
        }
    
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 1) {
                val footerView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_movie_footer, parent, false)
                return FooterViewHolder(footerView)
            }
    
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_series_card, parent, false)
            return ViewHolder(view)
        }
    
        override fun getItemCount(): Int {
            val hasFooter = loadedCount < currentCategorySeries.size
            return items.size + if (hasFooter) 1 else 0
        }
    
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val hasFooter = loadedCount < currentCategorySeries.size
            val isFooter = hasFooter && position == items.size
            val isFocused = (position == focusedIndex)
    
            // Binding do footer
            if (isFooter && holder is FooterViewHolder) {
                // The footer responds to taps on either view and to centre/enter keys, each
                // appending the next batch and focusing its first item.
                holder.title.text = "Mostrar mais"
                holder.card.isFocusable = true
                holder.card.isClickable = true
                holder.itemView.isFocusable = true
                holder.itemView.isClickable = true
                holder.card.setOnClickListener {
                    appendMoreSeries(loadMoreCount, true)
                }
                holder.itemView.setOnClickListener {
                    appendMoreSeries(loadMoreCount, true)
                }
                // Turns centre, enter and numpad-enter key-downs into a click; other keys return
                // false and pass through.
                holder.itemView.setOnKeyListener { v, keyCode, event ->
                    val isActivate = (
                        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    )
                    if (event.action == KeyEvent.ACTION_DOWN && isActivate) {
                        v.performClick()
                        true
                    } else {
                        false
                    }
                }

                // Foco do footer (visual moderno)
                holder.card.isSelected = isFocused
                holder.card.isActivated = isFocused
                // A focused footer gets a transparent 14dp rounded background with a 4dp border in
                // the focus colour; unfocused, the background is plain transparent.
                val corner = 14 * holder.card.resources.displayMetrics.density
                if (isFocused) {
                    val mutableBg = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = corner
                        setStroke((4 * holder.card.resources.displayMetrics.density).toInt(), ColorManager.focusBorder)
                        setColor(Color.TRANSPARENT)
                    }
                    holder.card.background = mutableBg
                } else {
                    holder.card.setBackgroundColor(Color.TRANSPARENT)
                }
    
                return
            }
    
            // Guards against a footer holder arriving at a position that is no longer the footer.
            if (holder !is ViewHolder) return
            val series = items[position]
            holder.title.text = series.name
    
            val imageLoader = Coil.imageLoader(holder.poster.context)
            val request = ImageRequest.Builder(holder.poster.context)
                .data(series.cover)
                .target(holder.poster)
                .crossfade(false)
                .placeholder(android.R.color.darker_gray)
                .error(android.R.color.darker_gray)
                .build()
            imageLoader.enqueue(request)
    
            // Card com foco expansivo moderno
            val card = holder.card as? MaterialCardView
            card?.let {
                // A focused cell gets a 4dp stroke in the focus colour; other cells get 1dp in a
                // fixed colour.
                val strokeDp = if (isFocused) 4f else 1f
                val strokePx = (strokeDp * it.resources.displayMetrics.density).toInt()
                it.strokeWidth = strokePx
                it.setStrokeColor(if (isFocused) ColorManager.focusBorder else 0x33FFFFFF)
            }
    
            // Foco acessível
            holder.card.isFocusable = true
            holder.card.isClickable = true
            // Tapping a cell opens its detail; unlike handleSelect, it does not save the grid
            // position first.
            holder.card.setOnClickListener { openSeriesDetail(series) }
            holder.itemView.setOnKeyListener { v, keyCode, event ->
                val isActivate = (
                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                )
                if (event.action == KeyEvent.ACTION_DOWN && isActivate) {
                    v.performClick()
                    true
                } else {
                    false
                }
            }
        }
    
        /**
         * Rebinds only the old and new positions; indexes outside 0 until itemCount are ignored.
         */
        fun setFocusedIndex(index: Int) {
            val oldIndex = focusedIndex
            focusedIndex = index
            if (oldIndex >= 0 && oldIndex < itemCount) notifyItemChanged(oldIndex)
            if (index >= 0 && index < itemCount) notifyItemChanged(index)
        }

        fun updateItems(newItems: List<Series>) {
            // Replaces the list reference and rebinds every position, including the footer row.
            items = newItems
            notifyDataSetChanged()
        }

        fun appendItems(newItems: List<Series>, insertStart: Int) {
            items = displayedSeries
            if (newItems.isNotEmpty()) notifyItemRangeInserted(insertStart, newItems.size)
        }
    }
}
