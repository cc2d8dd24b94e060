/*
 * Keeps a "continue watching" list of movie and series progress on the device, stored as one JSON
 * string in SharedPreferences, and mirrors it to a remote HTTP API. Every local write goes through
 * saveItems, which sorts the list newest first and keeps at most MAX_ITEMS entries. Every read
 * goes through getItemsLocal, which returns an empty list when the JSON is missing or unreadable.
 * The public save and remove methods change local storage first, then call the cloud only when
 * AuthRepository returns a non-empty username; adult movies stay local. syncFromCloud fetches the
 * cloud list, merges it over the local one (cloud entries win) and stores the result, falling back
 * to the local list on any failure.
 */
package com.Brileren.supremoplay

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class ContinueWatchingService(private val context: Context) {
    /**
     * One list entry. For a series entry, movieId and episodeId both hold the episode id, and
     * seriesId names the show; the list keeps at most one entry per series.
     */
    data class ContinueWatchingItem(
        val movieId: String,
        val title: String,
        val positionMs: Int,
        val durationMs: Int,
        val updatedAt: Long,
        val imageUrl: String? = null,
        val backdropUrl: String? = null,
        val containerExtension: String = "mp4",
        val isSeries: Boolean = false,
        val seriesId: String? = null,
        val seasonNum: Int? = null,
        val episodeNum: Int? = null,
        val episodeId: String? = null,
        val isAdult: Boolean = false  // ✅ Flag de conteúdo adulto
    )

    /**
     * All entries live under the single key KEY_MOVIES, so each change reads, rewrites and stores
     * the whole list.
     */
    private val prefs = context.getSharedPreferences("continue_watching", Context.MODE_PRIVATE)
    /** Whole numbers in the cloud's list are read as Long, so their text has no decimal point. */
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    /**
     * A single client serves every cloud call; its 10-second connect and read limits bound how
     * long an IO-dispatcher call can block.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val KEY_MOVIES = "continue_watching_movies_v1"
        /**
         * The cap is applied on every local save and again after a cloud sync.
         */
        private const val MAX_ITEMS = 50

        private const val BASE_URL = "https://streaming.example/api"
    }
    /**
     * Posts session, username, device id and movie id to the delete endpoint. It returns without
     * sending when there is no cloud session. It ignores the response and swallows every
     * exception, so the caller cannot tell whether the removal succeeded.
     */
    private suspend fun removeMovieProgressCloud(username: String, movieId: String) {
        withContext(Dispatchers.IO) {
            try {
                val authRepository = AuthRepository(context)
                val session = authRepository.getCloudSession() ?: return@withContext
                val deviceId = authRepository.getDeviceId()

                val formBody = FormBody.Builder()
                    .add("session", session)
                    .add("username", username)
                    .add("device_id", deviceId)
                    .add("movie_id", movieId)
                    .build()

                val request = Request.Builder()
                    .url("$BASE_URL/continue_delete_movie.php")
                    .post(formBody)
                    .build()

                // execute() blocks, which is why the call runs on Dispatchers.IO; use closes the
                // response even though its body is never read.
                httpClient.newCall(request).execute().use { }
            } catch (_: Exception) { }
        }
    }

    /**
     * Sorts the caller's list in place by updatedAt, newest first, and keeps the first 50, so with
     * 51 entries the oldest one is dropped. apply() updates the in-memory preferences at once, so
     * a later getItemsLocal sees the change before the disk write ends.
     */
    private fun saveItems(items: MutableList<ContinueWatchingItem>) {
        items.sortByDescending { it.updatedAt }
        val trimmed = items.take(MAX_ITEMS)
        val json = gson.toJson(trimmed)
        prefs.edit().putString(KEY_MOVIES, json).apply()
    }

    /**
     * Parses the stored JSON on every call, so each caller gets its own list. A missing key or any
     * parse error yields an empty list rather than an exception.
     */
    fun getItemsLocal(): List<ContinueWatchingItem> {
        val json = prefs.getString(KEY_MOVIES, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<ContinueWatchingItem>>() {}.type
            gson.fromJson<List<ContinueWatchingItem>>(json, type)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * isAdult is set only by local movie saves; series entries and entries pulled from the cloud
     * always have false.
     */
    fun getItemsLocalAdult(): List<ContinueWatchingItem> {
        return getItemsLocal().filter { it.isAdult }
    }

    fun getItemsLocalNonAdult(): List<ContinueWatchingItem> {
        return getItemsLocal().filter { !it.isAdult }
    }

    /**
     * Drops every entry whose movieId matches, without checking isSeries, so a series entry whose
     * episode id equals the argument is removed too.
     */
    fun removeItem(movieId: String) {
        val items = getItemsLocal().toMutableList()
        items.removeAll { it.movieId == movieId }
        saveItems(items)
    }

    /**
     * Local removal happens first and does not wait on the network. The cloud call needs both a
     * non-empty username and a cloud session.
     */
    suspend fun removeMovieEverywhere(movieId: String) {
        removeItem(movieId)
        val authRepository = AuthRepository(context)
        val username = authRepository.getUsername()
        if (!username.isNullOrEmpty()) {
            removeMovieProgressCloud(username, movieId)
        }
    }

    /**
     * Saves locally with the adult flag, then sends non-adult progress to the cloud when a user is
     * known.
     */
    suspend fun saveMovieProgress(movieId: String, title: String, positionMs: Int, durationMs: Int, imageUrl: String? = null, backdropUrl: String? = null, isAdult: Boolean = false) {
        saveMovieProgressLocal(movieId, title, positionMs, durationMs, imageUrl, backdropUrl, isAdult)
        
        // Conteúdo adulto nunca sincroniza na nuvem
        if (isAdult) return
        
        val authRepository = AuthRepository(context)
        val username = authRepository.getUsername()
        if (!username.isNullOrEmpty()) {
            saveMovieProgressCloud(username, movieId, title, positionMs, durationMs, imageUrl, backdropUrl)
        }
    }

    /**
     * Null image and backdrop URLs are sent as empty strings. Errors are swallowed, and no
     * response is checked.
     */
    suspend fun saveMovieProgressCloud(username: String, movieId: String, title: String, positionMs: Int, durationMs: Int, imageUrl: String? = null, backdropUrl: String? = null) {
        withContext(Dispatchers.IO) {
            try {
                val authRepository = AuthRepository(context)
                val session = authRepository.getCloudSession() ?: return@withContext
                val deviceId = authRepository.getDeviceId()

                val formBody = FormBody.Builder()
                    .add("session", session)
                    .add("username", username)
                    .add("device_id", deviceId)
                    .add("movie_id", movieId)
                    .add("title", title)
                    .add("position_ms", positionMs.toString())
                    .add("duration_ms", durationMs.toString())
                    .add("image_url", imageUrl ?: "")
                    .add("backdrop_url", backdropUrl ?: "")
                    .build()

                val request = Request.Builder()
                    .url("$BASE_URL/continue_save_movie.php")
                    .post(formBody)
                    .build()

                httpClient.newCall(request).execute().use { }
            } catch (_: Exception) { }
        }
    }

    /**
     * The guard drops empty ids and non-positive durations, which also keeps the division below
     * from dividing by zero.
     */
    fun saveMovieProgressLocal(movieId: String, title: String, positionMs: Int, durationMs: Int, imageUrl: String? = null, backdropUrl: String? = null, isAdult: Boolean = false) {
        if (movieId.isEmpty() || durationMs <= 0) return

        // toInt truncates, so 5,639,999 of 6,000,000 ms is 93.99 and becomes 93, which is saved as
        // progress. A position equal to or past the duration is also saved as an ordinary entry.
        val percent = (positionMs.toFloat() / durationMs.toFloat() * 100).toInt()
        // A position at 94% or more, but still short of the duration, counts as finished: the
        // movie's earlier entry is removed. For example, 5,640,000 of 6,000,000 ms is 94%.
        if (percent >= 94 && positionMs < durationMs) {
            // Only movie entries are filtered out, so a series entry with the same id stays.
            saveItems(getItemsLocal().filterNot { it.movieId == movieId && !it.isSeries }.toMutableList())
            return
        }

        val items = getItemsLocal().toMutableList()
        val now = System.currentTimeMillis()
        val item = ContinueWatchingItem(movieId = movieId, title = title, positionMs = positionMs, durationMs = durationMs, updatedAt = now, imageUrl = imageUrl, backdropUrl = backdropUrl, isAdult = isAdult)
        // An existing movie entry is replaced in place; its fresh updatedAt moves it to the front
        // when saveItems sorts.
        val existingIndex = items.indexOfFirst { it.movieId == movieId && !it.isSeries }
        if (existingIndex >= 0) items[existingIndex] = item else items.add(item)
        saveItems(items)
    }

    /**
     * Series saves have no adult check, so they go to the cloud whenever a username exists;
     * backdropUrl stays local.
     */
    suspend fun saveSeriesProgress(seriesId: String, episodeId: String, title: String, positionMs: Int, durationMs: Int, imageUrl: String? = null, backdropUrl: String? = null, seasonNum: Int, episodeNum: Int) {
        saveSeriesProgressLocal(seriesId, episodeId, title, positionMs, durationMs, imageUrl, backdropUrl, seasonNum, episodeNum)
        
        val authRepository = AuthRepository(context)
        val username = authRepository.getUsername()
        if (!username.isNullOrEmpty()) {
            // Takes the text before the first " - ", so "Show - S01E02" is sent as "Show". A title
            // without " - " is sent whole.
            val realSeriesName = title.substringBefore(" - ").trim()
            saveSeriesProgressCloud(username, seriesId, episodeId, realSeriesName, seasonNum, episodeNum, positionMs, durationMs, imageUrl)
        }
    }

    /**
     * Posts episode progress with an empty episode title. The success log runs once any response
     * arrives, because the status code is not read. Exceptions are logged and not rethrown.
     */
    suspend fun saveSeriesProgressCloud(username: String, seriesId: String, episodeId: String, seriesName: String, seasonNum: Int, episodeNum: Int, positionMs: Int, durationMs: Int, imageUrl: String? = null) {
        withContext(Dispatchers.IO) {
            try {
                val authRepository = AuthRepository(context)
                val session = authRepository.getCloudSession() ?: return@withContext
                val deviceId = authRepository.getDeviceId()

                val formBody = FormBody.Builder()
                    .add("session", session)
                    .add("username", username)
                    .add("device_id", deviceId)
                    .add("series_id", seriesId)
                    .add("episode_id", episodeId)
                    .add("series_name", seriesName)
                    .add("season", seasonNum.toString())
                    .add("episode", episodeNum.toString())
                    .add("position_ms", positionMs.toString())
                    .add("duration_ms", durationMs.toString())
                    .add("image_url", imageUrl ?: "")
                    .add("episode_title", "")
                    .build()

                val request = Request.Builder()
                    .url("$BASE_URL/continue_save_series.php")
                    .post(formBody)
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    android.util.Log.d("ContinueWatching", "✅ Série salva na nuvem: $seriesName S$seasonNum E$episodeNum")
                }
            } catch (e: Exception) {
                android.util.Log.e("ContinueWatching", "❌ Erro ao salvar série na nuvem", e)
            }
        }
    }

    fun saveSeriesProgressLocal(seriesId: String, episodeId: String, title: String, positionMs: Int, durationMs: Int, imageUrl: String? = null, backdropUrl: String? = null, seasonNum: Int, episodeNum: Int) {
        // Same guard as the movie path: blank ids or a non-positive duration leave the list
        // untouched.
        if (seriesId.isEmpty() || episodeId.isEmpty() || durationMs <= 0) return

        val percent = (positionMs.toFloat() / durationMs.toFloat() * 100).toInt()
        // Unlike movies, an almost-finished episode removes nothing; the series' earlier entry
        // stays as it was.
        if (percent >= 94 && positionMs < durationMs) return

        val items = getItemsLocal().toMutableList()
        val now = System.currentTimeMillis()
        val item = ContinueWatchingItem(movieId = episodeId, title = title, positionMs = positionMs, durationMs = durationMs, updatedAt = now, imageUrl = imageUrl, backdropUrl = backdropUrl, isSeries = true, seriesId = seriesId, seasonNum = seasonNum, episodeNum = episodeNum, episodeId = episodeId)
        // Matching is by seriesId, not episode, so saving episode 5 replaces the stored entry for
        // episode 3 of the same show.
        val existingIndex = items.indexOfFirst { it.isSeries && it.seriesId == seriesId }
        if (existingIndex >= 0) items[existingIndex] = item else items.add(item)
        saveItems(items)
    }

    /**
     * Sends credentials as query parameters. On any failure path (no session, non-2xx status,
     * empty body, ok not true, or an exception) it returns the local list and leaves storage
     * unchanged.
     */
    suspend fun syncFromCloud(username: String): List<ContinueWatchingItem> {
        return withContext(Dispatchers.IO) {
            try {
                val authRepository = AuthRepository(context)
                val session = authRepository.getCloudSession() ?: return@withContext getItemsLocal()
                val deviceId = authRepository.getDeviceId()

                // Parâmetros codificados na query
                val url = "$BASE_URL/continue_list.php".toHttpUrl().newBuilder()
                    .addQueryParameter("session", session)
                    .addQueryParameter("username", username)
                    .addQueryParameter("device_id", deviceId)
                    .build()
                val request = Request.Builder().url(url).get().build()

                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext getItemsLocal()
                    val body = response.body?.string() ?: return@withContext getItemsLocal()
                    @Suppress("UNCHECKED_CAST")
                    val result = gson.fromJson(body, Map::class.java) as Map<String, Any>
                    // Only a JSON boolean true passes; "true" as a string or 1 as a number falls
                    // back to local.
                    if (result["ok"] != true) return@withContext getItemsLocal()

                    val cloudItems = mutableListOf<ContinueWatchingItem>()
                    
                    // Processar filmes
                    val movies = result["movies"] as? List<*> ?: emptyList<Any>()
                    for (m in movies) {
                        try {
                            @Suppress("UNCHECKED_CAST")
                            val map = m as Map<String, Any>
                            // A missing numeric field becomes the text "null", which toIntOrNull
                            // turns into 0. Cloud movies arrive with no backdrop and isAdult
                            // false.
                            cloudItems.add(ContinueWatchingItem(
                                movieId = map["movie_id"].toString(),
                                title = map["title"].toString(),
                                positionMs = map["position_ms"].toString().toIntOrNull() ?: 0,
                                durationMs = map["duration_ms"].toString().toIntOrNull() ?: 0,
                                updatedAt = map["updated_at"].toString().toLongOrNull() ?: 0,
                                imageUrl = map["image_url"]?.toString()
                            ))
                        } catch (_: Exception) {}
                    }
                    
                    // Processar séries
                    val series = result["series"] as? List<*> ?: emptyList<Any>()
                    // Season and episode are read from season_num and episode_num, which differ
                    // from the season and episode field names posted on save.
                    for (s in series) {
                        try {
                            @Suppress("UNCHECKED_CAST")
                            val map = s as Map<String, Any>
                            cloudItems.add(ContinueWatchingItem(
                                movieId = map["episode_id"].toString(),
                                title = map["title"].toString(),
                                positionMs = map["position_ms"].toString().toIntOrNull() ?: 0,
                                durationMs = map["duration_ms"].toString().toIntOrNull() ?: 0,
                                updatedAt = map["updated_at"].toString().toLongOrNull() ?: 0,
                                imageUrl = map["image_url"]?.toString(),
                                isSeries = true,
                                seriesId = map["series_id"]?.toString(),
                                seasonNum = map["season_num"]?.toString()?.toIntOrNull(),
                                episodeNum = map["episode_num"]?.toString()?.toIntOrNull(),
                                episodeId = map["episode_id"]?.toString()
                            ))
                        } catch (_: Exception) {}
                    }

                    // Merge local + cloud (item da nuvem sobrescreve o local)
                    val merged = mutableMapOf<String, ContinueWatchingItem>()
                    (getItemsLocal() + cloudItems).forEach { item ->
                        // ✅ Série: usar seriesId como chave
                        // ✅ Filme: usar movieId como chave
                        val key = if (item.isSeries && item.seriesId != null) {
                            "S:${item.seriesId}"
                        } else {
                            "M:${item.movieId}"
                        }
                        // Local entries are added first and cloud entries second, so on the same
                        // key the cloud entry wins whatever its updatedAt. Local entry S:10 at
                        // episode 3 and cloud S:10 at episode 5 leave episode 5. Local-only keys
                        // survive the merge.
                        merged[key] = item
                    }

                    // saveItems sorts and trims again; the list returned here already has the same
                    // order and size as the one stored.
                    val syncedItems = merged.values.sortedByDescending { it.updatedAt }.take(MAX_ITEMS)
                    saveItems(syncedItems.toMutableList())
                    syncedItems
                }
            } catch (e: Exception) {
                // Covers network errors and JSON that cannot be read as a map.
                getItemsLocal()
            }
        }
    }
}
