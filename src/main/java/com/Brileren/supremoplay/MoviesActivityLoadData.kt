/*
 * Loads the movie screen's categories, counts, hero carousel and continue-watching row, and resets
 * navigation focus to the hero. It takes one of two paths. When VOD data is in memory or can be
 * restored from disk, it rebuilds everything from that cache and fills the per-category lists in a
 * separate coroutine. Otherwise it fetches categories on the IO dispatcher, streams per-category
 * counts when credentials are complete, and reopens the last saved category. Any exception is
 * logged and shown through showError, and the progress bar is hidden on every exit.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

internal suspend fun MoviesActivity.loadMoviesData() {
    try {
        Log.d("MoviesActivity", "loadData: Iniciando carregamento das categorias de filmes...")

        
        // Disk hydration runs only when the disk cache is valid and memory lacks either the
        // categories JSON or the parsed per-category map; a failed load is logged and the function
        // carries on with whatever memory holds.
        if (DataCache.isVodDiskCacheValid(this) && (DataCache.vodCategoriesJson.isNullOrEmpty() || DataCache.vodParsedByCategory.isEmpty())) {
            runCatching { DataCache.loadVodFromDisk(this) }
                .onSuccess { Log.d("MoviesActivity", "loadData: Hidratado VOD do disco (persistido)") }
                .onFailure { Log.w("MoviesActivity", "loadData: Falha ao hidratar VOD do disco", it) }
        }
        
        
        // This second attempt applies only when the categories JSON is still empty after the first
        // step.
        if (DataCache.vodCategoriesJson.isNullOrEmpty() && DataCache.isVodDiskCacheValid(this)) {
            runCatching { DataCache.loadVodFromDisk(this) }
                .onSuccess { Log.d("MoviesActivity", "loadData: Re-hidratado VOD do disco para preencher categorias") }
                .onFailure { Log.w("MoviesActivity", "loadData: Falha ao re-hidratar VOD do disco", it) }
        }
        val cachedJson = DataCache.vodCategoriesJson
        if (!cachedJson.isNullOrEmpty()) {
            Log.d("MoviesActivity", "loadData: Usando categorias de VOD do cache (tamanho=${cachedJson.length})")
            // Counts come from the sizes of the parsed lists, so a category with 12 parsed movies
            // gets 12. When the parsed map is empty, the existing counts are left as they are.
            if (DataCache.vodParsedByCategory.isNotEmpty()) {
                categoryCountById.clear()
                for ((catId, list) in DataCache.vodParsedByCategory) {
                    categoryCountById[catId] = list.size
                }
            }
            processVodCategories(cachedJson)
            
            loadContinueWatchingFromCache()
            
            // The preloaded hero list is used when it is non-empty; otherwise the chunk is read.
            // Adult titles are removed in both cases.
            val heroFromCache = if (DataCache.vodHeroMovies.isNullOrEmpty()) {
                DataCache.loadHeroFromChunk(this)
            } else {
                DataCache.vodHeroMovies.orEmpty()
            }.filter { !isAdult(it) }
            if (heroFromCache.isNotEmpty()) {
                heroMovies.clear()
                heroMovies.addAll(heroFromCache)
                heroAdapter.notifyDataSetChanged()
                Log.d("MoviesActivity", "loadData: Hero pronto do cache/chunk size=${heroFromCache.size}")
            } else {
                Log.d("MoviesActivity", "loadData: Hero cache/chunk vazio, indo para fallback")
            }

            // Fallbacks: preloaded hero list, then the chunk, then the parsed categories in memory
            if (heroMovies.isEmpty()) {
                DataCache.vodHeroMovies?.let { list ->
                    val filtered = list.filter { !isAdult(it) }
                    if (filtered.isNotEmpty()) {
                        heroMovies.clear(); heroMovies.addAll(filtered); heroAdapter.notifyDataSetChanged()
                        Log.d("MoviesActivity", "loadData: Hero carregado do cache/preload size=${filtered.size}")
                    }
                }
                if (heroMovies.isEmpty()) {
                    val chunkHero = DataCache.loadHeroFromChunk(this).filter { !isAdult(it) }
                    if (chunkHero.isNotEmpty()) {
                        heroMovies.clear(); heroMovies.addAll(chunkHero); heroAdapter.notifyDataSetChanged()
                        Log.d("MoviesActivity", "loadData: Hero carregado do chunk size=${chunkHero.size}")
                    }
                }
                // As a last resort, every parsed movie from all categories becomes a hero
                // candidate in random order. flatten does not remove duplicates, so a movie listed
                // under two categories appears twice.
                if (heroMovies.isEmpty() && DataCache.vodParsedByCategory.isNotEmpty()) {
                    val derived = DataCache.vodParsedByCategory.values.asSequence()
                        .flatten()
                        .filterNot { isAdult(it) }
                        .shuffled()
                        .toList()
                    if (derived.isNotEmpty()) {
                        heroMovies.clear(); heroMovies.addAll(derived); heroAdapter.notifyDataSetChanged()
                        Log.d("MoviesActivity", "loadData: Hero preenchido da memória parsed size=${derived.size}")
                    }
                }
            }

            // A remote hero fetch happens only when every cache source produced nothing.
            if (heroMovies.isEmpty()) {
                Log.d("MoviesActivity", "loadData: Hero vazio após fallbacks, chamando fetch remoto")
                fetchAndLoadHeroMovies()
            } else {
                Log.d("MoviesActivity", "loadData: Hero já pronto, pulando fetch remoto")
            }
            
            if (categories.isEmpty()) {
                Log.w("MoviesActivity", "loadData: Nenhuma categoria disponível a partir do cache!")
                showError("Nenhuma categoria de filmes encontrada.")
            }
            
            // Navigation goes back to the hero with all indices at zero and an empty grid before
            // focus is redrawn and autoplay starts.
            currentSection = MoviesActivity.Section.HERO
            heroIndex = 0
            continueIndex = 0
            categoryIndex = 0
            gridIndex = 0
            currentCategoryMovies = ArrayList()
            displayedMovies.clear()
            updateFocusStates()
            startAutoPlay()
            
            // The per-category lists are filled in a separate coroutine on lifecycleScope, and the
            // return below does not wait for it. The category screen can therefore show before
            // moviesByCategory is populated.
            lifecycleScope.launch { 
                loadMovieCategoriesFromCache(cachedJson)
            }
            return
        }
        
        // The spinner is shown only on the network path, but the finally block hides it on every
        // path, including the early return above.
        progressBar.visibility = View.VISIBLE
        Log.d("MoviesActivity", "⏳ Cache de VOD vazio, buscando categorias da API...")
        val json = kotlinx.coroutines.withContext(Dispatchers.IO) { fetchVodCategoriesData() }
        // The fetched JSON is stored in DataCache before the empty check below, so an empty result
        // is cached as well.
        DataCache.setVodData("", json, null)
        
        Log.d("MoviesActivity", "loadData: Categorias recebidas, tamanho: ${json.length} caracteres")
        
        // An empty JSON array counts the same as no response.
        if (json.isNullOrEmpty() || json == "[]") {
            Log.w("MoviesActivity", "loadData: Nenhuma categoria de filmes retornada pela API!")
            showError("Nenhuma categoria de filmes encontrada.")
            return
        }
        
        categoryCountById.clear()
        categoryCountByName.clear()
        
        val server = authRepository.server
        val user = authRepository.username
        val pass = authRepository.password
        val dns = authRepository.server
        // Counts are requested only when all four values are non-empty. A failed or null result is
        // only logged, so categories still load, just without counts.
        if (!server.isNullOrEmpty() && !user.isNullOrEmpty() && !pass.isNullOrEmpty() && !dns.isNullOrEmpty()) {
            try {
                val counts = kotlinx.coroutines.withContext(Dispatchers.IO) { fetchVodCountsByCategory(dns, server, user, pass) }
                if (counts != null) {
                    categoryCountById.putAll(counts)
                    Log.d("MoviesActivity", "loadData: Recebidas contagens de VOD para ${counts.size} categorias")
                } else {
                        Log.w("MoviesActivity", "loadData: Não foi possível obter contagens de VOD por categoria (retorno nulo)")
                }
            } catch (e: Exception) {
                Log.w("MoviesActivity", "loadData: Erro ao buscar contagens de VOD por categoria", e)
            }
        } else {
            Log.w("MoviesActivity", "loadData: Credenciais Xtream incompletas, não será possível buscar contagem de VOD por categoria")
        }
        
        processVodCategories(json)
        
        loadContinueWatching()
        
        if (heroMovies.isEmpty()) {
            fetchAndLoadHeroMovies()
        }
        
        if (categories.isNotEmpty()) {
            val prefs = getSharedPreferences("supremo_prefs", Context.MODE_PRIVATE)
            val lastCategory = prefs.getString("last_movie_category", null)
            
            // The saved name maps to its list position plus one, so a saved third category (index
            // 2) gives 3. A missing or unknown name gives 1.
            categoryIndex = if (lastCategory != null && categories.contains(lastCategory)) {
                categories.indexOf(lastCategory) + 1
            } else {
                1
            }
            
            onCategorySelected(categoryIndex, false)
            Log.d("MoviesActivity", "loadData: Categoria selecionada: $currentCategoryName")
        } else {
            Log.w("MoviesActivity", "loadData: Nenhuma categoria disponível!")
            showError("Nenhuma categoria de filmes encontrada.")
        }

        currentSection = MoviesActivity.Section.HERO
        heroIndex = 0
        continueIndex = 0
        categoryIndex = if (categories.isNotEmpty()) 1 else 0
        gridIndex = 0
        
        updateFocusStates()
        startAutoPlay()
        
        Log.d("MoviesActivity", "loadData: Carregamento concluído com sucesso!")
        
    } catch (e: Exception) {
        Log.e("MoviesActivity", "loadData: ERRO ao carregar filmes", e)
        showError("Erro ao carregar filmes: ${e.message}")
    } finally {
        // Runs after the cache-path return and after caught errors too, so the spinner never stays
        // visible.
        progressBar.visibility = View.GONE
    }
}

/**
 * Fills the per-category movie lists from the parsed VOD cache (newest first, adult titles out),
 * then opens the last category the user chose, or the first one. The hero stays focused and in
 * view.
 */
private fun MoviesActivity.loadMovieCategoriesFromCache(categoriesJson: String) {
    // On the cache path processVodCategories has already filled categories, so the JSON is parsed
    // again only when the list is still empty.
    if (categories.isEmpty()) processVodCategories(categoriesJson)
    for (name in categories) {
        // A category with no id mapping, no parsed list, or only adult titles gets no entry in
        // moviesByCategory.
        val id = categoryIdByName[name] ?: continue
        // The parsed order is reversed, and adult titles are dropped before that.
        val list = DataCache.vodParsedByCategory[id]?.filterNot { isAdult(it) }?.reversed()
        if (!list.isNullOrEmpty()) moviesByCategory[name] = list
    }
    if (categories.isEmpty()) return
    val lastCategory = getSharedPreferences("supremo_prefs", Context.MODE_PRIVATE).getString("last_movie_category", null)
    // This uses the same plus-one mapping as the network path: a saved name at index 4 opens
    // category 5, and an unknown name opens 1.
    val index = if (lastCategory != null && categories.contains(lastCategory)) categories.indexOf(lastCategory) + 1 else 1
    onCategorySelected(index, savePreference = false, scrollToGrid = false)
    updateFocusStates()
    // The scroll is posted so that it runs after the layout changes caused by the category
    // selection, which keeps the hero at the top.
    mainScrollView.post { mainScrollView.scrollTo(0, 0) }
    Log.d("MoviesActivity", "loadMovieCategoriesFromCache: ${moviesByCategory.size} categorias do cache, selecionada: $currentCategoryName")
}

/**
 * Blocking; run off the main thread. Streams the whole get_vod_streams list and counts the movies
 * of each category_id. An HTTP error gives null; network errors are thrown to the caller.
 */
private fun fetchVodCountsByCategory(dns: String, server: String, user: String, pass: String): Map<String, Int>? {
    // The logged URL masks the password; the request URL below contains it in plain form.
    Log.d("MoviesActivity", "fetchVodCountsByCategory: $server/player_api.php?username=$user&password=***&action=get_vod_streams (dns=$dns)")
    // A new client is built on every call, with 30 seconds to connect and 60 to read, to allow for
    // a large stream list.
    val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    val request = Request.Builder().url("$server/player_api.php?username=$user&password=$pass&action=get_vod_streams").get().build()
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) return null
        val body = response.body ?: return null
        val counts = mutableMapOf<String, Int>()
        // The body is read as a stream, token by token, so the full list is never held in memory;
        // only the counts map grows.
        JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8)).use { reader ->
            reader.isLenient = true
            reader.beginArray()
            while (reader.hasNext()) {
                var categoryId: String? = null
                reader.beginObject()
                while (reader.hasNext()) {
                    // Every field except a non-null category_id is skipped, including nested
                    // values. A null category_id is consumed by skipValue, and the object is then
                    // not counted.
                    if (reader.nextName() == "category_id" && reader.peek() != JsonToken.NULL) categoryId = reader.nextString() else reader.skipValue()
                }
                reader.endObject()
                // Each object adds one to its category, so ids 5, 5 and 7 give {5=2, 7=1}. An
                // empty array gives an empty map, not null.
                categoryId?.let { counts[it] = (counts[it] ?: 0) + 1 }
            }
            reader.endArray()
        }
        return counts
    }
}
