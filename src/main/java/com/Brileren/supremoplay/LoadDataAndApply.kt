/*
 * Fetches live categories and streams from the player API on the IO dispatcher. On success it
 * saves them to storage, stores them in ChannelsActivity's shared memory fields and applies them
 * to the screen. Any exception or unsuccessful response yields null, and refreshOnly suppresses
 * both the progress-bar change and the error toast.
 */
package com.Brileren.supremoplay

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChannelsActivity.loadDataAndApply(refreshOnly: Boolean, server: String, user: String, pass: String) {
    val combined: Pair<List<LiveCategory>, List<LiveStream>>? = withContext(Dispatchers.IO) {
        try {
            val api = authRepository.getApi()
            val catUrl    = "$server/player_api.php?username=$user&password=$pass&action=get_live_categories"
            val streamUrl = "$server/player_api.php?username=$user&password=$pass&action=get_live_streams"
            val catResp   = api.getLiveCategories(catUrl)
            val streamResp = api.getLiveStreams(streamUrl)
            // Both responses must succeed; a null body becomes an empty list rather than a
            // failure.
            if (catResp.isSuccessful && streamResp.isSuccessful)
                Pair(catResp.body() ?: emptyList(), streamResp.body() ?: emptyList())
            else null
        } catch (e: Exception) {
            null
        }
    }
    if (!refreshOnly) progressBar.visibility = View.GONE
    if (combined == null) {
        if (!refreshOnly) Toast.makeText(this@loadDataAndApply, "Erro ao carregar canais", Toast.LENGTH_LONG).show()
        return
    }
    val (categories, streams) = combined
    saveLiveCacheToStorage(categories, streams)
    ChannelsActivity.memoryLiveCategories = categories
    ChannelsActivity.memoryLiveStreams    = streams
    applyLiveData(categories, streams, refreshOnly)
}
