/*
 * Fetches one series' details from a server's player_api.php endpoint with a blocking HTTP GET and
 * parses the reply into a Gson JsonObject. Every failure path (non-success status, empty body or
 * any thrown exception) is logged and turned into null, so callers get either a parsed object or
 * null.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class SeriesApiService(private val context: Context) {
    /**
     * One client per service instance, shared by every call; each call can wait up to 30 seconds
     * to connect and 30 more between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    fun fetchSeriesInfo(server: String, username: String, password: String, seriesId: String): JsonObject? {
        try {
            val url = "$server/player_api.php?username=$username&password=$password&action=get_series_info&series_id=$seriesId"
            // Log the request without the password
            val loggedUrl = "$server/player_api.php?username=$username&password=***&action=get_series_info&series_id=$seriesId"
            Log.d(TAG, "fetchSeriesInfo: $loggedUrl")
            val request = Request.Builder().url(url).get().build()
            // execute() blocks the calling thread until a response arrives or a timeout throws.
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.e(TAG, "fetchSeriesInfo: HTTP ${response.code}")
                return null
            }
            val body = response.body?.string()
            // A missing body and an empty body both end as null.
            if (body.isNullOrEmpty()) {
                Log.e(TAG, "fetchSeriesInfo: Empty response")
                return null
            }
            Log.d(TAG, "fetchSeriesInfo: Success, body length = ${body.length}")
            // Malformed JSON makes fromJson throw, and the catch below turns that into null.
            return gson.fromJson(body, JsonObject::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "fetchSeriesInfo: Error", e)
            return null
        }
    }

    companion object {
        private const val TAG = "SeriesApiService"
    }
}
