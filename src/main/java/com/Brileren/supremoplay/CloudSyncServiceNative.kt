/*
 * Wraps a small JSON-over-HTTP API. Three open GET calls return app-wide branding, colours and
 * category id lists. Continue-watching, favourites and PIN calls go through userGet or userPost,
 * which first build session, username and device_id and return null when there is no session.
 * Every request ends in execute, which turns a non-2xx status, a non-object body or a rejecting
 * "ok" field into null, and get and userPost turn thrown exceptions into a logged null as well.
 * Public methods therefore see only a JsonObject or null, and map null to null, false or a failed
 * Result; userPinHas alone throws.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The maker's cloud API (same base as ContinueWatchingService): branding, theme colours and app
 * categories for everyone; continue watching, favourites and the parental PIN per user. Per-user
 * calls carry session, username and device_id like ContinueWatchingService; without a cloud
 * session nothing is sent. Every call runs on the IO dispatcher.
 */
class CloudSyncServiceNative(private val context: Context) {

    /**
     * fetchAppBranding fills logoUrl and backgroundUrl with empty strings when the reply lacks
     * them; the other two fields stay null.
     */
    data class Branding(
        val logoUrl: String,
        val backgroundUrl: String,
        val moviesSeriesBackgroundUrl: String?,
        val updatedAt: String?
    )

    /**
     * Colour strings exactly as the cloud sends them; fetchAppColors gives every missing key a
     * fixed default, so no field is ever null.
     */
    data class AppColors(
        val primary: String,
        val focusBorder: String,
        val fallbackBorder: String,
        val accent: String
    )

    /** Panel category ids of each section. */
    data class AppCategories(
        val kidsMovies: List<String>,
        val kidsSeries: List<String>,
        val xxxMovies: List<String>,
        val xxxSeries: List<String>,
        val xxxChannels: List<String>
    )

    /**
     * One client is shared by all calls. A connect or read taking longer than 10 s throws, and get
     * and userPost log that and turn it into null.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    companion object {
        private const val TAG = "CloudSyncServiceNative"
        /**
         * Every endpoint path is appended to this after a slash, for both GET and POST.
         */
        private const val BASE_URL = "https://streaming.example/api"
    }

    // ==================== APP (sem sessão) ====================

    suspend fun fetchAppBranding(): Branding? {
        // A null from get (network error, HTTP error or ok:false) returns no Branding at all,
        // rather than one with empty URLs.
        val o = get("app_branding.php", emptyMap()) ?: return null
        return Branding(
            logoUrl = o.str("logo_url") ?: "",
            backgroundUrl = o.str("background_url") ?: "",
            moviesSeriesBackgroundUrl = o.str("movies_series_background_url"),
            updatedAt = o.str("updated_at")
        )
    }

    suspend fun fetchAppColors(): AppColors? {
        val o = get("app_colors.php", emptyMap()) ?: return null
        // Missing keys keep the ColorManager defaults.
        return AppColors(
            primary = o.str("primary") ?: "FFD4AF37",
            focusBorder = o.str("focus_border") ?: "FFD4AF37",
            fallbackBorder = o.str("fallback_border") ?: "55FFFFFF",
            accent = o.str("accent") ?: "FFD4AF37"
        )
    }

    suspend fun fetchAppCategories(): AppCategories? {
        val o = get("app_categories.php", emptyMap()) ?: return null
        // Each list comes from ids, so a missing or non-array key gives an empty list, and object,
        // array or JSON null entries are dropped.
        return AppCategories(
            kidsMovies = o.ids("kids_movies"),
            kidsSeries = o.ids("kids_series"),
            xxxMovies = o.ids("xxx_movies"),
            xxxSeries = o.ids("xxx_series"),
            xxxChannels = o.ids("xxx_channels")
        )
    }

    // ==================== CONTINUE ASSISTINDO ====================

    /**
     * continue_list.php. Series entries are keyed by series id (season/episode say where to
     * resume); null when there is no session or the call fails.
     */
    suspend fun fetchContinueList(username: String): ContinueListResult? {
        // A missing session or a failed call gives null here, while a reply with empty arrays
        // gives a result with two empty lists.
        val o = userGet("continue_list.php", username) ?: return null
        // Entries that are not objects or lack movie_id are skipped one by one instead of failing
        // the whole list.
        val movies = o.array("movies").mapNotNull { e ->
            val m = e as? JsonObject ?: return@mapNotNull null
            val id = m.str("movie_id") ?: return@mapNotNull null
            ContinueItem(
                id = id,
                isSeries = false,
                title = m.str("title") ?: "",
                subtitle = null,
                imageUrl = m.str("image_url")?.takeIf { it.isNotEmpty() },
                backdropUrl = m.str("backdrop_url")?.takeIf { it.isNotEmpty() },
                positionMs = m.str("position_ms")?.toDoubleOrNull()?.toLong() ?: 0L,
                durationMs = m.str("duration_ms")?.toDoubleOrNull()?.toLong() ?: 0L
            )
        }
        val series = o.array("series").mapNotNull { e ->
            val s = e as? JsonObject ?: return@mapNotNull null
            val id = s.str("series_id") ?: return@mapNotNull null
            // Season and episode parse like positions but stay null when they are missing or
            // unparsable.
            val season = s.str("season_num")?.toDoubleOrNull()?.toInt()
            val episode = s.str("episode_num")?.toDoubleOrNull()?.toInt()
            // A subtitle is set only when both numbers are present, e.g. season 2 and episode 5
            // give "T2 | E5".
            ContinueItem(
                id = id,
                isSeries = true,
                title = s.str("title") ?: "",
                subtitle = if (season != null && episode != null) "T$season | E$episode" else null,
                imageUrl = s.str("image_url")?.takeIf { it.isNotEmpty() },
                positionMs = s.str("position_ms")?.toDoubleOrNull()?.toLong() ?: 0L,
                durationMs = s.str("duration_ms")?.toDoubleOrNull()?.toLong() ?: 0L,
                season = season,
                episode = episode
            )
        }
        return ContinueListResult(series = series, movies = movies)
    }

    /**
     * Adapts fetchContinueList for callers that use Result. A missing session and a failed call
     * become the same IOException failure, so the two cannot be told apart.
     */
    suspend fun getContinueMovies(username: String): Result<ContinueListResult> =
        fetchContinueList(username)?.let { Result.success(it) }
            ?: Result.failure(IOException("Continue Assistindo indisponível"))

    /**
     * True only means the request was sent and the reply was not rejected by execute; nothing else
     * in the reply is read. The same holds for the other write calls below.
     */
    suspend fun deleteMovieProgress(username: String, movieId: String): Boolean =
        userPost("continue_delete_movie.php", username, mapOf("movie_id" to movieId)) != null

    suspend fun deleteSeriesProgress(username: String, seriesId: String): Boolean =
        userPost("continue_delete_series.php", username, mapOf("series_id" to seriesId)) != null

    // ==================== FAVORITOS ====================

    suspend fun fetchFavorites(username: String): FavoritesListResult? {
        val o = userGet("favorites_list.php", username) ?: return null
        // A local helper, so movies and series share one parser: entries without an id are skipped
        // and a missing title becomes an empty string.
        fun items(key: String, isSeries: Boolean) = o.array(key).mapNotNull { e ->
            val f = e as? JsonObject ?: return@mapNotNull null
            val id = f.str("id") ?: return@mapNotNull null
            FavoriteItem(id = id, isSeries = isSeries, title = f.str("title") ?: "", createdAt = f.str("created_at"))
        }
        return FavoritesListResult(series = items("series", true), movies = items("movies", false))
    }

    suspend fun addSeriesFavorite(username: String, seriesId: String, title: String): Boolean =
        userPost("favorite_add_series.php", username, mapOf("series_id" to seriesId, "title" to title)) != null

    suspend fun removeSeriesFavorite(username: String, seriesId: String): Boolean =
        userPost("favorite_remove_series.php", username, mapOf("series_id" to seriesId)) != null

    suspend fun addMovieFavorite(username: String, movieId: String, title: String): Boolean =
        userPost("favorite_add_movie.php", username, mapOf("movie_id" to movieId, "title" to title)) != null

    suspend fun removeMovieFavorite(username: String, movieId: String): Boolean =
        userPost("favorite_remove_movie.php", username, mapOf("movie_id" to movieId)) != null

    // ==================== PIN PARENTAL ====================

    /**
     * Throws when the cloud cannot answer, so a failed check never counts as "no PIN yet".
     */
    suspend fun userPinHas(username: String): Boolean {
        val o = userGet("user_pin_has.php", username) ?: throw IOException("Não foi possível verificar o PIN")
        // has_pin must be a primitive that Gson reads as true (JSON true or the text "true"). A
        // missing field, a null or anything else gives false.
        return o.get("has_pin")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    }

    suspend fun userPinSet(username: String, pin: String): Boolean =
        userPost("user_pin_set.php", username, mapOf("pin" to pin)) != null

    /** A refused PIN and a failed call both give false. */
    suspend fun userPinVerify(username: String, pin: String): Boolean {
        val o = userPost("user_pin_verify.php", username, mapOf("pin" to pin)) ?: return false
        // Same reading as has_pin: only a primitive that Gson reads as true counts as a valid PIN.
        return o.get("valid")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    }

    /**
     * Sends the same request as userPinVerify and returns the same result.
     */
    suspend fun userPinValidate(username: String, pin: String): Boolean = userPinVerify(username, pin)

    // ==================== HTTP ====================

    private suspend fun get(path: String, params: Map<String, String>): JsonObject? = withContext(Dispatchers.IO) {
        // toHttpUrl throws on a malformed URL and execute throws on I/O or JSON errors; the catch
        // turns all of these into a logged null.
        try {
            val url = "$BASE_URL/$path".toHttpUrl().newBuilder().apply {
                // addQueryParameter percent-encodes each value, so a username containing spaces or
                // & is sent intact.
                params.forEach { (k, v) -> addQueryParameter(k, v) }
            }.build()
            execute(Request.Builder().url(url).get().build())
        } catch (e: Exception) {
            Log.w(TAG, "GET $path: ${e.message}")
            null
        }
    }

    private suspend fun userGet(path: String, username: String): JsonObject? {
        // Same no-session rule as userPost; here the three user params travel in the query string.
        val params = userParams(username) ?: return null
        return get(path, params)
    }

    /** POST with session, username and device_id plus the given fields; null on any failure. */
    private suspend fun userPost(path: String, username: String, fields: Map<String, String>): JsonObject? {
        // Checked before switching to IO, so a missing session returns null with no network call
        // and no log line.
        val params = userParams(username) ?: return null
        return withContext(Dispatchers.IO) {
            try {
                // If a field repeats a user param name, params + fields keeps the field's value,
                // because the right-hand map wins on duplicate keys.
                val form = FormBody.Builder().apply {
                    (params + fields).forEach { (k, v) -> add(k, v) }
                }.build()
                execute(Request.Builder().url("$BASE_URL/$path").post(form).build())
            } catch (e: Exception) {
                Log.w(TAG, "POST $path: ${e.message}")
                null
            }
        }
    }

    /** session, username and device_id, or null without a cloud session. */
    private fun userParams(username: String): Map<String, String>? {
        // Built on the calling thread, before get or userPost switches to IO, so the session
        // lookup does not run on the IO dispatcher.
        val authRepository = AuthRepository(context)
        val session = authRepository.getCloudSession() ?: return null
        return mapOf("session" to session, "username" to username, "device_id" to authRepository.getDeviceId())
    }

    /** The reply as a JSON object, or null for an HTTP error or "ok": false. */
    private fun execute(request: Request): JsonObject? {
        // use closes the response on every return path, including the early nulls.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "${request.url.encodedPath}: HTTP ${response.code}")
                return null
            }
            // Reads the whole body into memory; a missing body gives null.
            val body = response.body?.string() ?: return null
            // Valid JSON that is not an object, such as a bare array, gives null; invalid JSON
            // throws and is caught by the caller's try.
            val o = JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val ok = o.get("ok")
            // Any primitive "ok" that Gson does not read as true (false, 0) rejects the reply,
            // while a reply without "ok" is accepted, e.g. {"has_pin":true} passes.
            if (ok != null && ok.isJsonPrimitive && !ok.asBoolean) return null
            return o
        }
    }

    /** Ids as strings, whether the cloud sends them as numbers or strings. */
    private fun JsonObject.ids(key: String): List<String> =
        array(key).mapNotNull { e: JsonElement -> if (e.isJsonPrimitive) e.asString else null }
}

/** The field as text (a number too); null when it is missing, null or not a single value. */
internal fun JsonObject.str(key: String): String? {
    val e = get(key) ?: return null
    // A number or boolean comes back as text, e.g. 90500 gives "90500" and true gives "true";
    // objects and arrays give null rather than their JSON.
    return if (e.isJsonNull || !e.isJsonPrimitive) null else e.asString
}

/** The field's array; empty when it is missing or not an array. */
internal fun JsonObject.array(key: String): JsonArray {
    val e = get(key)
    // On a mismatch a new empty JsonArray is returned, so callers can map over it without null
    // checks.
    return if (e != null && e.isJsonArray) e.asJsonArray else JsonArray()
}
