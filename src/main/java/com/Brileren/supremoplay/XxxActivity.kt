package com.Brileren.supremoplay

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Seção adulta: abas Filmes / Séries / Canais, barra lateral de categorias, grade em páginas e a
 * linha "Continuar assistindo" com os itens adultos (guardados só no aparelho).
 */
class XxxActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "XxxActivity"
        /**
         * 24 fills four rows of the six-column grid set in initViews.
         */
        private const val PAGE_SIZE = 24
        /**
         * Same default as PreloadActivity when the cloud has no adult movie categories.
         */
        private const val FALLBACK_XXX_MOVIES = "2"
    }

    /**
     * A movie, or a series when isSeries is set (id is then the series id).
     */
    data class AdultMovie(
        val id: String,
        val name: String,
        val icon: String,
        val categoryId: String,
        val containerExtension: String = "mp4",
        val isSeries: Boolean = false
    )

    /**
     * Played through the panel's live path as a .ts stream, unlike AdultMovie, which uses the
     * movie path.
     */
    data class LiveChannel(
        val streamId: Int,
        val name: String,
        val icon: String,
        val categoryId: String
    )

    /**
     * Decides which of the three lists showTab and onCategorySelected read.
     */
    enum class Tab { MOVIES, SERIES, CHANNELS }

    private lateinit var authRepository: AuthRepository
    private lateinit var cloudSyncService: CloudSyncServiceNative
    /**
     * Built per activity, with timeouts longer than the 10-second ones of the TMDB and
     * notification clients.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private lateinit var tabMovies: TextView
    private lateinit var tabSeries: TextView
    private lateinit var tabChannels: TextView
    private lateinit var sidebarRecycler: RecyclerView
    private lateinit var gridRecycler: RecyclerView
    private lateinit var btnPrevPage: View
    private lateinit var btnNextPage: View
    private lateinit var pageInfoText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyText: TextView
    private lateinit var continueContainer: View
    private lateinit var continueRecycler: RecyclerView

    private lateinit var sidebarAdapter: SidebarAdapter
    private lateinit var gridAdapter: AdultGridAdapter
    private lateinit var continueAdapter: ContinueWatchingAdultAdapter

    /**
     * Keeps the fallback until the cloud returns a non-empty list. Series and channels start
     * empty, so without a cloud config no requests are made for them and their tabs come out
     * empty.
     */
    private var xxxMovieCategories = listOf(FALLBACK_XXX_MOVIES)
    private var xxxSeriesCategories = emptyList<String>()
    private var xxxChannelCategories = emptyList<String>()

    private var adultMovies: List<AdultMovie> = emptyList()
    /**
     * null means not loaded yet, and an empty list means loaded with nothing. openTab loads only
     * on null.
     */
    private var adultSeries: List<AdultMovie>? = null
    private var adultChannels: List<LiveChannel>? = null
    /**
     * Category id to display name, filled from the VOD, live and series category lists into one
     * shared map.
     */
    private val categoryNames = mutableMapOf<String, String>()

    private var currentTab = Tab.MOVIES
    /**
     * Sidebar entries: null id is "Todos".
     */
    private val sidebarEntries = mutableListOf<Pair<String?, String>>()
    /**
     * Mirrors sidebarAdapter.selectedIndex, and both are set together in onCategorySelected.
     */
    private var selectedCategoryIndex = 0
    /**
     * The items of the selected category on the current tab. showPage slices this list, not the
     * full tab list.
     */
    private var currentItems: List<Any> = emptyList()
    private var currentPage = 0
    /**
     * The same list object the continue adapter holds, so loadContinueWatching fills it in place
     * and then notifies.
     */
    private val continueItems = mutableListOf<ContinueWatchingService.ContinueWatchingItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xxx)

        authRepository = AuthRepository(this)
        cloudSyncService = CloudSyncServiceNative(this)

        // initViews must run first, since loadData ends in showTab, which uses the adapters and
        // views set up there.
        initViews()
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate too, and again on each return from the player, so positions saved
        // during playback show up in the row.
        loadContinueWatching()
    }

    private fun initViews() {
        tabMovies = findViewById(R.id.tabAdultMovies)
        tabSeries = findViewById(R.id.tabAdultSeries)
        tabChannels = findViewById(R.id.tabAdultChannels)
        sidebarRecycler = findViewById(R.id.sidebarRecycler)
        gridRecycler = findViewById(R.id.gridRecyclerView)
        btnPrevPage = findViewById(R.id.btnPrevPage)
        btnNextPage = findViewById(R.id.btnNextPage)
        pageInfoText = findViewById(R.id.pageInfoText)
        progressBar = findViewById(R.id.xxxProgressBar)
        emptyText = findViewById(R.id.emptyText)
        continueContainer = findViewById(R.id.continueWatchingContainer)
        continueRecycler = findViewById(R.id.continueWatchingRecycler)

        progressBar.indeterminateTintList = ColorStateList.valueOf(ColorManager.getPrimary())

        tabMovies.setOnClickListener { onMoviesTabClick() }
        tabSeries.setOnClickListener { onSeriesTabClick() }
        tabChannels.setOnClickListener { onChannelsTabClick() }
        btnPrevPage.setOnClickListener { onPrevPageClick() }
        btnNextPage.setOnClickListener { onNextPageClick() }
        for (v in listOf(tabMovies, tabSeries, tabChannels, btnPrevPage, btnNextPage)) {
            v.setOnFocusChangeListener { view, hasFocus -> applyFocus(view, hasFocus, 20f) }
        }

        sidebarAdapter = SidebarAdapter(sidebarEntries) { index -> onCategorySelected(index) }
        sidebarRecycler.layoutManager = LinearLayoutManager(this)
        sidebarRecycler.adapter = sidebarAdapter

        gridAdapter = AdultGridAdapter { item -> onGridItemClick(item) }
        gridRecycler.layoutManager = GridLayoutManager(this, 6)
        gridRecycler.adapter = gridAdapter

        continueAdapter = ContinueWatchingAdultAdapter(continueItems) { item -> playContinueItem(item) }
        continueRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        continueRecycler.adapter = continueAdapter
    }

    /**
     * Categories from the cloud, then the movies (memory, disk, network); the channels load in
     * the background (loadChannelsDeferred) and the series when their tab opens.
     */
    private fun loadData() {
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            try {
                // A failed config fetch counts as no config, and the defaults above stay.
                val configs = try { cloudSyncService.fetchAppCategories() } catch (e: Exception) { null }
                // An empty movie list from the cloud is ignored so the fallback stays. Series and
                // channel lists are taken even when empty.
                configs?.xxxMovies?.takeIf { it.isNotEmpty() }?.let { xxxMovieCategories = it }
                configs?.xxxSeries?.let { xxxSeriesCategories = it }
                configs?.xxxChannels?.let { xxxChannelCategories = it }
                Log.d(TAG, "loadData: movies=$xxxMovieCategories, series=$xxxSeriesCategories, channels=$xxxChannelCategories")

                // Channels load in a sibling coroutine, alongside the movies. The outer finally
                // hides the progress bar without waiting for it.
                lifecycleScope.launch {
                    adultChannels = loadChannelsDeferred()
                    categoryNames.putAll(withContext(Dispatchers.IO) { fetchCategoryNames("get_live_categories") })
                    Log.d(TAG, "loadData: ${adultChannels?.size ?: 0} canais adultos")
                    // Redraws the channels tab only if the user is already on it when the channels
                    // arrive.
                    if (currentTab == Tab.CHANNELS) showTab(Tab.CHANNELS)
                }

                adultMovies = loadAdultMovies()
                categoryNames.putAll(withContext(Dispatchers.IO) { fetchCategoryNames("get_vod_categories") })
                showTab(Tab.MOVIES)
            } catch (e: Exception) {
                Log.e(TAG, "loadData: erro", e)
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    private suspend fun loadAdultMovies(): List<AdultMovie> {
        // Goes to disk when memory is empty or the cache is no longer valid.
        if (DataCache.xxxMoviesParsed.isNullOrEmpty() || !DataCache.isXxxCacheValid()) {
            DataCache.loadXxxFromDisk(this)
        }
        var movies = DataCache.xxxMoviesParsed.orEmpty()
        // The network is used only when both memory and disk are empty. The categories are fetched
        // one after another on IO and their results joined.
        if (movies.isEmpty()) {
            movies = withContext(Dispatchers.IO) {
                xxxMovieCategories.flatMap { catId ->
                    fetchArray("get_vod_streams", catId)?.mapNotNull { parseMovie(it, catId) }.orEmpty()
                }
            }
            // Only a non-empty result is cached, so an empty one is fetched again next time.
            if (movies.isNotEmpty()) {
                // Passes the current channel list back in, so storing movies leaves the cached
                // channels as they are.
                DataCache.setXxxData(movies, DataCache.xxxChannelsParsed)
                DataCache.saveXxxToDisk(this, movies)
            }
        }
        // A movie without a category gets "0", which shows in the sidebar as "Categoria 0" unless
        // the panel names that id.
        return movies.map { AdultMovie(it.streamId.toString(), it.name, it.icon, it.categoryId ?: "0", it.containerExtension) }
    }

    /**
     * stream_id is required. If it is missing or not a number, the exception makes the element
     * drop out. Fields that are null fall back to "", the requested category or "mp4".
     */
    private fun parseMovie(element: JsonElement, categoryId: String): Movie? = try {
        val o = element.asJsonObject
        Movie(
            o.get("stream_id").asInt,
            o.get("name")?.asString ?: "",
            o.get("stream_icon")?.takeIf { !it.isJsonNull }?.asString ?: "",
            o.get("rating")?.takeIf { !it.isJsonNull }?.asString,
            o.get("plot")?.takeIf { !it.isJsonNull }?.asString,
            o.get("category_id")?.takeIf { !it.isJsonNull }?.asString ?: categoryId,
            null,
            o.get("container_extension")?.takeIf { !it.isJsonNull }?.asString ?: "mp4",
            null, null, null, null
        )
    } catch (_: Exception) { null }

    /**
     * Series skip DataCache and are fetched from the network every time this runs. An entry
     * without series_id throws and is dropped.
     */
    private suspend fun loadAdultSeries(): List<AdultMovie> = withContext(Dispatchers.IO) {
        xxxSeriesCategories.flatMap { catId ->
            fetchArray("get_series", catId)?.mapNotNull { e ->
                try {
                    val o = e.asJsonObject
                    AdultMovie(
                        id = o.get("series_id").asString,
                        name = o.get("name")?.asString ?: "",
                        icon = o.get("cover")?.takeIf { !it.isJsonNull }?.asString ?: "",
                        categoryId = o.get("category_id")?.takeIf { !it.isJsonNull }?.asString ?: catId,
                        isSeries = true
                    )
                } catch (_: Exception) { null }
            }.orEmpty()
        }
    }

    /**
     * Adult live channels: the cached list, else get_live_streams for each adult channel category.
     */
    suspend fun loadAdultChannels(): List<LiveChannel> {
        // Returns the cache only when it holds at least one LiveChannel. Otherwise it fetches from
        // the network.
        DataCache.xxxChannelsParsed?.filterIsInstance<LiveChannel>()?.takeIf { it.isNotEmpty() }?.let { return it }
        val channels = withContext(Dispatchers.IO) {
            xxxChannelCategories.flatMap { catId ->
                fetchArray("get_live_streams", catId)?.mapNotNull { e ->
                    try {
                        val o = e.asJsonObject
                        LiveChannel(
                            streamId = o.get("stream_id").asInt,
                            name = o.get("name")?.asString ?: "",
                            icon = o.get("stream_icon")?.takeIf { !it.isJsonNull }?.asString ?: "",
                            categoryId = o.get("category_id")?.takeIf { !it.isJsonNull }?.asString ?: catId
                        )
                    } catch (_: Exception) { null }
                }.orEmpty()
            }
        }
        // Only a non-empty result goes to the cache.
        if (channels.isNotEmpty()) DataCache.xxxChannelsParsed = channels
        return channels
    }

    /**
     * Blocking; run on IO. Null on missing credentials, HTTP errors or a body that is not an array.
     */
    private fun fetchArray(action: String, categoryId: String?): JsonArray? {
        val server = authRepository.getServer()
        val username = authRepository.getUsername()
        val password = authRepository.getPassword()
        // Any missing credential gives null, so every list built from this comes out empty.
        if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) return null
        // With a null categoryId, category_id is left out, which is how the category-name lists
        // are asked for.
        val category = if (categoryId != null) "&category_id=$categoryId" else ""
        // The logged URL masks the password, while the request below carries it.
        Log.d(TAG, "fetchArray: $server/player_api.php?username=$username&password=***&action=$action$category")
        return try {
            val request = Request.Builder()
                .url("$server/player_api.php?username=$username&password=$password&action=$action$category")
                .get().build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                // A reply that is not a JSON array gives null.
                JsonParser.parseString(body).takeIf { it.isJsonArray }?.asJsonArray
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchArray: erro em $action", e)
            null
        }
    }

    /**
     * For example, {"category_id":"7","category_name":" Ação "} adds "7" → "Ação". Entries without
     * an id or with a null name are skipped, and malformed ones are ignored.
     */
    private fun fetchCategoryNames(action: String): Map<String, String> {
        val names = mutableMapOf<String, String>()
        fetchArray(action, null)?.forEach { e ->
            try {
                val o = e.asJsonObject
                val id = o.get("category_id")?.asString ?: return@forEach
                val name = o.get("category_name")?.takeIf { !it.isJsonNull }?.asString ?: return@forEach
                names[id] = name.trim()
            } catch (_: Exception) {}
        }
        return names
    }

    // ==================== ABAS, CATEGORIAS E PÁGINAS ====================

    private fun onMoviesTabClick() = showTab(Tab.MOVIES)

    /**
     * Passes the current list so openTab can tell whether the series are already loaded, and the
     * lambda stores what it loads.
     */
    private fun onSeriesTabClick() = openTab(Tab.SERIES, adultSeries, "get_series_categories") { adultSeries = loadAdultSeries() }

    private fun onChannelsTabClick() = openTab(Tab.CHANNELS, adultChannels, "get_live_categories") { adultChannels = loadAdultChannels() }

    /** Shows the tab; a tab not loaded yet first loads its items and its categories' names. */
    private fun openTab(tab: Tab, loaded: List<Any>?, categoriesAction: String, load: suspend () -> Unit) {
        // A loaded list is shown at once, even when it is empty.
        if (loaded != null) {
            showTab(tab)
            return
        }
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            try {
                load()
                categoryNames.putAll(withContext(Dispatchers.IO) { fetchCategoryNames(categoriesAction) })
            } finally {
                progressBar.visibility = View.GONE
            }
            // Reached only when the load and the name fetch finish without throwing.
            showTab(tab)
        }
    }

    /**
     * Rebuilds the sidebar from the categories the tab's items belong to and shows "Todos".
     */
    private fun showTab(tab: Tab) {
        currentTab = tab
        val items: List<Any> = when (tab) {
            Tab.MOVIES -> adultMovies
            Tab.SERIES -> adultSeries.orEmpty()
            Tab.CHANNELS -> adultChannels.orEmpty()
        }
        // distinct keeps the order in which categories first appear, so the sidebar follows the
        // order of the items.
        val categoryIds = items.map { itemCategoryId(it) }.distinct()
        sidebarEntries.clear()
        sidebarEntries.add(null to "Todos")
        // A category with no known name shows as "Categoria <id>", e.g. "Categoria 12".
        categoryIds.forEach { id -> sidebarEntries.add(id to (categoryNames[id] ?: "Categoria $id")) }
        sidebarAdapter.notifyDataSetChanged()
        for ((view, t) in listOf(tabMovies to Tab.MOVIES, tabSeries to Tab.SERIES, tabChannels to Tab.CHANNELS)) {
            view.isSelected = t == tab
            view.setTextColor(if (t == tab) ColorManager.getPrimary() else android.graphics.Color.WHITE)
        }
        onCategorySelected(0)
    }

    /**
     * Unknown types get "", which only matches a sidebar entry with id "".
     */
    private fun itemCategoryId(item: Any): String = when (item) {
        is AdultMovie -> item.categoryId
        is LiveChannel -> item.categoryId
        else -> ""
    }

    private fun onCategorySelected(index: Int) {
        selectedCategoryIndex = index
        sidebarAdapter.selectedIndex = index
        sidebarAdapter.notifyDataSetChanged()
        val categoryId = sidebarEntries.getOrNull(index)?.first
        val all: List<Any> = when (currentTab) {
            Tab.MOVIES -> adultMovies
            Tab.SERIES -> adultSeries.orEmpty()
            Tab.CHANNELS -> adultChannels.orEmpty()
        }
        currentItems = if (categoryId == null) all else all.filter { itemCategoryId(it) == categoryId }
        currentPage = 0
        showPage()
    }

    /**
     * Rounds up and never returns less than 1: 49 items give (49+23)/24 = 3 pages, and 0 items
     * give 1.
     */
    private fun pageCount(): Int = ((currentItems.size + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)

    private fun showPage() {
        val from = currentPage * PAGE_SIZE
        // With 49 items, page index 2 covers 48 until 49, a single item. from < to keeps an empty
        // list from being sliced.
        val to = minOf(from + PAGE_SIZE, currentItems.size)
        gridAdapter.update(if (from < to) currentItems.subList(from, to) else emptyList())
        gridRecycler.scrollToPosition(0)
        // currentPage starts at 0, so it is shown plus one.
        pageInfoText.text = "Página ${currentPage + 1} de ${pageCount()}"
        btnPrevPage.isEnabled = currentPage > 0
        btnNextPage.isEnabled = currentPage + 1 < pageCount()
        emptyText.visibility = if (currentItems.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun onPrevPageClick() {
        if (currentPage > 0) {
            currentPage--
            showPage()
        }
    }

    private fun onNextPageClick() {
        // The same bound showPage uses to enable the button, so a stray click on the last page
        // does nothing.
        if (currentPage + 1 < pageCount()) {
            currentPage++
            showPage()
        }
    }

    // ==================== REPRODUÇÃO ====================

    private fun onGridItemClick(item: Any) {
        val server = authRepository.getServer()
        val username = authRepository.getUsername()
        val password = authRepository.getPassword()
        // Without stored credentials, a click does nothing.
        if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) return
        // Series open their detail screen. Movies and channels start the player at position 0,
        // with a URL of the form server/movie/user/password/id.ext or
        // server/live/user/password/streamId.ts.
        when (item) {
            is AdultMovie -> if (item.isSeries) {
                val intent = Intent(this, SeriesDetailActivityNew::class.java)
                intent.putExtra("series_id", item.id)
                intent.putExtra("series_name", item.name)
                intent.putExtra("series_cover", item.icon)
                startActivity(intent)
            } else {
                startPlayer(item.id, item.name, "$server/movie/$username/$password/${item.id}.${item.containerExtension}", item.icon, 0)
            }
            is LiveChannel -> startPlayer(item.streamId.toString(), item.name, "$server/live/$username/$password/${item.streamId}.ts", item.icon, 0)
        }
    }

    private fun playContinueItem(item: ContinueWatchingService.ContinueWatchingItem) {
        val server = authRepository.getServer()
        val username = authRepository.getUsername()
        val password = authRepository.getPassword()
        if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) return
        // Continue items are always played through the movie path and resume from the saved
        // position.
        startPlayer(item.movieId, item.title, "$server/movie/$username/$password/${item.movieId}.${item.containerExtension}", item.imageUrl, item.positionMs)
    }

    private fun startPlayer(id: String, title: String, url: String, imageUrl: String?, startPositionMs: Int) {
        val intent = Intent(this, MoviePlayerActivity::class.java).apply {
            putExtra("movie_id", id)
            putExtra("movie_title", title)
            putExtra("stream_url", url)
            putExtra("image_url", imageUrl)
            putExtra("start_position_ms", startPositionMs)
            // The player receives is_adult along with the stream data.
            putExtra("is_adult", true)
        }
        startActivity(intent)
    }

    private fun loadContinueWatching() {
        continueItems.clear()
        // Reads only the adult items kept on the device.
        continueItems.addAll(ContinueWatchingService(this).getItemsLocalAdult())
        continueAdapter.notifyDataSetChanged()
        // The whole row is hidden when there is nothing to resume.
        continueContainer.visibility = if (continueItems.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun applyFocus(view: View, hasFocus: Boolean, radiusDp: Float) {
        // The radius is given in dp and scaled by density. The stroke is 3 dp with no fill, and
        // losing focus clears the background entirely.
        val density = view.resources.displayMetrics.density
        view.background = if (hasFocus) GradientDrawable().apply {
            cornerRadius = radiusDp * density
            setStroke((3 * density).toInt(), ColorManager.getFocusBorder())
        } else null
    }

    // ==================== ADAPTERS ====================

    inner class SidebarAdapter(
        private val entries: List<Pair<String?, String>>,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<SidebarAdapter.ViewHolder>() {
        /**
         * Set by onCategorySelected before notifyDataSetChanged, so the selected row is drawn in
         * the primary color.
         */
        var selectedIndex = 0

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.categoryNameTextView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_xxx_sidebar, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.name.text = entries[position].second
            holder.name.setTextColor(if (position == selectedIndex) ColorManager.getPrimary() else android.graphics.Color.WHITE)
            // The position is read when the click happens, so it stays correct even if rows moved
            // after binding.
            holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
            holder.itemView.setOnFocusChangeListener { v, hasFocus -> applyFocus(v, hasFocus, 10f) }
        }

        override fun getItemCount(): Int = entries.size
    }

    /**
     * Grid of one page: AdultMovie items use item_xxx_grid, LiveChannel items item_adult_channel.
     */
    inner class AdultGridAdapter(
        private val onClick: (Any) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<Any> = emptyList()

        inner class MovieViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.adultImage)
            val title: TextView = view.findViewById(R.id.adultTitle)
            val placeholderContainer: View = view.findViewById(R.id.placeholderContainer)
            val placeholderTitle: TextView = view.findViewById(R.id.placeholderTitle)
        }

        inner class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val logo: ImageView = view.findViewById(R.id.channelLogo)
            val name: TextView = view.findViewById(R.id.channelNameTextView)
        }

        fun update(newItems: List<Any>) {
            items = newItems
            notifyDataSetChanged()
        }

        /**
         * Channels use view type 1 and everything else 0, and onCreateViewHolder picks the layout
         * from the same numbers.
         */
        override fun getItemViewType(position: Int): Int = if (items[position] is LiveChannel) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 1) ChannelViewHolder(inflater.inflate(R.layout.item_adult_channel, parent, false))
            else MovieViewHolder(inflater.inflate(R.layout.item_xxx_grid, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // Fields are filled only when the holder and item types match. Click and focus
            // handling are bound in every case.
            if (holder is MovieViewHolder && item is AdultMovie) {
                holder.title.text = item.name
                // Visibility is reset first because holders are recycled, and a holder last used
                // as a placeholder must show its image again.
                holder.title.visibility = View.VISIBLE
                holder.image.visibility = View.VISIBLE
                holder.placeholderContainer.visibility = View.GONE
                // An empty icon shows the name in the placeholder, and no image request is made.
                if (item.icon.isEmpty()) {
                    holder.placeholderContainer.visibility = View.VISIBLE
                    holder.image.visibility = View.GONE
                    holder.title.visibility = View.GONE
                    holder.placeholderTitle.text = item.name
                } else {
                    holder.image.load(item.icon) {
                        placeholder(R.drawable.bg_adult_movie_placeholder)
                        listener(AdultMovieImageListener(holder, item.name))
                    }
                }
            } else if (holder is ChannelViewHolder && item is LiveChannel) {
                holder.name.text = item.name
                holder.logo.load(item.icon) {
                    placeholder(R.drawable.bg_adult_movie_placeholder)
                    error(R.drawable.bg_adult_movie_placeholder)
                }
            }
            holder.itemView.setOnClickListener { onClick(item) }
            holder.itemView.setOnFocusChangeListener { v, hasFocus -> applyFocus(v, hasFocus, 12f) }
        }

        override fun getItemCount(): Int = items.size
    }

    inner class ContinueWatchingAdultAdapter(
        private val items: List<ContinueWatchingService.ContinueWatchingItem>,
        private val onItemClick: (ContinueWatchingService.ContinueWatchingItem) -> Unit
    ) : RecyclerView.Adapter<ContinueWatchingAdultAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.continueBackdrop)
            val title: TextView = view.findViewById(R.id.continueTitleTextView)
            val progress: ProgressBar = view.findViewById(R.id.continueProgress)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_continue_adult, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.title.text = item.title
            // Percent watched: 30 000 ms of 120 000 ms gives 25. toLong before the multiplication
            // keeps positionMs × 100 from overflowing Int, and a duration of zero or less shows 0.
            holder.progress.progress = if (item.durationMs > 0) (item.positionMs.toLong() * 100 / item.durationMs).toInt() else 0
            holder.progress.progressTintList = ColorStateList.valueOf(ColorManager.getPrimary())
            // The backdrop is preferred, with imageUrl used when there is none.
            holder.image.load(item.backdropUrl ?: item.imageUrl) {
                placeholder(R.drawable.bg_adult_movie_placeholder)
                error(R.drawable.bg_adult_movie_placeholder)
            }
            holder.itemView.setOnClickListener { onItemClick(item) }
            holder.itemView.setOnFocusChangeListener { v, hasFocus -> applyFocus(v, hasFocus, 12f) }
        }

        override fun getItemCount(): Int = items.size
    }
}
