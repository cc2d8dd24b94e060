/*
 * Fetches the notifications for one user from the cloud API and turns the JSON reply into
 * NotificationItem values. The since_id parameter asks only for newer entries. A single OkHttp
 * client is built on first use and shared by every call, with 10-second connect and read timeouts.
 * fetchNotifications moves to the IO dispatcher itself, so it can be called from the main thread,
 * but only from inside a coroutine.
 */
package com.Brileren.supremoplay

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Notifications from the cloud: the global ones plus those addressed to the user.
 */
object NotificationService {

    data class NotificationsResult(val notifications: List<NotificationItem>)

    private const val BASE_URL = "https://streaming.example/api"

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * notifications.php?username=U&since_id=N: the notifications with an id above sinceId (0 for
     * all). Throws on a network or server error; callers show it.
     */
    suspend fun fetchNotifications(username: String, sinceId: Int): NotificationsResult = withContext(Dispatchers.IO) {
        val url = "$BASE_URL/notifications.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("since_id", sinceId.toString())
            .build()
        httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // A missing or empty body parses to JsonNull, so asJsonObject throws
            // IllegalStateException and the caller gets that error just as it would a network
            // failure.
            val root = JsonParser.parseString(response.body?.string() ?: "").asJsonObject
            // A reply without a "notifications" array gives an empty list. Elements that are not
            // objects, or that have no id, are dropped, and missing text fields become "".
            val items = root.getAsJsonArray("notifications")?.mapNotNull { element ->
                val o = element as? JsonObject ?: return@mapNotNull null
                NotificationItem(
                    id = o.get("id")?.asInt ?: return@mapNotNull null,
                    title = o.str("title").orEmpty(),
                    message = o.str("message").orEmpty(),
                    createdAt = o.str("created_at").orEmpty(),
                    isGlobal = o.get("is_global")?.takeIf { it.isJsonPrimitive }?.let {
                        val p = it.asJsonPrimitive
                        // is_global is true for a JSON boolean true, or for a primitive whose
                        // string form is exactly "1", such as "1" or 1. The string "true" or the
                        // number 1.0 gives false.
                        if (p.isBoolean) p.asBoolean else p.asString == "1"
                    } ?: false
                )
            } ?: emptyList()
            NotificationsResult(items)
        }
    }
}
