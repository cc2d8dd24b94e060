/*
 * Preloads live TV: it reads stored credentials, fetches category and stream JSON through the
 * activity, and parses them only to count them and to hand channels to the EPG download. The raw
 * JSON goes into DataCache, both in memory and on disk. XMLTV guide data then fills
 * ChannelsActivity's EPG cache and its cache file. All steps run in order inside one try, so an
 * exception stops the later steps and is only logged.
 */
package com.Brileren.supremoplay

import android.util.Log
import com.google.gson.Gson

/**
 * Live TV categories/streams + disk save + XMLTV download + parse + cache.
 */
internal class PreloadLiveTv(private val activity: PreloadActivity) {

    /**
     * Runs the live TV + EPG phase sequentially.
     */
    suspend fun run() {
        try {
            val server   = activity.authRepository.getServer()
            val username = activity.authRepository.getUsername()
            val password = activity.authRepository.getPassword()

            // Without all three credentials nothing is fetched and DataCache keeps its earlier
            // live data.
            if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) return

            val liveCategoriesJson = activity.fetchLiveCategories()
            val liveStreamsJson    = activity.fetchLiveStreams()

            // Gson returns null for an empty or "null" JSON text, so the elvis keeps the list
            // non-null.
            val liveCategories = try {
                Gson().fromJson<List<LiveCategory>>(liveCategoriesJson, PreloadLiveCategoriesType().type)
                    ?: emptyList<LiveCategory>()
            } catch (e: Exception) {
                Log.w(TAG, "Erro ao parsear categorias Live", e)
                emptyList<LiveCategory>()
            }

            val allChannels = try {
                Gson().fromJson<List<LiveStream>>(liveStreamsJson, PreloadLiveStreamsType().type)
                    ?: emptyList<LiveStream>()
            } catch (e: Exception) {
                Log.w(TAG, "Erro ao parsear streams Live", e)
                emptyList<LiveStream>()
            }

            // The raw JSON is cached even when parsing above fell back to an empty list.
            DataCache.setLiveData(liveStreamsJson, liveCategoriesJson)
            DataCache.saveLiveToDisk(activity, liveStreamsJson, liveCategoriesJson)
            Log.d(TAG, "✅ Canais Live pré-carregados: ${allChannels.size} canais em ${liveCategories.size} categorias")

            activity.updateProgress("Baixando guia de programação...", 70)
            val epgMap = EpgXmltvService.downloadAndParse(server, username, password, allChannels)
            // A null or empty map leaves the EPG caches untouched and only logs a warning.
            if (!epgMap.isNullOrEmpty()) {
                ChannelsActivity.populateEpgCache(epgMap)
                EpgXmltvService.saveToCache(activity, epgMap, ChannelsActivity.epgCache, ChannelsActivity.epgTimestamps)
                Log.d(TAG, "✅ EPG XMLTV pronto em memória: ${epgMap.size} canais")
            } else {
                Log.w(TAG, "⚠️ Falha ao baixar EPG XMLTV no preload")
            }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Erro ao pré-carregar Live TV/EPG: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "PreloadActivity"
    }
}
