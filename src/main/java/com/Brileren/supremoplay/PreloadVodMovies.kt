package com.Brileren.supremoplay

import android.util.Log

/**
 * VOD movies: progressive chunked download.
 *
 * Strategy:
 * - Streaming chunked via fetchVodStreamsStreaming(); each chunk is appended to vod_parsed.ndjson.
 * - vodHeroMovies: category 1000386 (parseHeroMovies), else up to 10 non-adult items of the stream.
 */
internal class PreloadVodMovies(private val activity: PreloadActivity) {

    /**
     * Runs the chunked VOD + movies pipeline.
     */
    suspend fun run() {
        try {
            val server   = activity.authRepository.getServer()
            val username = activity.authRepository.getUsername()
            val password = activity.authRepository.getPassword()

            if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) return

            // A cached category list skips the network fetch.
            val vodCategoriesJson = DataCache.vodCategoriesJson ?: activity.fetchVodCategories()

            // An empty or "[]" category list skips the whole VOD pipeline and leaves the existing
            // VOD cache untouched.
            if (vodCategoriesJson.isNotEmpty() && vodCategoriesJson != "[]") {
                // ====================================================================================
                // CHUNKED VOD: stream parse -> vod_parsed.ndjson + heap somente para hero
                // ====================================================================================
                val vodNameIndex = LinkedHashMap<Int, String>()
                val heroList = ArrayList<Movie>(10)
                // Chunks are appended, so the file must be cleared first. Otherwise rows from a
                // previous run would remain.
                DataCache.clearVodChunkFile(activity)
                activity.fetchVodStreamsStreaming(60000, 10000, 10000) { chunk ->
                    if (chunk.isNotEmpty()) {
                        chunk.forEach { m ->
                            vodNameIndex[m.streamId] = activity.normalizeName(m.name)
                            // vodNameIndex gets every item, adult or not. The hero list keeps the
                            // first 10 non-adult items in stream order.
                            if (!activity.isAdultCategoryName(m.categoryName ?: "") &&
                                !activity.isAdultTitle(m.name) && heroList.size < 10) {
                                heroList.add(m)
                            }
                        }
                        DataCache.appendVodChunkToDisk(activity, chunk)
                        // After the chunk is written, only vodNameIndex and heroList keep growing
                        // across chunks.
                        chunk.clear() // libera heap para próximo chunk
                    }
                }
                val vodChunkFile = activity.getFileStreamPath("vod_parsed.ndjson")
                Log.d(TAG, "VOD chunked: file=${if (vodChunkFile.exists()) vodChunkFile.length() else 0}B, nameIndex=${vodNameIndex.size}")
                activity.updateProgress("Processando filmes...", 88)

                // Hero da categoria 1000386 quando o painel a tem; senão, os primeiros não adultos do stream
                val categoryHero = activity.parseHeroMovies(activity.fetchVodStreamsByCategory(server, username, password, "1000386"), vodCategoriesJson)
                if (categoryHero.isNotEmpty()) { heroList.clear(); heroList.addAll(categoryHero) }

                // Preenche vodHeroMovies
                if (heroList.isNotEmpty()) {
                    DataCache.vodHeroMovies = heroList.toList()
                } else {
                    // Fallback: tenta carregar hero do arquivo chunked caso heroList esteja vazio
                    val freshHero = DataCache.loadHeroFromChunk(activity)
                    if (freshHero.isNotEmpty()) DataCache.vodHeroMovies = freshHero
                }
                // Limpa estruturas antigas para liberar heap.
                DataCache.vodMoviesParsed      = null
                // Old parsed structures are dropped so that only the chunked mode's data remains
                // in memory.
                DataCache.vodParsedByCategory.clear()
                DataCache.setVodData("chunked", vodCategoriesJson, null, vodNameIndex)

                DataCache.vodCategoryStreams.clear()

                // Persiste apenas metadados + hero
                DataCache.saveVodToDisk(activity, vodCategoriesJson, DataCache.vodHeroMovies, DataCache.vodCategoryStreams, "chunked", null, vodNameIndex)
            }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Erro ao pré-carregar filmes VOD: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "PreloadActivity"
    }
}
