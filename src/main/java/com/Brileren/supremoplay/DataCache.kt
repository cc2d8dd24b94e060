/*
 * Holds the app's catalogue data (live channels, VOD movies, series, an adult section, a kids
 * section and a continue list) in the mutable fields of one process-wide object, each group
 * stamped with the time it was stored. Callers fill memory through the set methods and call the
 * matching validity check before reusing the data. They can persist a group to its own
 * SharedPreferences file with the save methods and restore it with the load methods, which copy
 * the saved timestamp back into memory. VOD movies can also be appended to an ndjson file that
 * loadHeroFromChunk and loadVodFromDisk read line by line. Data expires by age: six hours for
 * live, four days for VOD, series, adult and kids, while the continue list has no expiry check.
 */
package com.Brileren.supremoplay

import android.util.Log

/**
 * Cache de memória para dados da sessão atual + cache em disco para persistência.
 * 
 * ESTRATÉGIA DE CACHE:
 * - Memória: acesso instantâneo, válido durante a sessão
 * - Disco: persiste entre sessões, válido por CACHE_TTL_MS (4 dias; live: LIVE_CACHE_TTL_MS, 6 horas)
 */
object DataCache {

    private const val TAG = "DataCache"

    /**
     * Four days in milliseconds (4 × 86,400,000). Used by the VOD, series, adult and kids checks
     * both in memory and on disk.
     */
    private const val CACHE_TTL_MS = 345600000L
    /**
     * Six hours in milliseconds (6 × 3,600,000). Used only for live data, in isLiveCacheValid,
     * loadLiveFromDisk and isLiveDiskCacheValid.
     */
    private const val LIVE_CACHE_TTL_MS = 21600000L

    // ==================== CACHE EM MEMÓRIA ====================

    var vodStreamsJson: String? = null
    var vodCategoriesJson: String? = null
    var vodMoviesParsed: List<Movie>? = null
    /**
     * Movies grouped by categoryId. Rebuilt whenever setVodData or loadVodFromDisk replaces
     * vodMoviesParsed, and movies with a null categoryId land under "0". Because the grouping map
     * is insertion-ordered, categories appear in the order they are first met in the list.
     */
    var vodParsedByCategory: MutableMap<String, List<Movie>> = LinkedHashMap()
    /**
     * Category id mapped to raw stream JSON. Inside this object it is filled only by
     * loadVodFromDisk. clear() empties it but trimMemory() does not.
     */
    val vodCategoryStreams: MutableMap<String, String> = LinkedHashMap()
    /**
     * Set by loadHeroFromChunk and loadVodFromDisk, never by setVodData. trimMemory() keeps it;
     * clear() drops it.
     */
    var vodHeroMovies: List<Movie>? = null
    /**
     * Integer keys in memory. They are stored as strings on disk and converted back with toInt()
     * on load.
     */
    var vodNameIndex: Map<Int, String>? = null
    /**
     * Epoch milliseconds of the last VOD store. A value of 0 makes the age equal to the current
     * epoch time, so every TTL check fails.
     */
    var vodLastUpdate: Long = 0L

    var liveStreamsJson: String? = null
    var liveCategoriesJson: String? = null
    var liveChannelsParsed: List<Channel>? = null
    var liveLastUpdate: Long = 0L

    var seriesStreamsJson: String? = null
    var seriesCategoriesJson: String? = null
    var seriesParsed: List<Series>? = null
    /**
     * String-keyed index, restored from disk only together with a non-empty series list.
     */
    var seriesNameIndex: Map<String, String>? = null
    var seriesLastUpdate: Long = 0L

    var xxxMoviesParsed: List<Movie>? = null
    /**
     * Set only by setXxxData; saveXxxToDisk and loadXxxFromDisk leave it out.
     */
    var xxxChannelsParsed: List<Any>? = null
    var xxxLastUpdate: Long = 0L

    var kidsMoviesParsed: List<Movie>? = null
    var kidsSeriesParsed: List<Series>? = null
    var kidsLastUpdate: Long = 0L

    /**
     * Has a timestamp but no validity check and no disk copy here. clear() drops it while
     * trimMemory() keeps it.
     */
    var continueList: ContinueListResult? = null
    var continueLastUpdate: Long = 0L

    /**
     * Replaces the whole VOD memory set in one call: raw JSON strings, the optional parsed list
     * with its per-category grouping, and the name index. It then stamps vodLastUpdate with the
     * current time. A null moviesParsed leaves vodParsedByCategory empty. vodHeroMovies and
     * vodCategoryStreams are left as they were.
     */
    fun setVodData(
        streams: String,
        categories: String,
        moviesParsed: List<Movie>? = null,
        nameIndex: Map<Int, String>? = null
    ) {
        vodStreamsJson = streams
        vodCategoriesJson = categories
        vodMoviesParsed = moviesParsed
        // Cleared first so that groups from an earlier list do not survive when the new list is
        // null or covers fewer categories.
        vodParsedByCategory.clear()
        moviesParsed?.let { list ->
            val map = mutableMapOf<String, MutableList<Movie>>()
            list.forEach { movie ->
                val catId = movie.categoryId ?: "0"
                map.getOrPut(catId) { mutableListOf() }.add(movie)
            }
            vodParsedByCategory.putAll(map)
        }
        // The four days of isVodCacheValid are counted from this moment.
        vodLastUpdate = System.currentTimeMillis()
        vodNameIndex = nameIndex
        Log.d(TAG, "setVodData: Cache atualizado, streams=${streams.length}, cats=${categories.length}, parsed=${moviesParsed?.size ?: 0}")
    }

    /**
     * Stores only the two raw strings and the time; liveChannelsParsed is not touched.
     */
    fun setLiveData(streams: String, categories: String) {
        liveStreamsJson = streams
        liveCategoriesJson = categories
        liveLastUpdate = System.currentTimeMillis()
        Log.d(TAG, "setLiveData: Cache memória atualizado, streams=${streams.length}, cats=${categories.length}")
    }

    fun setSeriesData(
        streams: String,
        categories: String,
        seriesParsed: List<Series>? = null,
        nameIndex: Map<String, String>? = null
    ) {
        seriesStreamsJson = streams
        seriesCategoriesJson = categories
        // Qualified with the object name because the parameter seriesParsed shadows the field; a
        // bare assignment would target the read-only parameter and not compile.
        DataCache.seriesParsed = seriesParsed
        seriesLastUpdate = System.currentTimeMillis()
        seriesNameIndex = nameIndex
        Log.d(TAG, "setSeriesData: Cache atualizado, streams=${streams.length}, cats=${categories.length}, parsed=${seriesParsed?.size ?: 0}")
    }

    /**
     * Both lists may be null. A null movies list makes isXxxCacheValid false even though the
     * timestamp is fresh.
     */
    fun setXxxData(movies: List<Movie>?, channels: List<Any>? = null) {
        xxxMoviesParsed = movies
        xxxChannelsParsed = channels
        xxxLastUpdate = System.currentTimeMillis()
        Log.d(TAG, "setXxxData: Cache memória atualizado, movies=${movies?.size ?: 0}, channels=${channels?.size ?: 0}")
    }

    /**
     * Either list may be null; isKidsCacheValid passes while at least one of them is non-null.
     */
    fun setKidsData(movies: List<Movie>?, series: List<Series>?) {
        kidsMoviesParsed = movies
        kidsSeriesParsed = series
        kidsLastUpdate = System.currentTimeMillis()
        Log.d(TAG, "setKidsData: Cache memória atualizado, movies=${movies?.size ?: 0}, series=${series?.size ?: 0}")
    }

    /**
     * Null data is accepted and logged as zero items; the timestamp is still refreshed.
     */
    fun setContinueData(data: ContinueListResult?) {
        continueList = data
        continueLastUpdate = System.currentTimeMillis()
        val seriesCount = data?.series?.size ?: 0
        val moviesCount = data?.movies?.size ?: 0
        Log.d(TAG, "setContinueData: Cache atualizado, items=${seriesCount + moviesCount}")
    }

    /**
     * Valid when the category JSON is present, the raw stream JSON or the parsed list is present,
     * and the data is under four days old. Example: parsed movies plus categories stored three
     * days ago give true. After trimMemory() both stream forms are null, so the result is false
     * although the categories remain.
     */
    fun isVodCacheValid(): Boolean {
        val valid = (vodStreamsJson != null || vodMoviesParsed != null) && vodCategoriesJson != null &&
            System.currentTimeMillis() - vodLastUpdate < CACHE_TTL_MS
        Log.d(TAG, "isVodCacheValid: $valid (streams=${vodStreamsJson?.length ?: 0}, parsed=${vodMoviesParsed?.size ?: 0})")
        return valid
    }

    /**
     * Needs both raw strings and an age under six hours. Example: data set seven hours ago gives
     * false; after trimMemory() the stream JSON is null, so the result is false at any age.
     */
    fun isLiveCacheValid(): Boolean {
        val valid = liveStreamsJson != null && liveCategoriesJson != null &&
            System.currentTimeMillis() - liveLastUpdate < LIVE_CACHE_TTL_MS
        Log.d(TAG, "isLiveCacheValid: $valid (memory)")
        return valid
    }

    /**
     * Stricter than the other checks: blank categories, an empty parsed list and a stream JSON of
     * "[]" all count as missing. Example: loadSeriesFromDisk stores "[]" as the stream JSON, so
     * validity then rests entirely on seriesParsed having at least one entry.
     */
    fun isSeriesCacheValid(): Boolean {
        val fresh = System.currentTimeMillis() - seriesLastUpdate < CACHE_TTL_MS
        val hasCategories = !seriesCategoriesJson.isNullOrBlank()
        // Trimmed first so that "[]" surrounded by whitespace is also treated as empty.
        val raw = seriesStreamsJson?.trim() ?: ""
        val hasRaw = raw.isNotEmpty() && raw != "[]"
        val hasParsed = !seriesParsed.isNullOrEmpty()
        // Válido com categorias, dentro do TTL e com séries parseadas ou JSON bruto não vazio
        val valid = hasCategories && fresh && (hasParsed || hasRaw)
        Log.d(TAG, "isSeriesCacheValid: $valid (parsed=${seriesParsed?.size ?: 0}, rawLen=${raw.length})")
        return valid
    }

    /**
     * Only the movie list counts. An empty but non-null list still passes, as long as it is under
     * four days old.
     */
    fun isXxxCacheValid(): Boolean {
        val valid = xxxMoviesParsed != null && System.currentTimeMillis() - xxxLastUpdate < CACHE_TTL_MS
        Log.d(TAG, "isXxxCacheValid: $valid (memory)")
        return valid
    }

    /**
     * Passes if either list is non-null, even when that list is empty.
     */
    fun isKidsCacheValid(): Boolean {
        val valid = (kidsMoviesParsed != null || kidsSeriesParsed != null) &&
            System.currentTimeMillis() - kidsLastUpdate < CACHE_TTL_MS
        Log.d(TAG, "isKidsCacheValid: $valid (memory)")
        return valid
    }

    // Libera apenas os dados pesados da memória
    fun trimMemory() {
        // Keeps category JSON, name indexes, hero movies, vodCategoryStreams, seriesParsed, the
        // continue list and every timestamp. Later checks therefore fail only where they need a
        // nulled field: VOD, live, adult and kids become invalid, while series stays valid as long
        // as seriesParsed is non-empty and young enough.
        vodStreamsJson = null
        vodMoviesParsed = null
        vodParsedByCategory.clear()
        liveStreamsJson = null
        liveChannelsParsed = null
        seriesStreamsJson = null
        xxxMoviesParsed = null
        xxxChannelsParsed = null
        kidsMoviesParsed = null
        kidsSeriesParsed = null
        Log.d(TAG, "trimMemory: Dados pesados liberados da memória")
    }


    // Limpar cache completo
    fun clear() {
        // Unlike trimMemory(), also drops categories, indexes, hero movies and the continue list,
        // and zeroes every timestamp. Each validity check then returns false. Disk copies are
        // untouched; clearDisk removes those separately.
        vodStreamsJson = null
        vodCategoriesJson = null
        vodMoviesParsed = null
        vodParsedByCategory.clear()
        vodCategoryStreams.clear()
        vodHeroMovies = null
        vodNameIndex = null

        liveStreamsJson = null
        liveCategoriesJson = null
        liveChannelsParsed = null

        seriesStreamsJson = null
        seriesCategoriesJson = null
        seriesParsed = null
        seriesNameIndex = null

        xxxMoviesParsed = null
        xxxChannelsParsed = null
        
        // Kids
        kidsMoviesParsed = null
        kidsSeriesParsed = null

        continueList = null


        // A zero timestamp makes the age equal to the current epoch time, far beyond either TTL.
        vodLastUpdate = 0L
        liveLastUpdate = 0L
        seriesLastUpdate = 0L
        xxxLastUpdate = 0L
        kidsLastUpdate = 0L
        continueLastUpdate = 0L

        Log.d(TAG, "clear: Cache completamente limpo")
    }
    
    /**
     * Limpa o cache de disco (SharedPreferences e arquivo ndjson de chunk).
     */
    fun clearDisk(context: android.content.Context) {
        // Each prefs file is emptied with apply(), which updates the in-memory SharedPreferences
        // at once and writes to storage in the background. The chunk deletion sits in its own
        // runCatching, so a failed delete still reaches the log line. Memory fields are not
        // touched; call clear() for those.
        try {
            context.getSharedPreferences(LIVE_PREFS_NAME, android.content.Context.MODE_PRIVATE).edit().clear().apply()
            context.getSharedPreferences(VOD_PREFS_NAME, android.content.Context.MODE_PRIVATE).edit().clear().apply()
            context.getSharedPreferences(SERIES_PREFS_NAME, android.content.Context.MODE_PRIVATE).edit().clear().apply()
            context.getSharedPreferences(XXX_PREFS_NAME, android.content.Context.MODE_PRIVATE).edit().clear().apply()
            context.getSharedPreferences(KIDS_PREFS_NAME, android.content.Context.MODE_PRIVATE).edit().clear().apply()
            // Limpa chunk ndjson
            runCatching { context.getFileStreamPath(VOD_CHUNK_FILE)?.delete() }
            Log.d(TAG, "clearDisk: Tudo limpo (prefs + arquivos)")
        } catch (e: Exception) {
            Log.e(TAG, "clearDisk: Erro", e)
        }
    }

    /** Apaga o arquivo ndjson de chunk. */
    fun clearVodChunkFile(context: android.content.Context) {
        // After deletion, the next appendVodChunkToDisk starts a new file. Errors are only logged.
        try {
            val chunkFile = context.getFileStreamPath(VOD_CHUNK_FILE)
            if (chunkFile.exists()) chunkFile.delete()
        } catch (e: Exception) { Log.w(TAG, "clearVodChunkFile: Erro ao limpar arquivo", e) }
    }

    // ==================== CACHE EM DISCO ====================
    
    private const val LIVE_PREFS_NAME = "live_data_cache"
    private const val VOD_PREFS_NAME = "vod_data_cache"
    private const val SERIES_PREFS_NAME = "series_data_cache"
    private const val XXX_PREFS_NAME = "xxx_data_cache"
    private const val KIDS_PREFS_NAME = "kids_data_cache"
    private const val LIVE_TIMESTAMP_KEY = "live_cache_timestamp"
    private const val VOD_TIMESTAMP_KEY = "vod_cache_timestamp"
    private const val SERIES_TIMESTAMP_KEY = "series_cache_timestamp"
    private const val XXX_TIMESTAMP_KEY = "xxx_cache_timestamp"
    private const val KIDS_TIMESTAMP_KEY = "kids_cache_timestamp"

    private const val LIVE_STREAMS_KEY = "live_streams_json"
    private const val LIVE_CATEGORIES_KEY = "live_categories_json"
    private const val VOD_CATEGORIES_KEY = "vod_categories_json"
    private const val VOD_HERO_KEY = "vod_hero_movies_json"
    private const val VOD_CATEGORY_STREAMS_KEY = "vod_category_streams_json"
    private const val VOD_STREAMS_KEY = "vod_streams_json"
    private const val VOD_PARSED_KEY = "vod_parsed_json"
    private const val VOD_NAME_INDEX_KEY = "vod_name_index_json"
    private const val SERIES_CATEGORIES_KEY = "series_categories_json"
    private const val SERIES_PARSED_KEY = "series_parsed_json"
    private const val SERIES_NAME_INDEX_KEY = "series_name_index_json"
    private const val XXX_MOVIES_KEY = "xxx_movies_json"
    private const val XXX_CHANNELS_KEY = "xxx_channels_json"
    private const val KIDS_MOVIES_KEY = "kids_movies_json"
    private const val KIDS_SERIES_KEY = "kids_series_json"

    // Arquivo ndjson com blocos de filmes VOD
    private const val VOD_CHUNK_FILE = "vod_parsed.ndjson"

    /**
     * Reads the ndjson chunk from its first line and returns up to limit movies whose names pass
     * isAdultTitle, so only the earliest appended movies are considered. A non-empty result also
     * replaces vodHeroMovies. A missing file or a read error returns an empty list and leaves
     * vodHeroMovies unchanged, while lines that fail to parse are skipped. With limit 0 or less,
     * the first accepted movie already satisfies the size check, so one movie comes back.
     */
    fun loadHeroFromChunk(context: android.content.Context, limit: Int = 10): List<Movie> {
        /**
         * Heurística simples para filtrar títulos adultos.
         */
        fun isAdultTitle(name: String?): Boolean {
            // Null or blank names cannot match any term, so those movies are kept.
            if (name.isNullOrBlank()) return false
            val n = name.lowercase()
            // Matching is a substring test on the lowercased name, but "sex" and "hot" only as
            // whole words, so "Shotgun" and "Essex" are kept.
            return listOf("xxx", "porn", "porno", "sexo", "adult", "adulto", "erot").any { n.contains(it) } ||
                Regex("\\b(sex|hot)\\b").containsMatchIn(n)
        }

        val out = mutableListOf<Movie>()
        try {
            val f = context.getFileStreamPath(VOD_CHUNK_FILE)
            if (!f.exists()) return emptyList()
            f.bufferedReader().useLines { lines ->
                for (line in lines) {
                    if (line.isBlank()) continue
                    try {
                        val o = org.json.JSONObject(line)
                        val name = o.optString("name", "")
                        // Defaults mirror appendVodChunkToDisk: empty strings written for null
                        // fields turn back into null, categoryId falls back to "0" and the
                        // extension to "mp4".
                        val m = Movie(
                            streamId = o.optInt("streamId", 0),
                            name = name,
                            icon = o.optString("icon", ""),
                            rating = o.optString("rating").takeIf { it.isNotEmpty() },
                            plot = o.optString("plot").takeIf { it.isNotEmpty() },
                            categoryId = o.optString("categoryId", "0"),
                            categoryName = o.optString("categoryName").takeIf { it.isNotEmpty() },
                            containerExtension = o.optString("containerExtension", "mp4"),
                            genre = o.optString("genre").takeIf { it.isNotEmpty() },
                            director = o.optString("director").takeIf { it.isNotEmpty() },
                            cast = o.optString("cast").takeIf { it.isNotEmpty() },
                            releaseDate = o.optString("releaseDate").takeIf { it.isNotEmpty() }
                        )
                        // Filtered titles never count toward the limit. Example: limit 2 and lines
                        // A, adult B, C give [A, C].
                        if (!isAdultTitle(m.name)) {
                            out.add(m)
                            // Breaking here stops reading the rest of the file; useLines still
                            // closes the reader.
                            if (out.size >= limit) break
                        }
                    } catch (e: Exception) { /* skip malformed line */ }
                }
            }
            // An empty result does not overwrite an existing hero list.
            if (out.isNotEmpty()) {
                vodHeroMovies = out
                Log.d(TAG, "loadHeroFromChunk: hero carregado do ndjson=${out.size}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "loadHeroFromChunk: erro", e)
            return emptyList()
        }
        return out
    }

    /**
     * Append de bloco de filmes em arquivo ndjson (cada linha é um JSON de filme mínimo).
     */
    fun appendVodChunkToDisk(context: android.content.Context, movies: List<Movie>) {
        // Returns before opening the file, so an empty block creates no file.
        if (movies.isEmpty()) return
        try {
            // MODE_APPEND adds lines after any existing content. The file only shrinks when
            // clearVodChunkFile or clearDisk deletes it, so appending the same movies twice stores
            // them twice. use() closes and flushes the writer even if an exception leaves the
            // loop.
            context.openFileOutput(VOD_CHUNK_FILE, android.content.Context.MODE_APPEND).bufferedWriter().use { out ->
                for (m in movies) {
                    val obj = org.json.JSONObject().apply {
                        put("streamId", m.streamId)
                        put("name", m.name)
                        put("icon", m.icon)
                        // Nulls are written as empty strings; every reader of this file maps empty
                        // strings back to null.
                        put("rating", m.rating ?: "")
                        put("plot", m.plot ?: "")
                        put("categoryId", m.categoryId ?: "0")
                        put("categoryName", m.categoryName ?: "")
                        put("containerExtension", m.containerExtension)
                        put("genre", m.genre ?: "")
                        put("director", m.director ?: "")
                        put("cast", m.cast ?: "")
                        put("releaseDate", m.releaseDate ?: "")
                    }
                    // One JSON object per line. Readers skip a line that fails to parse, so a
                    // damaged line costs only that one movie.
                    out.appendLine(obj.toString())
                }
            }
            Log.d(TAG, "appendVodChunkToDisk: bloco salvo, size=${movies.size}")
        } catch (e: Exception) {
            Log.e(TAG, "appendVodChunkToDisk: Erro ao salvar bloco", e)
        }
    }
    
    // ==================== LIVE ====================
    
    fun saveLiveToDisk(context: android.content.Context, streams: String, categories: String) {
        try {
            context.getSharedPreferences(LIVE_PREFS_NAME, android.content.Context.MODE_PRIVATE)
                .edit()
                .putString("live_streams_json", streams)
                .putString("live_categories_json", categories)
                .putLong(LIVE_TIMESTAMP_KEY, System.currentTimeMillis())
                .apply()
            Log.d(TAG, "saveLiveToDisk: Salvo em disco - streams=${streams.length}, cats=${categories.length}")
        } catch (e: Exception) {
            Log.e(TAG, "saveLiveToDisk: Erro ao salvar", e)
        }
    }
    
    /**
     * Restores the live strings into memory only when the saved timestamp is under six hours old
     * and both strings are non-empty. Otherwise memory is left as it was and the method returns
     * false.
     */
    fun loadLiveFromDisk(context: android.content.Context): Boolean {
        try {
            val prefs = context.getSharedPreferences(LIVE_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            // A missing timestamp reads as 0 and therefore always fails the age test.
            val timestamp = prefs.getLong(LIVE_TIMESTAMP_KEY, 0L)
            
            // Verificar se cache expirou
            if (System.currentTimeMillis() - timestamp >= LIVE_CACHE_TTL_MS) {
                Log.d(TAG, "loadLiveFromDisk: Cache expirado")
                return false
            }
            
            val streams = prefs.getString("live_streams_json", null)
            val categories = prefs.getString("live_categories_json", null)
            
            if (streams.isNullOrEmpty() || categories.isNullOrEmpty()) {
                Log.d(TAG, "loadLiveFromDisk: Sem dados em disco")
                return false
            }
            
            liveStreamsJson = streams
            liveCategoriesJson = categories
            // Memory keeps the save time, not the load time, so the six hours run from the
            // original save. Example: data saved five hours ago and loaded now makes
            // isLiveCacheValid turn false about one hour later.
            liveLastUpdate = timestamp
            
            Log.d(TAG, "loadLiveFromDisk: Carregado do disco - streams=${streams.length}, cats=${categories.length}")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "loadLiveFromDisk: Erro ao carregar", e)
            return false
        }
    }
    
    /**
     * Looks only at the timestamp, so it can return true while the strings are missing and
     * loadLiveFromDisk would still return false. The logged age is whole minutes by integer
     * division. A timestamp later than the current clock gives a negative age and counts as valid.
     */
    fun isLiveDiskCacheValid(context: android.content.Context): Boolean {
        val prefs = context.getSharedPreferences(LIVE_PREFS_NAME, android.content.Context.MODE_PRIVATE)
        val timestamp = prefs.getLong(LIVE_TIMESTAMP_KEY, 0L)
        val valid = System.currentTimeMillis() - timestamp < LIVE_CACHE_TTL_MS
        Log.d(TAG, "isLiveDiskCacheValid: $valid (disk, age=${(System.currentTimeMillis() - timestamp) / 1000 / 60}min)")
        return valid
    }
    
    // ==================== VOD ====================
    
    fun saveVodToDisk(
        context: android.content.Context,
        categoriesJson: String,
        heroMovies: List<Movie>?,
        categoryStreams: Map<String, String>,
        streamsJson: String? = null,
        parsedMovies: List<Movie>? = null,
        nameIndex: Map<Int, String>? = null
    ) {
        // All six values and the timestamp go into one editor applied once, so a load never mixes
        // two saves. Hero movies keep every field. The full parsed list stores a subset without
        // plot, director and cast, so those fields load back as null.
        try {
            val editor = context.getSharedPreferences(VOD_PREFS_NAME, android.content.Context.MODE_PRIVATE).edit()
            
            // Salvar heroMovies (lista)
            val heroArray = org.json.JSONArray()
            heroMovies?.forEach { movie ->
                heroArray.put(org.json.JSONObject().apply {
                    put("streamId", movie.streamId)
                    put("name", movie.name)
                    put("icon", movie.icon)
                    put("rating", movie.rating ?: "")
                    put("plot", movie.plot ?: "")
                    // A null categoryId handed to JSONObject.put removes the key. Loading then
                    // falls back to "0".
                    put("categoryId", movie.categoryId)
                    put("categoryName", movie.categoryName ?: "")
                    put("containerExtension", movie.containerExtension)
                    put("genre", movie.genre ?: "")
                    put("director", movie.director ?: "")
                    put("cast", movie.cast ?: "")
                    put("releaseDate", movie.releaseDate ?: "")
                })
            }
            
            // Salvar categoryStreams (mapa)
            val catStreamsObj = org.json.JSONObject()
            // Each category's stream JSON is stored as a string value inside the object and comes
            // back as text.
            categoryStreams.forEach { (k, v) ->
                catStreamsObj.put(k, v)
            }
            
            // Salvar parsedMovies (lista)
            val parsedArray = org.json.JSONArray()
            parsedMovies?.forEach { movie ->
                parsedArray.put(org.json.JSONObject().apply {
                    put("streamId", movie.streamId)
                    put("name", movie.name)
                    put("icon", movie.icon)
                    put("categoryId", movie.categoryId ?: "0")
                    put("categoryName", movie.categoryName ?: "")
                    put("containerExtension", movie.containerExtension)
                    put("genre", movie.genre ?: "")
                    put("rating", movie.rating ?: "")
                    put("releaseDate", movie.releaseDate ?: "")
                })
            }
            
            // Salvar nameIndex
            val nameIndexObj = org.json.JSONObject()
            // JSON object keys are strings, so Int keys are converted here. loadVodFromDisk turns
            // them back with toInt().
            nameIndex?.forEach { (k, v) ->
                nameIndexObj.put(k.toString(), v)
            }
            
            // putString with a null streamsJson removes the stored key, so a later load reads
            // vodStreamsJson as null.
            editor.putString("vod_categories_json", categoriesJson)
                .putString("vod_hero_movies_json", heroArray.toString())
                .putString("vod_category_streams_json", catStreamsObj.toString())
                .putString("vod_streams_json", streamsJson)  // Pode ser null
                .putString("vod_parsed_json", parsedArray.toString())
                .putString("vod_name_index_json", nameIndexObj.toString())
                .putLong(VOD_TIMESTAMP_KEY, System.currentTimeMillis())
                .apply()
                
        } catch (e: Exception) {
            Log.e(TAG, "saveVodToDisk: Erro ao salvar", e)
        }
    }
    
    /**
     * Returns true once the timestamp is under four days old and category JSON exists, even if no
     * movies are found. Any exception returns false, including a malformed JSON string or a
     * non-numeric name-index key. Fields assigned before the failure keep their new values, so
     * categories and vodLastUpdate may already have been replaced.
     */
    fun loadVodFromDisk(context: android.content.Context): Boolean {
        try {
            val prefs = context.getSharedPreferences(VOD_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            val timestamp = prefs.getLong(VOD_TIMESTAMP_KEY, 0L)
            
            // Verificar se cache expirou
            if (System.currentTimeMillis() - timestamp >= CACHE_TTL_MS) {
                return false
            }
            
            val categoriesJson = prefs.getString("vod_categories_json", null)
            if (categoriesJson.isNullOrEmpty()) {
                return false
            }
            
            // Carregar categorias
            vodCategoriesJson = categoriesJson
            // The saved time is used, so memory expires four days after the save rather than after
            // this load.
            vodLastUpdate = timestamp
            
            // Carregar heroMovies
            val heroJson = prefs.getString("vod_hero_movies_json", "[]") ?: "[]"
            val heroList = mutableListOf<Movie>()
            val heroArray = org.json.JSONArray(heroJson)
            for (i in 0 until heroArray.length()) {
                val obj = heroArray.getJSONObject(i)
                heroList.add(Movie(
                    streamId = obj.optInt("streamId", 0),
                    name = obj.optString("name", ""),
                    icon = obj.optString("icon", ""),
                    rating = obj.optString("rating").takeIf { it.isNotEmpty() },
                    plot = obj.optString("plot").takeIf { it.isNotEmpty() },
                    categoryId = obj.optString("categoryId", "0"),
                    categoryName = obj.optString("categoryName").takeIf { it.isNotEmpty() },
                    containerExtension = obj.optString("containerExtension", "mp4"),
                    genre = obj.optString("genre").takeIf { it.isNotEmpty() },
                    director = obj.optString("director").takeIf { it.isNotEmpty() },
                    cast = obj.optString("cast").takeIf { it.isNotEmpty() },
                    releaseDate = obj.optString("releaseDate").takeIf { it.isNotEmpty() }
                ))
            }
            // An empty saved array becomes null rather than an empty list, so isVodCacheValid does
            // not count it as a hero list.
            vodHeroMovies = heroList.takeIf { it.isNotEmpty() }
            
            // Carregar categoryStreams
            vodCategoryStreams.clear()
            val catStreamsJson = prefs.getString("vod_category_streams_json", null)
            if (!catStreamsJson.isNullOrEmpty()) {
                val catStreamsObj = org.json.JSONObject(catStreamsJson)
                catStreamsObj.keys().forEach { key ->
                    val streamJson = catStreamsObj.optString(key, "")
                    if (streamJson.isNotEmpty()) {
                        vodCategoryStreams[key] = streamJson
                    }
                }
            }
            
            // Carregar vodStreamsJson
            vodStreamsJson = prefs.getString("vod_streams_json", null)
            
            // Carregar parsedMovies (lista completa)
            val parsedJson = prefs.getString("vod_parsed_json", null)
            // The list in prefs wins. The ndjson chunk is read only when the prefs copy is
            // missing, empty or exactly "[]". Example: prefs hold "[]" and the chunk has three
            // lines, so vodMoviesParsed gets those three movies.
            if (!parsedJson.isNullOrEmpty() && parsedJson != "[]") {
                val parsedList = mutableListOf<Movie>()
                val parsedArray = org.json.JSONArray(parsedJson)
                for (i in 0 until parsedArray.length()) {
                    val obj = parsedArray.getJSONObject(i)
                    parsedList.add(Movie(
                        streamId = obj.optInt("streamId", 0),
                        name = obj.optString("name", ""),
                        icon = obj.optString("icon", ""),
                        categoryId = obj.optString("categoryId", "0"),
                        categoryName = obj.optString("categoryName").takeIf { it.isNotEmpty() },
                        containerExtension = obj.optString("containerExtension", "mp4"),
                        genre = obj.optString("genre").takeIf { it.isNotEmpty() },
                        rating = obj.optString("rating").takeIf { it.isNotEmpty() },
                        releaseDate = obj.optString("releaseDate").takeIf { it.isNotEmpty() }
                        // plot, director, cast ficam null
                    ))
                }
                vodMoviesParsed = parsedList.takeIf { it.isNotEmpty() }
                // Same grouping as setVodData, rebuilt so that it matches the list just loaded.
                vodParsedByCategory.clear()
                vodMoviesParsed?.let { list ->
                    val map = mutableMapOf<String, MutableList<Movie>>()
                    list.forEach { movie ->
                        val catId = movie.categoryId ?: "0"
                        map.getOrPut(catId) { mutableListOf() }.add(movie)
                    }
                    vodParsedByCategory.putAll(map)
                }
            } else {
                // Se prefs não tem a lista persistida, tenta carregar do chunk ndjson.
                val chunkFile = context.getFileStreamPath(VOD_CHUNK_FILE)
                // Without a chunk file, vodMoviesParsed and its grouping keep whatever they held
                // before this call.
                if (chunkFile.exists()) {
                    val fromChunk = mutableListOf<Movie>()
                    chunkFile.bufferedReader().useLines { lines ->
                        for (line in lines) {
                            if (line.isBlank()) continue
                            try {
                                val o = org.json.JSONObject(line)
                                fromChunk.add(
                                    Movie(
                                        streamId = o.optInt("streamId", 0),
                                        name = o.optString("name", ""),
                                        icon = o.optString("icon", ""),
                                        rating = o.optString("rating").takeIf { it.isNotEmpty() },
                                        plot = o.optString("plot").takeIf { it.isNotEmpty() },
                                        categoryId = o.optString("categoryId", "0"),
                                        categoryName = o.optString("categoryName").takeIf { it.isNotEmpty() },
                                        containerExtension = o.optString("containerExtension", "mp4"),
                                        genre = o.optString("genre").takeIf { it.isNotEmpty() },
                                        director = o.optString("director").takeIf { it.isNotEmpty() },
                                        cast = o.optString("cast").takeIf { it.isNotEmpty() },
                                        releaseDate = o.optString("releaseDate").takeIf { it.isNotEmpty() }
                                    )
                                )
                            } catch (e: Exception) { /* skip malformed line */ }
                        }
                    }
                    // Unlike loadHeroFromChunk, no name filter and no limit apply here. Every
                    // readable line is loaded, including repeats left by earlier appends.
                    vodMoviesParsed = fromChunk.takeIf { it.isNotEmpty() }
                    vodParsedByCategory.clear()
                    vodMoviesParsed?.let { list ->
                        val map = mutableMapOf<String, MutableList<Movie>>()
                        list.forEach { movie ->
                            val catId = movie.categoryId ?: "0"
                            map.getOrPut(catId) { mutableListOf() }.add(movie)
                        }
                        vodParsedByCategory.putAll(map)
                    }
                    Log.d(TAG, "loadVodFromDisk: lido chunk ndjson=${fromChunk.size} filmes")
                }
            }
            
            // Carregar nameIndex
            val nameIndexJson = prefs.getString("vod_name_index_json", null)
            // key.toInt() throws on a non-numeric key, which ends the whole load with false.
            if (!nameIndexJson.isNullOrEmpty()) {
                val nameIndexObj = org.json.JSONObject(nameIndexJson)
                val map = mutableMapOf<Int, String>()
                nameIndexObj.keys().forEach { key ->
                    map[key.toInt()] = nameIndexObj.optString(key, "")
                }
                vodNameIndex = map
            } else {
                // Set to null so that an index from an earlier session does not stay beside newly
                // loaded movies.
                vodNameIndex = null
            }
            
            return true
            
        } catch (e: Exception) {
            Log.e(TAG, "loadVodFromDisk: Erro ao carregar", e)
            return false
        }
    }
    
    /**
     * Checks only the timestamp, with the four-day limit. loadVodFromDisk can still return false
     * when the category JSON is missing.
     */
    fun isVodDiskCacheValid(context: android.content.Context): Boolean {
        val prefs = context.getSharedPreferences(VOD_PREFS_NAME, android.content.Context.MODE_PRIVATE)
        val timestamp = prefs.getLong(VOD_TIMESTAMP_KEY, 0L)
        val valid = System.currentTimeMillis() - timestamp < CACHE_TTL_MS
        Log.d(TAG, "isVodDiskCacheValid: $valid (disk, age=${(System.currentTimeMillis() - timestamp) / 1000 / 60}min)")
        return valid
    }
    
    // ==================== SERIES ====================
    
    fun saveSeriesToDisk(
        context: android.content.Context,
        categoriesJson: String,
        seriesParsed: List<Series>?,
        nameIndex: Map<String, String>? = null
    ) {
        // Writes the categories, every Series field, the name index and the time in one apply.
        // Nulls become empty strings, which loadSeriesFromDisk reads back as null. The raw series
        // stream JSON is not saved.
        try {
            val prefs = context.getSharedPreferences(SERIES_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            
            val parsedArray = org.json.JSONArray()
            seriesParsed?.forEach { s ->
                parsedArray.put(org.json.JSONObject().apply {
                    put("seriesId", s.seriesId)
                    put("name", s.name)
                    put("cover", s.cover ?: "")
                    put("plot", s.plot ?: "")
                    put("cast", s.cast ?: "")
                    put("director", s.director ?: "")
                    put("genre", s.genre ?: "")
                    put("releaseDate", s.releaseDate ?: "")
                    put("rating", s.rating ?: "")
                    put("rating5based", s.rating5based ?: "")
                    put("youtubeTrailer", s.youtubeTrailer ?: "")
                    put("episodeRunTime", s.episodeRunTime ?: "")
                    // A null categoryId removes the key here; loading falls back to "0".
                    put("categoryId", s.categoryId)
                    put("lastModified", s.lastModified ?: "")
                })
            }
            val nameIndexObj = org.json.JSONObject()
            nameIndex?.forEach { (k, v) -> nameIndexObj.put(k, v) }
            prefs.edit()
                .putString("series_categories_json", categoriesJson)
                .putString("series_parsed_json", parsedArray.toString())
                .putString("series_name_index_json", nameIndexObj.toString())
                .putLong(SERIES_TIMESTAMP_KEY, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            Log.e(TAG, "saveSeriesToDisk: Erro ao salvar", e)
        }
    }
    
    /**
     * Changes memory only after the whole array parses and holds at least one series. Expired,
     * missing, empty or malformed list data returns false and leaves the series fields as they
     * were. The one exception is a malformed name-index string: it throws after categories,
     * timestamp and list are already set.
     */
    fun loadSeriesFromDisk(context: android.content.Context): Boolean {
        try {
            val prefs = context.getSharedPreferences(SERIES_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            val timestamp = prefs.getLong(SERIES_TIMESTAMP_KEY, 0L)
            if (System.currentTimeMillis() - timestamp >= CACHE_TTL_MS) return false
            val cats = prefs.getString("series_categories_json", null)
            val parsedJson = prefs.getString("series_parsed_json", null)
            val nameIndexJson = prefs.getString("series_name_index_json", null)
            if (cats.isNullOrEmpty() || parsedJson.isNullOrEmpty()) return false
            val parsed = mutableListOf<Series>()
            val arr = org.json.JSONArray(parsedJson)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                parsed.add(Series(
                    seriesId = o.optString("seriesId", "0"),
                    name = o.optString("name", ""),
                    cover = o.optString("cover").takeIf { it.isNotEmpty() },
                    plot = o.optString("plot").takeIf { it.isNotEmpty() },
                    cast = o.optString("cast").takeIf { it.isNotEmpty() },
                    director = o.optString("director").takeIf { it.isNotEmpty() },
                    genre = o.optString("genre").takeIf { it.isNotEmpty() },
                    releaseDate = o.optString("releaseDate").takeIf { it.isNotEmpty() },
                    rating = o.optString("rating").takeIf { it.isNotEmpty() },
                    rating5based = o.optString("rating5based").takeIf { it.isNotEmpty() },
                    youtubeTrailer = o.optString("youtubeTrailer").takeIf { it.isNotEmpty() },
                    episodeRunTime = o.optString("episodeRunTime").takeIf { it.isNotEmpty() },
                    categoryId = o.optString("categoryId", "0"),
                    lastModified = o.optString("lastModified").takeIf { it.isNotEmpty() }
                ))
            }
            // An empty saved array is rejected, so data already in memory is not replaced by
            // nothing.
            if (parsed.isEmpty()) {
                Log.w(TAG, "loadSeriesFromDisk: JSON sem séries — não altera cache em memória")
                return false
            }
            // seriesStreamsJson não vem do disco; fica como lista vazia
            seriesCategoriesJson = cats
            seriesLastUpdate = timestamp
            // No raw stream JSON exists on disk, so "[]" fills its place. isSeriesCacheValid
            // treats "[]" as empty and relies on seriesParsed instead.
            seriesStreamsJson = "[]"
            seriesParsed = parsed
            seriesNameIndex = if (!nameIndexJson.isNullOrEmpty()) {
                val o = org.json.JSONObject(nameIndexJson)
                val m = mutableMapOf<String, String>()
                o.keys().forEach { k -> m[k] = o.optString(k, "") }
                m
            } else null
            return true
        } catch (e: Exception) {
            Log.e(TAG, "loadSeriesFromDisk: Erro ao carregar", e)
            return false
        }
    }
    
    /**
     * Checks only the timestamp; loadSeriesFromDisk can still return false for missing or empty
     * data.
     */
    fun isSeriesDiskCacheValid(context: android.content.Context): Boolean {
        val prefs = context.getSharedPreferences(SERIES_PREFS_NAME, android.content.Context.MODE_PRIVATE)
        val timestamp = prefs.getLong(SERIES_TIMESTAMP_KEY, 0L)
        val valid = System.currentTimeMillis() - timestamp < CACHE_TTL_MS
        Log.d(TAG, "isSeriesDiskCacheValid: $valid (disk, age=${(System.currentTimeMillis() - timestamp) / 1000 / 60}min)")
        return valid
    }
    
    // ==================== XXX ====================
    
    fun saveXxxToDisk(context: android.content.Context, movies: List<Movie>?, channels: List<Any>? = null) {
        // Only the movie list and the time are written, so the channels argument is not stored. A
        // null movies list is saved as "[]".
        try {
            val editor = context.getSharedPreferences(XXX_PREFS_NAME, android.content.Context.MODE_PRIVATE).edit()
            
            val moviesArray = org.json.JSONArray()
            movies?.forEach { movie ->
                moviesArray.put(org.json.JSONObject().apply {
                    put("streamId", movie.streamId)
                    put("name", movie.name)
                    put("icon", movie.icon)
                    put("rating", movie.rating ?: "")
                    put("plot", movie.plot ?: "")
                    put("categoryId", movie.categoryId)
                    put("categoryName", movie.categoryName ?: "")
                    put("containerExtension", movie.containerExtension)
                    put("genre", movie.genre ?: "")
                    put("director", movie.director ?: "")
                    put("cast", movie.cast ?: "")
                    put("releaseDate", movie.releaseDate ?: "")
                })
            }
            
            editor.putString("xxx_movies_json", moviesArray.toString())
                .putLong(XXX_TIMESTAMP_KEY, System.currentTimeMillis())
                .apply()
                
            Log.d(TAG, "saveXxxToDisk: Salvo em disco - movies=${movies?.size ?: 0}")
        } catch (e: Exception) {
            Log.e(TAG, "saveXxxToDisk: Erro ao salvar", e)
        }
    }
    
    /**
     * After the age and presence checks, memory is replaced even when the stored array is empty.
     * In that case the method returns false while xxxMoviesParsed holds an empty list, which
     * isXxxCacheValid accepts as present. xxxChannelsParsed is not touched.
     */
    fun loadXxxFromDisk(context: android.content.Context): Boolean {
        try {
            val prefs = context.getSharedPreferences(XXX_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            val timestamp = prefs.getLong(XXX_TIMESTAMP_KEY, 0L)
            
            if (System.currentTimeMillis() - timestamp >= CACHE_TTL_MS) {
                Log.d(TAG, "loadXxxFromDisk: Cache expirado")
                return false
            }
            
            val moviesJson = prefs.getString("xxx_movies_json", null)
            
            if (moviesJson.isNullOrEmpty()) {
                Log.d(TAG, "loadXxxFromDisk: Sem dados em disco")
                return false
            }
            
            val moviesList = mutableListOf<Movie>()
            val moviesArray = org.json.JSONArray(moviesJson)
            for (i in 0 until moviesArray.length()) {
                val obj = moviesArray.getJSONObject(i)
                moviesList.add(Movie(
                    streamId = obj.optInt("streamId", 0),
                    name = obj.optString("name", ""),
                    icon = obj.optString("icon", ""),
                    rating = obj.optString("rating").takeIf { it.isNotEmpty() },
                    plot = obj.optString("plot").takeIf { it.isNotEmpty() },
                    categoryId = obj.optString("categoryId", "0"),
                    categoryName = obj.optString("categoryName").takeIf { it.isNotEmpty() },
                    containerExtension = obj.optString("containerExtension", "mp4"),
                    genre = obj.optString("genre").takeIf { it.isNotEmpty() },
                    director = obj.optString("director").takeIf { it.isNotEmpty() },
                    cast = obj.optString("cast").takeIf { it.isNotEmpty() },
                    releaseDate = obj.optString("releaseDate").takeIf { it.isNotEmpty() }
                ))
            }
            
            xxxMoviesParsed = moviesList
            // The saved time is used, so the four days count from the save.
            xxxLastUpdate = timestamp
            
            Log.d(TAG, "loadXxxFromDisk: Carregado do disco - movies=${moviesList.size}")
            return moviesList.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "loadXxxFromDisk: Erro ao carregar", e)
            return false
        }
    }
    
    /**
     * Checks only the timestamp against four days. Missing movie data can still make
     * loadXxxFromDisk return false.
     */
    fun isXxxDiskCacheValid(context: android.content.Context): Boolean {
        val prefs = context.getSharedPreferences(XXX_PREFS_NAME, android.content.Context.MODE_PRIVATE)
        val timestamp = prefs.getLong(XXX_TIMESTAMP_KEY, 0L)
        val valid = System.currentTimeMillis() - timestamp < CACHE_TTL_MS
        Log.d(TAG, "isXxxDiskCacheValid: $valid (disk, age=${(System.currentTimeMillis() - timestamp) / 1000 / 60}min)")
        return valid
    }
    
    // ==================== KIDS ====================
    
    fun saveKidsToDisk(context: android.content.Context, movies: List<Movie>?, series: List<Series>?) {
        // Both arrays are written every time, so a null list is stored as "[]" rather than
        // removed.
        try {
            val editor = context.getSharedPreferences(KIDS_PREFS_NAME, android.content.Context.MODE_PRIVATE).edit()
            
            val moviesArray = org.json.JSONArray()
            movies?.forEach { movie ->
                moviesArray.put(org.json.JSONObject().apply {
                    put("streamId", movie.streamId)
                    put("name", movie.name)
                    put("icon", movie.icon)
                    put("rating", movie.rating ?: "")
                    put("plot", movie.plot ?: "")
                    put("categoryId", movie.categoryId)
                    put("categoryName", movie.categoryName ?: "")
                    put("containerExtension", movie.containerExtension)
                    put("genre", movie.genre ?: "")
                    put("director", movie.director ?: "")
                    put("cast", movie.cast ?: "")
                    put("releaseDate", movie.releaseDate ?: "")
                })
            }
            
            val seriesArray = org.json.JSONArray()
            series?.forEach { s ->
                seriesArray.put(org.json.JSONObject().apply {
                    put("seriesId", s.seriesId)
                    put("name", s.name)
                    put("cover", s.cover ?: "")
                    put("plot", s.plot ?: "")
                    put("cast", s.cast ?: "")
                    put("director", s.director ?: "")
                    put("genre", s.genre ?: "")
                    put("releaseDate", s.releaseDate ?: "")
                    put("rating", s.rating ?: "")
                    put("rating5based", s.rating5based ?: "")
                    put("youtubeTrailer", s.youtubeTrailer ?: "")
                    put("episodeRunTime", s.episodeRunTime ?: "")
                    put("categoryId", s.categoryId)
                    put("lastModified", s.lastModified ?: "")
                })
            }
            
            editor.putString("kids_movies_json", moviesArray.toString())
                .putString("kids_series_json", seriesArray.toString())
                .putLong(KIDS_TIMESTAMP_KEY, System.currentTimeMillis())
                .apply()
                
            Log.d(TAG, "saveKidsToDisk: Salvo em disco - movies=${movies?.size ?: 0}, series=${series?.size ?: 0}")
        } catch (e: Exception) {
            Log.e(TAG, "saveKidsToDisk: Erro ao salvar", e)
        }
    }
    
    /**
     * Returns false when the data is expired, when both strings are missing, or on a parse error.
     * Otherwise both lists are assigned, possibly empty, and the result is true when at least one
     * of them has items. Example: saved movies "[]" and two series give true, with
     * kidsMoviesParsed empty.
     */
    fun loadKidsFromDisk(context: android.content.Context): Boolean {
        try {
            val prefs = context.getSharedPreferences(KIDS_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            val timestamp = prefs.getLong(KIDS_TIMESTAMP_KEY, 0L)
            
            if (System.currentTimeMillis() - timestamp >= CACHE_TTL_MS) {
                Log.d(TAG, "loadKidsFromDisk: Cache expirado")
                return false
            }
            
            val moviesJson = prefs.getString("kids_movies_json", null)
            val seriesJson = prefs.getString("kids_series_json", null)
            
            if (moviesJson.isNullOrEmpty() && seriesJson.isNullOrEmpty()) {
                Log.d(TAG, "loadKidsFromDisk: Sem dados em disco")
                return false
            }
            
            val moviesList = mutableListOf<Movie>()
            if (!moviesJson.isNullOrEmpty()) {
                val moviesArray = org.json.JSONArray(moviesJson)
                for (i in 0 until moviesArray.length()) {
                    val obj = moviesArray.getJSONObject(i)
                    moviesList.add(Movie(
                        streamId = obj.optInt("streamId", 0),
                        name = obj.optString("name", ""),
                        icon = obj.optString("icon", ""),
                        rating = obj.optString("rating").takeIf { it.isNotEmpty() },
                        plot = obj.optString("plot").takeIf { it.isNotEmpty() },
                        categoryId = obj.optString("categoryId", "0"),
                        categoryName = obj.optString("categoryName").takeIf { it.isNotEmpty() },
                        containerExtension = obj.optString("containerExtension", "mp4"),
                        genre = obj.optString("genre").takeIf { it.isNotEmpty() },
                        director = obj.optString("director").takeIf { it.isNotEmpty() },
                        cast = obj.optString("cast").takeIf { it.isNotEmpty() },
                        releaseDate = obj.optString("releaseDate").takeIf { it.isNotEmpty() }
                    ))
                }
            }
            
            val seriesList = mutableListOf<Series>()
            if (!seriesJson.isNullOrEmpty()) {
                val seriesArray = org.json.JSONArray(seriesJson)
                for (i in 0 until seriesArray.length()) {
                    val obj = seriesArray.getJSONObject(i)
                    seriesList.add(Series(
                        seriesId = obj.optString("seriesId", "0"),
                        name = obj.optString("name", ""),
                        cover = obj.optString("cover", ""),
                        plot = obj.optString("plot").takeIf { it.isNotEmpty() },
                        cast = obj.optString("cast").takeIf { it.isNotEmpty() },
                        director = obj.optString("director").takeIf { it.isNotEmpty() },
                        genre = obj.optString("genre").takeIf { it.isNotEmpty() },
                        releaseDate = obj.optString("releaseDate").takeIf { it.isNotEmpty() },
                        rating = obj.optString("rating").takeIf { it.isNotEmpty() },
                        rating5based = obj.optString("rating5based").takeIf { it.isNotEmpty() },
                        youtubeTrailer = obj.optString("youtubeTrailer").takeIf { it.isNotEmpty() },
                        episodeRunTime = obj.optString("episodeRunTime").takeIf { it.isNotEmpty() },
                        categoryId = obj.optString("categoryId", "0"),
                        lastModified = obj.optString("lastModified").takeIf { it.isNotEmpty() }
                    ))
                }
            }
            
            // Assigned even when both lists are empty. isKidsCacheValid then passes, because the
            // lists are non-null.
            kidsMoviesParsed = moviesList
            kidsSeriesParsed = seriesList
            kidsLastUpdate = timestamp
            
            Log.d(TAG, "loadKidsFromDisk: Carregado do disco - movies=${moviesList.size}, series=${seriesList.size}")
            return moviesList.isNotEmpty() || seriesList.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "loadKidsFromDisk: Erro ao carregar", e)
            return false
        }
    }
    
    /**
     * Checks only the timestamp against four days; the stored lists may still be empty.
     */
    fun isKidsDiskCacheValid(context: android.content.Context): Boolean {
        val prefs = context.getSharedPreferences(KIDS_PREFS_NAME, android.content.Context.MODE_PRIVATE)
        val timestamp = prefs.getLong(KIDS_TIMESTAMP_KEY, 0L)
        val valid = System.currentTimeMillis() - timestamp < CACHE_TTL_MS
        Log.d(TAG, "isKidsDiskCacheValid: $valid (disk, age=${(System.currentTimeMillis() - timestamp) / 1000 / 60}min)")
        return valid
    }
}
