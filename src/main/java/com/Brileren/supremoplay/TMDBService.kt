/*
 * Looks up movies and series on TMDB and maps the replies into small result types or plain values.
 * Each public lookup first runs search or searchId, which cleans the panel title and takes the
 * first hit. It then may make one or two more calls to request for details, images or an episode.
 * request reads the API key anew each time, adds api_key and language pt-BR to every URL, and
 * turns any failure into null. image builds full image URLs from TMDB paths, and one lazily built
 * OkHttp client in the companion is shared by all instances.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Artwork and details from TMDB (API v3), looked up by the title the panel gives. Every lookup
 * returns null when TMDB finds nothing, refuses the key (string resource tmdb_api_key) or cannot
 * be reached; the screens then keep the panel's own data.
 */
class TMDBService {

    /**
     * Text fields are null when TMDB leaves them blank or missing. genres and cast are empty lists
     * instead, and cast holds at most five names.
     */
    data class MovieDetailInfo(
        val backdropUrl: String?,
        val logoUrl: String?,
        val tagline: String?,
        val releaseDate: String?,
        val runtime: Int?,
        val voteAverage: Double?,
        val overview: String?,
        val genres: List<String>,
        val cast: List<String>
    )

    /**
     * id is the TMDB series id found by the search, not the panel's id.
     */
    data class SeriesDetailInfo(
        val id: Int,
        val backdropUrl: String?
    )

    companion object {
        private const val TAG = "TMDBService"
        private const val API_URL = "https://api.themoviedb.org/3"
        private const val IMAGE_URL = "https://image.tmdb.org/t/p"
        private const val LANGUAGE = "pt-BR"

        private val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
        }

        /**
         * The key is a resource, and callers make this service without a Context, so it is read
         * through the running application, at each request.
         */
        private val apiKey: String?
            get() = try {
                // Reaches the running Application through ActivityThread.currentApplication by
                // reflection, since there is no Context here. Any exception on this path is logged
                // and gives null, and then every request returns null without touching the
                // network.
                val app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null) as? Context
                // A key that is blank after trimming counts as absent.
                app?.getString(R.string.tmdb_api_key)?.trim()?.takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                Log.w(TAG, "Chave TMDB indisponível: ${e.message}")
                null
            }

        /**
         * Matches 1900–2099 only as a whole word. extractYear keeps the last match, so "Duna 1984
         * (2021)" gives 2021, not 1984.
         */
        private val YEAR = Regex("""\b(19\d{2}|20\d{2})\b""")
    }

    /** The release year in a panel title, e.g. 2019 in "O Último Farol (2019)". */
    fun extractYear(name: String): Int? = YEAR.findAll(name).lastOrNull()?.value?.toIntOrNull()

    // ==================== FILMES ====================

    suspend fun getMovieDetails(name: String, year: Int?): MovieDetailInfo? {
        // Two requests: the search, then the details with credits and images appended in the same
        // call. include_image_language "pt,en,null" also returns logos that have no language,
        // which logoFrom needs for its last fallback.
        val id = searchId("movie", name, year) ?: return null
        val d = request("movie/$id", mapOf(
            "append_to_response" to "credits,images",
            "include_image_language" to "pt,en,null"
        )) ?: return null
        return MovieDetailInfo(
            backdropUrl = image("w1280", d.str("backdrop_path")),
            logoUrl = logo(d),
            tagline = d.str("tagline")?.takeIf { it.isNotBlank() },
            releaseDate = d.str("release_date")?.takeIf { it.isNotBlank() },
            runtime = d.get("runtime")?.takeIf { it.isJsonPrimitive }?.asInt?.takeIf { it > 0 },
            voteAverage = d.get("vote_average")?.takeIf { it.isJsonPrimitive }?.asDouble,
            overview = d.str("overview")?.takeIf { it.isNotBlank() },
            genres = d.array("genres").mapNotNull { (it as? JsonObject)?.str("name") },
            cast = castNames(d)
        )
    }

    suspend fun getBackdropUrl(title: String): String? {
        // The year comes from the title itself: "O Último Farol (2019)" searches "O Último Farol"
        // with year=2019.
        val result = search("movie", title, extractYear(title)) ?: return null
        return image("w1280", result.str("backdrop_path"))
    }

    // ==================== SÉRIES ====================

    suspend fun getSeriesBackdropUrl(title: String): String? {
        // Series searches never pass a year, so a remake can match an older series with the same
        // name.
        val result = search("tv", title, null) ?: return null
        return image("w1280", result.str("backdrop_path"))
    }

    suspend fun getSeriesDetails(title: String): SeriesDetailInfo? {
        val id = searchId("tv", title, null) ?: return null
        // A second request is needed because the search result lacks the detail fields, and it
        // uses the id found above.
        val d = request("tv/$id", emptyMap()) ?: return null
        return SeriesDetailInfo(id = id, backdropUrl = image("w1280", d.str("backdrop_path")))
    }

    suspend fun getSeriesLogoUrl(name: String): String? {
        val id = searchId("tv", name, null) ?: return null
        // Logos come from their own images endpoint here, unlike movies, where images are appended
        // to the details call.
        val images = request("tv/$id/images", mapOf("include_image_language" to "pt,en,null")) ?: return null
        return logoFrom(images)
    }

    /**
     * Keys: backdrop, releaseYear, genres, plot, creators, cast (String) and rating (Double);
     * null when TMDB has no such series.
     */
    suspend fun getSeriesMetadata(name: String): Map<String, Any>? {
        // Only keys with a value are put in the map. A series that TMDB finds but that has none of
        // these fields gives an empty map, not null.
        val id = searchId("tv", name, null) ?: return null
        val d = request("tv/$id", mapOf("append_to_response" to "credits")) ?: return null
        val out = mutableMapOf<String, Any>()
        image("w1280", d.str("backdrop_path"))?.let { out["backdrop"] = it }
        // A date such as YYYY-MM-DD yields its first four characters. A shorter string is dropped,
        // so releaseYear is always four characters.
        d.str("first_air_date")?.take(4)?.takeIf { it.length == 4 }?.let { out["releaseYear"] = it }
        d.array("genres").mapNotNull { (it as? JsonObject)?.str("name") }
            .takeIf { it.isNotEmpty() }?.let { out["genres"] = it.joinToString(", ") }
        d.get("vote_average")?.takeIf { it.isJsonPrimitive }?.asDouble?.let { out["rating"] = it }
        d.str("overview")?.takeIf { it.isNotBlank() }?.let { out["plot"] = it }
        d.array("created_by").mapNotNull { (it as? JsonObject)?.str("name") }
            .takeIf { it.isNotEmpty() }?.let { out["creators"] = it.joinToString(", ") }
        castNames(d).takeIf { it.isNotEmpty() }?.let { out["cast"] = it.joinToString(", ") }
        return out
    }

    /** The still of that episode, or the series poster when season or episode is unknown. */
    suspend fun searchSeriesEpisodePoster(title: String, season: Int?, episode: Int?): String? {
        val result = search("tv", title, null) ?: return null
        // Without both numbers, the result is the poster from the search hit and no more requests
        // are made. With them, it takes a third request for the episode still, and a missing
        // season or episode gives null.
        if (season == null || episode == null) return image("w780", result.str("poster_path"))
        val id = result.get("id")?.asInt ?: return null
        val ep = request("tv/$id/season/$season/episode/$episode", emptyMap()) ?: return null
        return image("w780", ep.str("still_path"))
    }

    suspend fun getBackdrop(title: String, isSeries: Boolean): String? =
        if (isSeries) getSeriesBackdropUrl(title) else getBackdropUrl(title)

    // ==================== HTTP ====================

    /** Panel titles carry extras such as "(2019)" or "[4K]"; TMDB searches the bare title. */
    private fun cleanTitle(title: String): String =
        title.replace(Regex("""\(.*?\)|\[.*?]"""), " ")
            .replace(YEAR, " ")
            .replace(Regex("""\s*[-|:]\s*$"""), "")
            .replace(Regex("""\s+"""), " ")
            .trim()

    private suspend fun search(type: String, title: String, year: Int?): JsonObject? {
        // cleanTitle turns "O Último Farol (2019) [4K]" into "O Último Farol". Brackets and
        // parentheses become spaces, remaining years are removed, a trailing "-", "|" or ":" is
        // cut, and runs of spaces collapse. A title that is nothing but a year cleans to "", and
        // the search returns null without any request.
        val query = cleanTitle(title).ifEmpty { return null }
        val params = mutableMapOf("query" to query)
        // TMDB filters by year through different parameters: first_air_date_year for tv, year for
        // movie.
        if (year != null) params[if (type == "tv") "first_air_date_year" else "year"] = year.toString()
        val results = request("search/$type", params)?.array("results") ?: return null
        // Takes TMDB's first-ranked object result. No further matching on title or year is done
        // here.
        return results.firstOrNull { it is JsonObject } as? JsonObject
    }

    private suspend fun searchId(type: String, title: String, year: Int?): Int? =
        search(type, title, year)?.get("id")?.takeIf { it.isJsonPrimitive }?.asInt

    private suspend fun request(path: String, params: Map<String, String>): JsonObject? {
        // Without a key, nothing is sent.
        val key = apiKey ?: return null
        return withContext(Dispatchers.IO) {
            // Timeouts, bad URLs and JSON that fails to parse are all caught, logged with the path
            // and returned as null.
            try {
                val url = "$API_URL/$path".toHttpUrl().newBuilder()
                    .addQueryParameter("api_key", key)
                    .addQueryParameter("language", LANGUAGE)
                    .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
                    .build()
                httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "$path: HTTP ${response.code}")
                        // return@withContext leaves the whole IO block with null. use still closes
                        // the response first.
                        return@withContext null
                    }
                    val body = response.body?.string() ?: return@withContext null
                    // Valid JSON that is not an object, such as an array, also gives null.
                    JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject
                }
            } catch (e: Exception) {
                Log.w(TAG, "$path: ${e.message}")
                null
            }
        }
    }

    private fun image(size: String, path: String?): String? =
        path?.takeIf { it.isNotBlank() }?.let { "$IMAGE_URL/$size$it" }

    /** Portuguese logo first, then English, then any. */
    private fun logo(details: JsonObject): String? =
        (details.get("images") as? JsonObject)?.let { logoFrom(it) }

    private fun logoFrom(images: JsonObject): String? {
        val logos = images.array("logos").mapNotNull { it as? JsonObject }
        // An entry without iso_639_1 only wins at the last step, when neither pt nor en exists.
        val best = logos.firstOrNull { it.str("iso_639_1") == "pt" }
            ?: logos.firstOrNull { it.str("iso_639_1") == "en" }
            ?: logos.firstOrNull()
        return image("w500", best?.str("file_path"))
    }

    private fun castNames(details: JsonObject): List<String> =
        ((details.get("credits") as? JsonObject)?.array("cast") ?: JsonArray())
            .mapNotNull { (it as? JsonObject)?.str("name") }
            .take(5)
}
