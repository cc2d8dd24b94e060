/*
 * Fetches a JSON version record over HTTP on the IO dispatcher and decides whether it is newer
 * than the installed build. It compares version_code when the record has a usable one, and
 * otherwise the version names through isNewer. Any HTTP error, malformed body or exception ends in
 * the same no-update result.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.util.Log
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Asks the cloud for the latest app version and compares it with the installed build.
 */
object ApkDownloadService {

    private const val TAG = "ApkDownloadService"
    private const val VERSION_URL = "https://streaming.example/api/app_version.php"

    data class UpdateInfo(
        val hasUpdate: Boolean,
        val latestVersion: String,
        val downloadUrl: String,
        val releaseNotes: String
    )

    /**
     * Built on first check and shared by later ones; both connect and read wait at most 10
     * seconds.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * app_version.php -> {"version","version_code","download_url","release_notes"}. A newer
     * version_code (or, without one, a newer version name) than BuildConfig means an update. Any
     * failure reports no update.
     */
    suspend fun checkForUpdates(context: Context): UpdateInfo = withContext(Dispatchers.IO) {
        // The fallback result carries the installed version name, so callers always get a version
        // to display.
        val none = UpdateInfo(false, BuildConfig.VERSION_NAME, "", "")
        try {
            httpClient.newCall(Request.Builder().url(VERSION_URL).get().build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext none
                // An empty or non-object body makes asJsonObject throw, which ends in the catch
                // below.
                val o = JsonParser.parseString(response.body?.string() ?: "").asJsonObject
                val version = o.get("version")?.asString ?: return@withContext none
                val downloadUrl = o.get("download_url")?.asString ?: ""
                // asString accepts a number or a numeric string; any other value gives null and
                // falls back to name comparison.
                val code = o.get("version_code")?.asString?.toIntOrNull()
                val newer = if (code != null) code > BuildConfig.VERSION_CODE else isNewer(version, BuildConfig.VERSION_NAME)
                // A newer version with an empty download_url still reports hasUpdate false, but
                // keeps latestVersion.
                UpdateInfo(
                    hasUpdate = newer && downloadUrl.isNotEmpty(),
                    latestVersion = version,
                    downloadUrl = downloadUrl,
                    releaseNotes = o.get("release_notes")?.takeIf { !it.isJsonNull }?.asString ?: ""
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "checkForUpdates: ${e.message}")
            none
        }
    }

    /** Compares dotted version names part by part, e.g. 1.10.0 > 1.9.2. */
    private fun isNewer(latest: String, current: String): Boolean {
        // Only digits count in each part, so "2-beta" reads as 2 and a part with no digits reads
        // as 0.
        val a = latest.split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val b = current.split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros, so "2.0" against "2.0.0" is equal and gives
        // false.
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
