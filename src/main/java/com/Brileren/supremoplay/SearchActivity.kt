/*
 * Runs a debounced, on-device search over cached movies, series and live channels and shows the
 * best matches in an eight-column grid driven by D-pad keys. Text changes pass through
 * debounceSearch to performSearch, which launches a coroutine on the lifecycle scope.
 * searchContent then loads each catalogue through DataCache (falling back to a network fetch for
 * movies only), drops entries whose category looks adult, scores names against the query terms and
 * keeps the top 24. Adult category IDs come from SharedPreferences plus a background panel sync,
 * and category names come from cached JSON. Focus moves between the text field and the grid
 * through isSearchFieldFocused and selectedIndex, which onKeyDown, updateFocusStates and
 * updateHeaderVisibility all read.
 */
package com.Brileren.supremoplay

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class SearchActivity : AppCompatActivity() {
    
    private lateinit var searchField: EditText
    private lateinit var resultsRecycler: RecyclerView
    private lateinit var progressBar: View
    private lateinit var emptyView: TextView
    private lateinit var instructionsView: TextView
    private lateinit var searchHeader: View
    
    /**
     * The running search coroutine; performSearch cancels it before launching a new one, so a slow
     * earlier query cannot overwrite newer results.
     */
    private var searchJob: Job? = null
    /**
     * The pending delayed search; it is replaced on every text change and removed again before
     * each new post and in onDestroy.
     */
    private var debounceRunnable: Runnable? = null
    /**
     * Bound to the main looper, so the debounced performSearch runs on the UI thread and can touch
     * views directly.
     */
    private val debounceHandler = Handler(Looper.getMainLooper())
    private var lastKeyPressTime = 0L
    
    /**
     * The adapter is built over this same list instance, so results are replaced in place with
     * clear/addAll followed by notifyDataSetChanged rather than by assigning a new list.
     */
    private val searchResults = mutableListOf<SearchResult>()
    private lateinit var adapter: SearchAdapter
    private lateinit var authRepository: AuthRepository
    // Índices compactos (nome normalizado -> item) próprios do SearchActivity
    private var moviesIndex: List<Pair<String, Movie>>? = null
    /**
     * Both indexes are built lazily in searchContent only while null, so they are computed at most
     * once per activity instance and are not rebuilt if the underlying cache changes later.
     */
    private var seriesIndex: List<Pair<String, Series>>? = null
    // Cache de nomes de categorias de séries para filtro de adulto
    private val seriesCategoryNames = mutableMapOf<String, String>()
    
    /**
     * Position in the flat result list; the grid row is selectedIndex / COLUMNS and the column is
     * selectedIndex % COLUMNS.
     */
    private var selectedIndex = 0
    private var currentSection = SearchSection.INPUT
    
    private var searchQuery = ""
    /**
     * While true, onKeyDown passes keys straight to the default handling, the grid shows no
     * highlight and the header stays visible.
     */
    private var isSearchFieldFocused = true
    
    companion object {
        private const val TAG = "SearchActivity"
        /**
         * Milliseconds of typing pause before a query is actually searched.
         */
        private const val DEBOUNCE_DELAY = 500L
        /**
         * Must match the GridLayoutManager span, because all row and column arithmetic in
         * onKeyDown and scrollToSelected divides by this value.
         */
        private const val COLUMNS = 8
    }
    
    /**
     * Only direct ProgressBar children of the searchProgressBar group are tinted with the primary
     * color; deeper descendants are not visited, and a missing view is skipped.
     */
    private fun applyDynamicColors() {
        val progress = findViewById<android.view.ViewGroup>(R.id.searchProgressBar)
        if (progress != null) {
            for (i in 0 until progress.childCount) {
                val child = progress.getChildAt(i)
                if (child is android.widget.ProgressBar) {
                    child.indeterminateTintList = android.content.res.ColorStateList.valueOf(ColorManager.getPrimary())
                }
            }
        }
    }
    
    /**
     * A concurrent set because the panel sync in loadAdultCategoryIds adds to it on the IO
     * dispatcher while searchContent reads it on the Default dispatcher.
     */
    private val adultCategoryIds: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /**
     * Live category ID to name, filled by loadCategoryNames and consulted by isAdultCategoryId
     * when isLive is true.
     */
    private val liveCategoryNames = mutableMapOf<String, String>()
    
    /**
     * Checks run in order: explicit adult ID set, then the cached category name for series or
     * live, then the ID text itself against the keywords. Movies pass neither flag, so only the ID
     * set and ID text apply. Example: ID "7" not in the set, isSeries true,
     * seriesCategoryNames["7"] = "Adultos" lowercases to "adultos", which contains "adult", so
     * true. Null or empty IDs are never adult.
     */
    private fun isAdultCategoryId(categoryId: String?, isSeries: Boolean = false, isLive: Boolean = false): Boolean {
        if (categoryId.isNullOrEmpty()) return false
        if (adultCategoryIds.contains(categoryId)) return true
        val categoryName = when {
            isSeries -> seriesCategoryNames[categoryId]
            isLive -> liveCategoryNames[categoryId]
            else -> null
        }
        if (!categoryName.isNullOrEmpty() && isAdultContent(categoryName)) return true
        return isAdultContent(categoryId)
    }
    
    /**
     * Plain substring match on the lowercased name, so any occurrence counts; e.g. "Filmes +18"
     * becomes "filmes +18", which contains "+18". A null name becomes empty and returns false.
     */
    private fun isAdultContent(categoryName: String?): Boolean {
        val categoryLower = (categoryName ?: "").lowercase()
        val adultKeywords = listOf(
            "adult", "adulto", "xxx", "porn", "porno", "+18", "18+", "sexo", "erot"
        )
        return adultKeywords.any { categoryLower.contains(it) }
    }
    
    /**
     * Greedy in-order match: each query character is compared with the current text position, and
     * on a mismatch up to two following text characters are tried. Matching starts at the
     * beginning of text, and the score is matches divided by query length, needing at least 0.8.
     * Example: text "matrx", query "matrix": m,a,t,r match, 'i' finds nothing, 'x' matches
     * text[4], giving 5/6 ≈ 0.83, so true.
     */
    private fun isSimilar(text: String, query: String): Boolean {
        if (text.length < 3 || query.length < 3) return false
        var matchCount = 0
        var textIndex = 0
        for (i in query.indices) {
            if (textIndex >= text.length) break
            if (text[textIndex] == query[i]) {
                matchCount++
                textIndex++
            } else {
                var found = false
                // Looks ahead only at textIndex+1 and textIndex+2, bounded by the text length; a
                // match there skips the text characters in between.
                for (j in textIndex + 1 until minOf(textIndex + 3, text.length)) {
                    if (text[j] == query[i]) {
                        matchCount++
                        textIndex = j + 1
                        found = true
                        break
                    }
                }
                // An unmatched query character is dropped without advancing textIndex, so the next
                // query character is tried at the same text position.
                if (!found) continue
            }
        }
        // The denominator is the query length, so extra trailing characters in text never lower
        // the score.
        val similarity = matchCount.toDouble() / query.length
        return similarity >= 0.8
    }
    
    /**
     * normName is already lowercased and accent-free. For each term, exact, prefix and substring
     * scores (100, 50, 25) are exclusive, and a fuzzy bonus of 15 is added on top for terms of
     * four or more characters. Example: name "matrix", query "matrix" gives the single term
     * "matrix": 100 exact plus 15 fuzzy equals 115. Any positive total keeps the item.
     */
    private fun calculateRelevanceFast(normName: String, terms: List<String>): Double {
        var relevance = 0.0
        for (term in terms) {
            if (term.isEmpty()) continue
            if (normName == term) relevance += 100.0
            else if (normName.startsWith(term)) relevance += 50.0
            else if (normName.contains(term)) relevance += 25.0
            if (term.length >= 4 && isSimilar(normName, term)) relevance += 15.0
        }
        return relevance
    }
    
    /**
     * Same scoring as calculateRelevanceFast, but the name is normalized here on every call, and
     * the fuzzy bonus has no term-length check beyond isSimilar's own three-character minimum.
     */
    private fun calculateChannelRelevance(name: String, terms: List<String>): Double {
        val normName = removeAccents(name.lowercase())
        var relevance = 0.0
        for (term in terms) {
            if (term.isEmpty()) continue
            if (normName == term) relevance += 100.0
            else if (normName.startsWith(term)) relevance += 50.0
            else if (normName.contains(term)) relevance += 25.0
            if (isSimilar(normName, term)) relevance += 15.0
        }
        return relevance
    }
    
    /**
     * Must run before setupSearch and before any search, since debounceSearch and performSearch
     * use the adapter and the views assigned here.
     */
    private fun initViews() {
        searchField = findViewById(R.id.searchField)
        resultsRecycler = findViewById(R.id.searchResultsRecycler)
        searchHeader = findViewById(R.id.searchHeader)
        progressBar = findViewById(R.id.searchProgressBar)
        emptyView = findViewById(R.id.searchEmptyView)
        instructionsView = findViewById(R.id.searchInstructions)
        
        val gridLayoutManager = GridLayoutManager(this, COLUMNS)
        resultsRecycler.layoutManager = gridLayoutManager
        
        // The adapter receives the shared searchResults list and calls openResult on a click.
        adapter = SearchAdapter(searchResults) { result ->
            openResult(result)
        }
        resultsRecycler.adapter = adapter
        
        // Enable focus on RecyclerView so it can receive keyboard events
        resultsRecycler.isFocusable = true
        resultsRecycler.isFocusableInTouchMode = true
        
        // Update focus visual when RecyclerView gets focus (from keyboard)
        resultsRecycler.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus && searchResults.isNotEmpty()) {
                isSearchFieldFocused = false
                updateFocusStates()
                scrollToSelected()
            }
        }
        
        // Starting with focus on the field keeps the view in line with the initial
        // isSearchFieldFocused value of true.
        searchField.requestFocus()
    }
    
    /**
     * Every edit, including clearing the field, goes through debounceSearch, so there is no other
     * path into performSearch.
     */
    private fun setupSearch() {
        searchField.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val query = s?.toString() ?: ""
                debounceSearch(query)
            }
        })
        
        // Adicionar listener para detectar seta baixo no campo de busca
        searchField.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (searchResults.isNotEmpty()) {
                            isSearchFieldFocused = false
                            selectedIndex = 0
                            resultsRecycler.requestFocus()
                            updateFocusStates()
                            updateHeaderVisibility()
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    }
    
    /**
     * Each call removes the pending search first, so only the last query typed within a 500 ms
     * pause runs. For example, typing "ab" then "abc" within that window searches only "abc".
     * Queries shorter than two characters skip the delay: they cancel any running search and clear
     * the grid at once.
     */
    private fun debounceSearch(query: String) {
        // Cancelar debounce anterior
        debounceRunnable?.let { debounceHandler.removeCallbacks(it) }
        
        // Se a query for muito curta, limpar resultados imediatamente
        if (query.length < 2) {
            searchJob?.cancel()
            searchResults.clear()
            adapter.notifyDataSetChanged()
            emptyView.visibility = View.VISIBLE
            emptyView.text = "Digite pelo menos 2 caracteres"
            resultsRecycler.visibility = View.GONE
            return
        }
        
        // Criar novo debounce
        debounceRunnable = Runnable {
            performSearch(query)
        }
        debounceHandler.postDelayed(debounceRunnable!!, DEBOUNCE_DELAY)
    }
    
    /**
     * Runs on the main thread through lifecycleScope; only searchContent moves to a background
     * dispatcher, so all view updates here happen on the UI thread.
     */
    private fun performSearch(query: String) {
        if (query.length < 2) return
        
        // Cancelar busca anterior
        searchJob?.cancel()
        
        searchJob = lifecycleScope.launch {
            try {
                progressBar.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
                resultsRecycler.visibility = View.GONE
                
                Log.d(TAG, "🔍 Buscando: $query")
                
                val results = searchContent(query)
                
                searchResults.clear()
                searchResults.addAll(results)
                selectedIndex = 0
                // After new results arrive, focus state returns to the field, so no grid item is
                // highlighted until the user moves down again.
                isSearchFieldFocused = true
                
                adapter.notifyDataSetChanged()
                updateFocusStates()
                updateHeaderVisibility()
                
                if (results.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                    emptyView.text = "Nenhum resultado encontrado para \"$query\""
                    resultsRecycler.visibility = View.GONE
                } else {
                    emptyView.visibility = View.GONE
                    resultsRecycler.visibility = View.VISIBLE
                    Log.d(TAG, "✅ ${results.size} resultados encontrados")
                }
            } catch (e: CancellationException) {
                // Busca anterior foi cancelada
                Log.d(TAG, "Busca cancelada para query: $query")
            } catch (e: Exception) {
                // On failure the grid stays hidden and the exception message is shown in the empty
                // view.
                Log.e(TAG, "Erro na busca", e)
                emptyView.visibility = View.VISIBLE
                emptyView.text = "Erro ao buscar: ${e.message}"
            } finally {
                // The progress bar is hidden on every exit path: success, cancellation or error.
                progressBar.visibility = View.GONE
            }
        }
    }
    
    /**
     * Runs on the Default dispatcher and may block there on the movie network fetch. Terms are the
     * space-split words plus the whole normalized query. Example: "The Office" becomes "the
     * office", then the terms ["the", "office", "the office"], so a name matching the whole phrase
     * scores extra. The result list is capped at 24 by relevance.
     */
    private suspend fun searchContent(query: String): List<SearchResult> = withContext(Dispatchers.Default) {
        val queryLower = query.lowercase()
        val queryWithoutAccents = removeAccents(queryLower).trim()
        val queryTerms = queryWithoutAccents.split(" ").filter { it.isNotEmpty() }
        val allQueryTerms = (queryTerms + queryWithoutAccents).distinct().filter { it.isNotEmpty() }
        
        // Only a query made entirely of spaces (for example two spaces, which passes the length
        // check) reaches here with no terms.
        if (allQueryTerms.isEmpty()) return@withContext emptyList()
        
        val results = mutableListOf<SearchResult>()
        
        val movies = ensureMoviesParsed()
        val series = ensureSeriesParsed()
        val channels = ensureChannelsParsed()
        
        // Category names must be loaded before filtering, because the series and live checks in
        // isAdultCategoryId look names up in these maps.
        loadCategoryNames()
        
        // Criar índices compactos se ainda não existem
        if (moviesIndex == null && movies.isNotEmpty()) {
            // A precomputed normalized name from DataCache is preferred; removeAccents runs only
            // for movies missing from that index.
            val vodNameIdx = DataCache.vodNameIndex
            moviesIndex = movies.map { m ->
                val normName = vodNameIdx?.get(m.streamId)
                    ?: removeAccents(m.name.lowercase())
                Pair(normName, m)
            }
        }
        if (seriesIndex == null && series.isNotEmpty()) {
            val seriesNameIdx = DataCache.seriesNameIndex
            seriesIndex = series.map { s ->
                val normName = seriesNameIdx?.get(s.seriesId)
                    ?: removeAccents(s.name.lowercase())
                Pair(normName, s)
            }
        }
        
        // Movies are filtered by both category ID and the category name carried on the movie
        // itself.
        moviesIndex?.forEach { (normName, movie) ->
            if (!isAdultCategoryId(movie.categoryId) && !isAdultContent(movie.categoryName)) {
                val relevance = calculateRelevanceFast(normName, allQueryTerms)
                if (relevance > 0) {
                    results.add(SearchResult(
                        id = movie.streamId.toString(),
                        name = movie.name,
                        icon = movie.icon,
                        type = SearchResultType.MOVIE,
                        relevance = relevance,
                        data = movie
                    ))
                }
            }
        }
        
        // A series is dropped if its main category or any entry of categoryIds is adult.
        seriesIndex?.forEach { (normName, serie) ->
            if (isAdultCategoryId(serie.categoryId, isSeries = true)) return@forEach
            serie.categoryIds?.let { ids ->
                if (ids.any { isAdultCategoryId(it, isSeries = true) }) return@forEach
            }
            val relevance = calculateRelevanceFast(normName, allQueryTerms)
            if (relevance > 0) {
                results.add(SearchResult(
                    id = serie.seriesId,
                    name = serie.name,
                    icon = serie.cover ?: "",
                    type = SearchResultType.SERIES,
                    relevance = relevance,
                    data = serie
                ))
            }
        }
        
        // Channels are filtered by category ID only, with live category names as the name source.
        channels.forEach { channel ->
            if (!isAdultCategoryId(channel.categoryId, isLive = true)) {
                val relevance = calculateChannelRelevance(channel.name, allQueryTerms)
                if (relevance > 0) {
                    results.add(SearchResult(
                        id = channel.streamId.toString(),
                        name = channel.name,
                        icon = channel.icon,
                        type = SearchResultType.CHANNEL,
                        relevance = relevance,
                        data = channel
                    ))
                }
            }
        }
        
        // sortedByDescending is stable, so equal scores keep insertion order: movies, then series,
        // then channels.
        results.sortedByDescending { it.relevance }.take(24)
    }
    
    /**
     * Tries the parsed list in DataCache, then the raw JSON in DataCache (parsed and stored back),
     * and only then a network fetch capped at 8000 items. An empty fetch result is not cached, so
     * the next search tries again. Without full credentials it returns an empty list.
     */
    private fun ensureMoviesParsed(): List<Movie> {
        // Tenta usar DataCache se VOD já carregado
        if (DataCache.isVodCacheValid()) {
            var cached = DataCache.vodMoviesParsed
            if (cached != null) return cached
            val vodStreamsJson = DataCache.vodStreamsJson
            // "chunked" marks a preload that kept the movies on disk only, not JSON
            if (!vodStreamsJson.isNullOrEmpty() && vodStreamsJson != "chunked") {
                cached = parseMovies(vodStreamsJson)
                DataCache.vodMoviesParsed = cached
                return cached
            }
        }
        // Cache vazio: busca via streaming
        val server = authRepository.server
        val username = authRepository.username
        val password = authRepository.password
        if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) return emptyList()
        val movies = fetchMoviesSearchStreaming(server, username, password, maxItems = 8000)
        if (movies.isNotEmpty()) {
            // Salva no cache compartilhado junto com o índice de nomes normalizados
            DataCache.vodMoviesParsed = movies
            val nameIdx = HashMap<Int, String>(movies.size)
            movies.forEach { m -> nameIdx[m.streamId] = removeAccents(m.name.lowercase()) }
            DataCache.vodNameIndex = nameIdx
        }
        return movies
    }

    /**
     * Series and channels are read only from DataCache; if their cache is invalid or holds no
     * JSON, they simply produce no results.
     */
    private fun ensureSeriesParsed(): List<Series> {
        if (DataCache.isSeriesCacheValid()) {
            var cached = DataCache.seriesParsed
            if (cached != null) return cached
            val seriesStreamsJson = DataCache.seriesStreamsJson ?: return emptyList()
            cached = parseSeries(seriesStreamsJson)
            DataCache.seriesParsed = cached
            return cached
        }
        return emptyList()
    }

    private fun ensureChannelsParsed(): List<Channel> {
        if (DataCache.isLiveCacheValid()) {
            var cached = DataCache.liveChannelsParsed
            if (cached != null) return cached
            val liveStreamsJson = DataCache.liveStreamsJson ?: return emptyList()
            cached = parseChannels(liveStreamsJson)
            DataCache.liveChannelsParsed = cached
            return cached
        }
        return emptyList()
    }

    /** Baixa e parseia filmes (sem categorias adultas) via streaming com limite de [maxItems]. */
    private fun fetchMoviesSearchStreaming(server: String, user: String, pass: String, maxItems: Int): List<Movie> {
        return try {
            val url = "$server/player_api.php?username=$user&password=$pass&action=get_vod_streams"
            val client = OkHttpClient.Builder()
                .connectTimeout(25, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            // use closes the response even on early return; a non-2xx status or a missing body
            // gives an empty list.
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) return@use emptyList()
                val responseBody = response.body ?: return@use emptyList()
                val result = mutableListOf<Movie>()
                // Lenient mode lets the reader accept loosely formatted JSON; the body is
                // streamed, so the whole response is never held as one string.
                JsonReader(InputStreamReader(responseBody.byteStream(), Charsets.UTF_8)).apply {
                    isLenient = true
                }.use { reader ->
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // The cap counts only movies kept after the adult filter, so more entries
                        // than maxItems may be read.
                        if (result.size >= maxItems) break
                        val m = parseMovieStreaming(reader) ?: continue
                        if (!isAdultCategoryId(m.categoryId) && !isAdultContent(m.categoryName)) result.add(m)
                    }
                    // Só fecha o array se ele foi lido até o fim (o limite pode parar antes)
                    if (!reader.hasNext()) reader.endArray()
                }
                Log.d(TAG, "fetchMoviesSearchStreaming: parsed=${result.size}")
                result
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchMoviesSearchStreaming erro: ${e.message}")
            emptyList()
        }
    }

    /**
     * Returns null for an entry with no name or a stream_id of 0. A JSON null leaves its field at
     * the default; a value of another type drops the whole entry and the reader moves past it.
     */
    private fun parseMovieStreaming(reader: JsonReader): Movie? {
        // Defaults used when a key is absent or null: categoryId "0", containerExtension "mp4",
        // and no category name.
        var streamId = 0; var name = ""; var icon = ""; var categoryId = "0"; var categoryName: String? = null
        var rating: String? = null; var plot: String? = null; var genre: String? = null
        var director: String? = null; var cast: String? = null; var releaseDate: String? = null
        var containerExtension = "mp4"
        return try {
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                // Null values are skipped before the when, so nextString is never called on a JSON
                // null.
                if (reader.peek() == JsonToken.NULL) { reader.skipValue(); continue }
                when (key) {
                    "stream_id" -> streamId = reader.nextInt()
                    "name" -> name = reader.nextString()
                    "stream_icon" -> icon = reader.nextString()
                    "category_id" -> categoryId = reader.nextString()
                    "category_name" -> categoryName = reader.nextString()
                    "rating" -> rating = reader.nextString()
                    "plot" -> plot = reader.nextString()
                    "genre" -> genre = reader.nextString()
                    "director" -> director = reader.nextString()
                    "cast" -> cast = reader.nextString()
                    "release_date" -> releaseDate = reader.nextString()
                    "container_extension" -> containerExtension = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            if (name.isEmpty() || streamId == 0) null else Movie(streamId, name, icon, rating, plot, categoryId, categoryName, containerExtension, genre, director, cast, releaseDate)
        } catch (e: Exception) {
            skipRestOfObject(reader)
            null
        }
    }

    /**
     * Gson returns null for a JSON literal null, which becomes an empty list; a parse exception is
     * logged and also yields an empty list.
     */
    private fun parseChannels(json: String): List<Channel> {
        return try {
            val gson = Gson()
            val type = object : TypeToken<List<Channel>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao parsear canais", e)
            emptyList()
        }
    }

    private fun parseMovies(json: String): List<Movie> {
        return try {
            val gson = Gson()
            val type = object : TypeToken<List<Movie>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao parsear filmes", e)
            emptyList()
        }
    }

    private fun parseSeries(json: String): List<Series> {
        return try {
            val gson = Gson()
            val type = object : TypeToken<List<Series>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao parsear séries", e)
            emptyList()
        }
    }
    
    /**
     * Carrega do DataCache os nomes de categorias de séries e canais usados no filtro de adulto
     */
    private fun loadCategoryNames() {
        // Each map is filled only while empty, so the JSON is parsed once; if the cached JSON is
        // absent, a later call tries again.
        if (seriesCategoryNames.isEmpty()) {
            DataCache.seriesCategoriesJson?.let { json ->
                runCatching {
                    val arr = JSONArray(json)
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val id = obj.optString("category_id", "")
                        val name = obj.optString("category_name", "")
                        // Entries missing either field are skipped; if an exception stops the loop
                        // partway, entries added before it remain, and the non-empty map is not
                        // reloaded.
                        if (id.isNotEmpty() && name.isNotEmpty()) {
                            seriesCategoryNames[id] = name
                        }
                    }
                }.onFailure { e ->
                    Log.w(TAG, "Erro ao ler categorias de séries", e)
                }
            }
        }
        
        // Carregar nomes de categorias de canais do DataCache
        if (liveCategoryNames.isEmpty()) {
            DataCache.liveCategoriesJson?.let { json ->
                runCatching {
                    val arr = JSONArray(json)
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val id = obj.optString("category_id", "")
                        val name = obj.optString("category_name", "")
                        if (id.isNotEmpty() && name.isNotEmpty()) {
                            liveCategoryNames[id] = name
                        }
                    }
                }.onFailure { e ->
                    Log.w(TAG, "Erro ao ler categorias de canais", e)
                }
            }
        }
    }
    
    /**
     * Maps only lowercase accented letters, so callers lowercase first; for example "Ação" becomes
     * "ação" and then "acao". Uppercase accented characters pass through unchanged.
     */
    private fun removeAccents(text: String): String {
        var result = text
        result = Pattern.compile("[àáâãäå]").matcher(result).replaceAll("a")
        result = Pattern.compile("[èéêë]").matcher(result).replaceAll("e")
        result = Pattern.compile("[ìíîï]").matcher(result).replaceAll("i")
        result = Pattern.compile("[òóôõö]").matcher(result).replaceAll("o")
        result = Pattern.compile("[ùúûü]").matcher(result).replaceAll("u")
        result = Pattern.compile("[ç]").matcher(result).replaceAll("c")
        result = Pattern.compile("[ñ]").matcher(result).replaceAll("n")
        return result
    }
    
    /**
     * Dispatches on the result type and checks that data holds the matching model; a mismatch logs
     * (movie, series) or returns silently (channel) without navigating.
     */
    private fun openResult(result: SearchResult) {
        Log.d(TAG, "openResult: clicado id=${result.id}, type=${result.type}, name=${result.name}")
        when (result.type) {
            SearchResultType.MOVIE -> {
                val movie = result.data as? Movie
                if (movie == null) {
                    Log.e(TAG, "openResult: data não é Movie para id=${result.id}")
                    return
                }
                val intent = MovieDetailActivity.newIntent(this, movie)
                Log.d(TAG, "openResult: abrindo MovieDetailActivity para movieId=${movie.streamId}")
                startActivity(intent)
            }
            SearchResultType.SERIES -> {
                val series = result.data as? Series
                if (series == null) {
                    Log.e(TAG, "openResult: data não é Series para id=${result.id}")
                    return
                }
                val intent = Intent(this, SeriesDetailActivityNew::class.java)
                intent.putExtra("series_id", series.seriesId)
                intent.putExtra("series_name", series.name)
                intent.putExtra("series_cover", series.cover)
                Log.d(TAG, "openResult: abrindo SeriesDetailActivityNew para seriesId=${series.seriesId}")
                startActivity(intent)
            }
            SearchResultType.CHANNEL -> {
                val channel = result.data as? Channel ?: return
                // Channels open in ChannelsActivity, not in a viewer
                val intent = Intent(this, ChannelsActivity::class.java)
                // The channel ID is passed as a string, and the target screen receives its
                // category alongside it.
                intent.putExtra("open_channel_id", channel.streamId.toString())
                intent.putExtra("open_channel_category", channel.categoryId)
                startActivity(intent)
            }
        }
    }
    
    /**
     * initViews must precede setupSearch because the listeners use the adapter and views.
     * authRepository is assigned afterwards; it is read only from ensureMoviesParsed, which a
     * search reaches no earlier than the debounce delay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        
        initViews()
        setupSearch()
        applyDynamicColors()
        
        authRepository = AuthRepository(this)
        loadAdultCategoryIds()
        loadCategoryNames()
    }
    
    /**
     * Removing the pending runnable stops performSearch from running after destroy; a job already
     * launched belongs to lifecycleScope.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Remover callbacks pendentes direcionados ao debounce
        debounceRunnable?.let { debounceHandler.removeCallbacks(it) }
    }
    
    /**
     * Scrolls to the first item of the selected row; for example selectedIndex 13 gives row 1 and
     * position 8.
     */
    private fun scrollToSelected() {
        if (searchResults.isEmpty()) return
        val currentRow = selectedIndex / COLUMNS
        val itemPosition = currentRow * COLUMNS
        resultsRecycler.scrollToPosition(itemPosition)
    }
    
    /**
     * Grid navigation applies only while the grid has focus. Movement keeps selectedIndex inside
     * the results and inside the current row for left and right. Example with 24 results: DOWN
     * from 18 would reach 26, which is not below 24, so the selection clamps to 23. UP from row 0
     * returns focus to the field.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        if (isSearchFieldFocused) {
            return super.onKeyDown(keyCode, event)
        }
        
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                val currentRow = selectedIndex / COLUMNS
                if (currentRow == 0) {
                    isSearchFieldFocused = true
                    searchField.requestFocus()
                    updateFocusStates()
                    updateHeaderVisibility()
                    return true
                }
                val newIndex = selectedIndex - COLUMNS
                selectedIndex = if (newIndex >= 0) newIndex else 0
                updateFocusStates()
                updateHeaderVisibility()
                scrollToSelected()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (selectedIndex + COLUMNS < searchResults.size) {
                    selectedIndex += COLUMNS
                    updateFocusStates()
                    updateHeaderVisibility()
                    scrollToSelected()
                } else if (searchResults.isNotEmpty()) {
                    // Pressing DOWN on the last row, or past it, selects the last item instead of
                    // doing nothing.
                    selectedIndex = (searchResults.size - 1).coerceAtLeast(0)
                    updateFocusStates()
                    updateHeaderVisibility()
                    scrollToSelected()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // In the first column the index is left on the row start rather than moving up to
                // the previous row.
                if (selectedIndex % COLUMNS != 0) {
                    selectedIndex--
                    updateFocusStates()
                    updateHeaderVisibility()
                    scrollToSelected()
                } else if (!isSearchFieldFocused) {
                    val currentRow = selectedIndex / COLUMNS
                    selectedIndex = currentRow * COLUMNS
                    updateFocusStates()
                    updateHeaderVisibility()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if ((selectedIndex + 1) % COLUMNS != 0 && selectedIndex < searchResults.size - 1) {
                    selectedIndex++
                    updateFocusStates()
                    updateHeaderVisibility()
                    scrollToSelected()
                } else if (searchResults.isNotEmpty()) {
                    // At a row end or on the last item, the selection stays on the row's last
                    // existing cell; e.g. index 7 gives min(7, size - 1).
                    selectedIndex = minOf((selectedIndex / COLUMNS) * COLUMNS + COLUMNS - 1, searchResults.size - 1)
                    updateFocusStates()
                    updateHeaderVisibility()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (searchResults.isNotEmpty() && selectedIndex < searchResults.size) {
                    openResult(searchResults[selectedIndex])
                }
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                // BACK from the grid closes the screen directly rather than returning focus to the
                // field.
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun updateHeaderVisibility() {
        // The header and instructions are shown only while the field has focus, so the grid alone
        // is visible during grid navigation.
        val showHeader = isSearchFieldFocused
        searchHeader.visibility = if (showHeader) View.VISIBLE else View.GONE
        instructionsView.visibility = if (showHeader) View.VISIBLE else View.GONE
    }

    /**
     * Carrega os IDs de categorias adultas salvos no SharedPreferences (padrão "62" e "2" se vazio)
     * e sincroniza em segundo plano com as categorias do painel.
     */
    private fun loadAdultCategoryIds() {
        try {
            val prefs = getSharedPreferences("xxx_categories_cache", MODE_PRIVATE)
            val moviesIds = prefs.getString("xxx_movies_ids", null)
            val channelsIds = prefs.getString("xxx_channels_ids", null)
            val seriesIds = prefs.getString("xxx_series_ids", null)
            // Each pref holds comma-separated IDs; empty pieces from stray commas are dropped.
            if (moviesIds != null) adultCategoryIds.addAll(moviesIds.split(",").filter { it.isNotEmpty() })
            if (channelsIds != null) adultCategoryIds.addAll(channelsIds.split(",").filter { it.isNotEmpty() })
            if (seriesIds != null) adultCategoryIds.addAll(seriesIds.split(",").filter { it.isNotEmpty() })
            // The two default IDs are used only when no IDs are stored at all.
            if (adultCategoryIds.isEmpty()) {
                adultCategoryIds.addAll(listOf("62", "2"))
            }
            // The panel sync only adds IDs, never removes them, and runs concurrently, so a search
            // started before it finishes filters with the earlier set.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val appCategories = CloudSyncServiceNative(this@SearchActivity).fetchAppCategories()
                    val allXxx = mutableListOf<String>()
                    appCategories?.xxxMovies?.let { allXxx.addAll(it) }
                    appCategories?.xxxChannels?.let { allXxx.addAll(it) }
                    appCategories?.xxxSeries?.let { allXxx.addAll(it) }
                    if (allXxx.isNotEmpty()) {
                        adultCategoryIds.addAll(allXxx)
                        persistAdultCategoryIds()
                        Log.d(TAG, "Adult categories synced from panel: $adultCategoryIds")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Erro ao sincronizar categorias adultas do painel", e)
                }
            }
            Log.d(TAG, "Adult category IDs loaded: $adultCategoryIds")
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao carregar categorias adultas", e)
            // On any failure reading prefs, the defaults are added on top of whatever was already
            // loaded.
            adultCategoryIds.addAll(listOf("62", "2"))
        }
    }

    /**
     * Writes the whole merged set under the movies key; because loadAdultCategoryIds merges all
     * three keys into one set, the next load gets every ID back. Write errors are ignored.
     */
    private fun persistAdultCategoryIds() {
        try {
            val prefs = getSharedPreferences("xxx_categories_cache", MODE_PRIVATE)
            prefs.edit().putString("xxx_movies_ids", adultCategoryIds.joinToString(",")).apply()
        } catch (_: Exception) {}
    }
    
    /**
     * NO_POSITION means no grid item is highlighted.
     */
    private fun updateFocusStates() {
        // NO_POSITION quando focado no campo de busca
        adapter.setFocusedIndex(if (isSearchFieldFocused) RecyclerView.NO_POSITION else selectedIndex)
    }
}
