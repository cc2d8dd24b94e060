package com.Brileren.supremoplay

import android.util.Log
import com.google.gson.Gson

/**
 * Atualiza o EPG XMLTV a partir dos canais Live já salvos no DataCache e
 * popula ChannelsActivity.epgCache in-memory + arquivo de cache.
 *
 * IMPORTANTE: não altera DataCache nem dispara callbacks que causem navegação.
 */
internal class PreloadEpgRefresh(
    private val activity: PreloadActivity,
    private val server: String,
    private val user: String,
    private val pass: String
) {

    /**
     * Channels come from DataCache.liveStreamsJson, not the network. If there is no cached JSON,
     * it fails to parse, or it holds no channels, the EPG download is skipped.
     */
    suspend fun run() {
        try {
            // Erros de parse resultam em lista vazia, sem log
            val liveStreams: List<LiveStream> = DataCache.liveStreamsJson?.let { json ->
                try {
                    Gson().fromJson<List<LiveStream>>(json, PreloadEpgLiveStreamsType().type)
                } catch (e: Exception) {
                    null
                }
            } ?: emptyList()

            if (liveStreams.isNotEmpty()) {
                val epgMap = EpgXmltvService.downloadAndParse(server, user, pass, liveStreams)
                // A null or empty map leaves epgCache and the cache file as they were.
                if (!epgMap.isNullOrEmpty()) {
                    ChannelsActivity.populateEpgCache(epgMap)
                    EpgXmltvService.saveToCache(activity, epgMap, ChannelsActivity.epgCache, ChannelsActivity.epgTimestamps)
                    Log.d(TAG, "✅ EPG XMLTV pronto em memória: ${epgMap.size} canais")
                }
            }
        } catch (e: Exception) {
            // Download and parse failures are logged and not rethrown.
            Log.w(TAG, "⚠️ Erro ao atualizar EPG XMLTV: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "PreloadActivity"
    }
}
