/*
 * Loads the catalog caches before the home screen opens. onCreate first restores series, VOD and
 * live data from disk; when all of them are valid and hero movies are in memory, it only refreshes
 * the program guide if needed and moves on, otherwise startRealPreload runs series, live TV,
 * continue-watching, VOD, theme and branding steps one after another in a single coroutine. Each
 * step reports through updateProgress, which owns the dot-animation and percent-ramp jobs and the
 * shared currentMessage/currentPercent state, all written on the main thread. The remaining
 * members fetch raw JSON from the server's player_api.php endpoint (falling back to "[]"), parse
 * movie and series objects with a streaming JsonReader, normalize names and detect adult markers;
 * both paths end in goToHome.
 */
package com.Brileren.supremoplay

import android.content.Intent
import android.os.Bundle
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.InputStreamReader
import java.io.StringReader
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import okio.BufferedSource
import org.json.JSONArray

class PreloadActivity : AppCompatActivity() {

    /**
     * Bound in onCreate right after setContentView, before any coroutine that writes progress,
     * dots or the logo can start.
     */
    private lateinit var messageTextView: TextView
    private lateinit var percentTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var logoImageView: ImageView

    // Progresso (1%..100%)
    private var progressJob: Job? = null

    // Animação de pontos (..., .., .)
    private var dotsJob: Job? = null
    /**
     * Base text of the current step without dots; stopDotsAnimation writes it back so a finished
     * message does not keep a trailing dot.
     */
    private var currentMessage: String = ""

    /**
     * Last percent shown on screen. updateProgress ramps from here up to a higher target, or sets
     * a lower or equal target directly; starting at 0 means the first ramp shows 1% first.
     */
    private var currentPercent: Int = 0

    // ============================================================================
    // BRANDING CACHE CONSTANTS
    // ============================================================================
    companion object {
        private const val TAG = "PreloadActivity"
        /**
         * Preferences file holding the branding data; only the logo URL under BRANDING_KEY_LOGO is
         * read here.
         */
        private const val BRANDING_CACHE_PREFS = "app_branding_cache"
        private const val BRANDING_KEY_LOGO = "logo_url"
        private const val BRANDING_KEY_LAST_FETCH = "last_fetch_time"
        /**
         * 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        private const val COLORS_MAX_AGE_MS = 24 * 60 * 60 * 1000L // 24 horas
        private const val BRANDING_MAX_AGE_MS = 24 * 60 * 60 * 1000L // 24 horas
    }

    /**
     * Created in onCreate; the fetch helpers and both preload paths read server, username and
     * password from it at call time, so they see the credentials as they are at that moment.
     */
    internal lateinit var authRepository: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preload)

        messageTextView = findViewById(R.id.preloadMessageTextView)
        percentTextView = findViewById(R.id.preloadPercentTextView)
        progressBar = findViewById(R.id.preloadProgressBar)
        logoImageView = findViewById(R.id.preloadLogoImageView)

        // Must exist before either preload path starts, since both read credentials from it.
        authRepository = AuthRepository(this)

        ColorManager.init(this)

        // ✅ Exibir logo do painel em cache (se disponível) - não bloqueia o preload
        loadPanelLogoFromCache()

        // ✅ Carregar parciais mínimas do disco antes de checar validade
        try { DataCache.loadLiveFromDisk(this) } catch (_: Throwable) {}
        try { DataCache.loadVodFromDisk(this) } catch (_: Throwable) {}
        try { DataCache.loadSeriesFromDisk(this) } catch (_: Throwable) {}

        // Each disk load above is wrapped on its own and swallows any Throwable, so one failed
        // category does not block the others; a failure only shows up here as an invalid cache,
        // which sends the app into the full preload.
        val liveValid = DataCache.isLiveCacheValid()
        val seriesValid = DataCache.isSeriesCacheValid()
        val vodValid = DataCache.isVodCacheValid()
        // Heroes must also be in memory: a valid VOD cache without them still forces
        // startRealPreload.
        val vodHeroesPresent = DataCache.vodHeroMovies != null

        // Se tudo válido, permite uma rápida verificação de EPG antes de ir para Home
        if (liveValid && seriesValid && vodValid && vodHeroesPresent) {
            // Fast path: runs on the main thread through lifecycleScope. The guide refresh happens
            // only when all three credentials are non-empty and EpgXmltvService reports it is
            // stale, so the bar either jumps 0→50→100 or goes straight to 100.
            lifecycleScope.launch {
                val s = authRepository.server
                val u = authRepository.username
                val p = authRepository.password
                if (!s.isNullOrEmpty() && !u.isNullOrEmpty() && !p.isNullOrEmpty()) {
                    if (EpgXmltvService.needsRefresh(this@PreloadActivity)) {
                        // From 0, the ramp to 50 is 50 steps of 15 ms, about 750 ms, running while
                        // the refresh works on IO.
                        updateProgress("Atualizando guia de programação...", 50)
                        withContext(Dispatchers.IO) {
                            // Network and parsing work is blocking, so it runs on Dispatchers.IO
                            // while this coroutine waits before moving on.
                            PreloadEpgRefresh(this@PreloadActivity, s, u, p).run()
                        }
                    }
                }
                updateProgress("Verificando atualizações...", 100)
                // Short pause so the final message is visible before the home screen replaces this
                // one.
                delay(300)
                goToHome()
            }
        } else {
            // Any invalid cache, or missing heroes, runs the full step-by-step preload instead.
            startRealPreload()
        }
    }

    // ✅ Aplica a logo via Coil na view
    private fun loadPanelLogoFromCache() {
        // Reads the logo URL stored by the branding step. Coil loads it asynchronously, and the
        // listeners show the view on success and hide it on error. A missing or empty URL hides it
        // at once. Any exception is only logged, so the preload goes on without a logo.
        try {
            val prefs = getSharedPreferences(BRANDING_CACHE_PREFS, MODE_PRIVATE)
            val url = prefs.getString(BRANDING_KEY_LOGO, null)
            if (!url.isNullOrEmpty()) {
                // Returns immediately; visibility changes later in the listeners, after the
                // request completes.
                logoImageView.load(url) {
                    crossfade(true)
                    listener(
                        onSuccess = { _: ImageRequest, _: SuccessResult -> logoImageView.visibility = View.VISIBLE },
                        onError = { _: ImageRequest, _: ErrorResult -> logoImageView.visibility = View.GONE }
                    )
                }
            } else {
                logoImageView.visibility = View.GONE
            }
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao carregar logo do painel do cache: ${e.message}")
        }
    }

    internal fun preloadBrandingAssets() {}

    // ✅ animação de pontos com corrotina
    private fun stopDotsAnimation() {
        // Cancels the dot loop and restores the plain base message. When currentMessage is empty,
        // the text stays as the loop last wrote it.
        dotsJob?.cancel()
        dotsJob = null
        // volta a mensagem “limpa”, se houver
        if (currentMessage.isNotEmpty()) {
            messageTextView.text = currentMessage
        }
    }

    /**
     * Cancelling the previous loop first keeps a single writer on messageTextView; otherwise two
     * loops with different base texts would alternate on screen.
     */
    private fun startDotsAnimation(baseMessage: String) {
        dotsJob?.cancel()
        currentMessage = baseMessage

        // Runs on the main thread and ends when cancelled or when the activity's lifecycle scope
        // is destroyed. For base "Carregando" the text cycles "Carregando." → "Carregando.." →
        // "Carregando..." every 450 ms.
        dotsJob = lifecycleScope.launch(Dispatchers.Main) {
            var i = 0
            while (isActive) {
                val dots = when (i) {
                    0 -> "."
                    1 -> ".."
                    else -> "..."
                }
                messageTextView.text = "$baseMessage$dots"
                // i cycles 0, 1, 2, 0…, so the when above never reaches a fourth state.
                i = (i + 1) % 3
                delay(450)
            }
        }
    }

    // ✅ função que atualiza percentual com progresso "real" + gradiente de 1 em 1
    internal fun updateProgress(message: String, targetPercent: Int) {
        // Clamps the target, e.g. 120 becomes 100 and -5 becomes 0, so the bar and label never
        // leave 0..100.
        val safeTarget = targetPercent.coerceIn(0, 100)

        // 1) MENSAGEM
        runOnUiThread {
            // Posted through runOnUiThread so the call is valid from any thread. For targets below
            // 100, the dot loop started just below soon overwrites this text with a dotted
            // version.
            if (::messageTextView.isInitialized) {
                messageTextView.text = message
            }
        }

        // 2) ANIMAÇÃO DE PONTOS
        // Quando for 100%, paramos a animação. Nos demais, mantemos.
        if (safeTarget in 0..99) {
            // Every target below 100 restarts the loop with the new base text. At 100 the loop
            // stops and the plain message stays, as with "Concluído!" or the error text.
            startDotsAnimation(message)
        } else {
            // currentMessage must be set before stopping, or stopDotsAnimation would restore the
            // previous step's text.
            currentMessage = message
            stopDotsAnimation()
        }

        // 3) PORCENTAGEM/BARRA (gradiente)
        if (safeTarget <= currentPercent) {
            // Target not above the current value: no ramp, the label and bar jump to it. For
            // example, a second call with 98 when 98 is already reached only changes the message.
            runOnUiThread {
                percentTextView.text = "$safeTarget%"
                if (::progressBar.isInitialized) {
                    progressBar.progress = safeTarget
                }
            }
            // Set right away so the next call compares against the value just shown.
            currentPercent = safeTarget
            return
        }

        // Only one ramp may run. The new one starts from whatever currentPercent the cancelled
        // ramp reached, so the numbers never jump back.
        progressJob?.cancel()
        progressJob = lifecycleScope.launch(Dispatchers.Main) {
            // From 45 to 55 this shows 46%..55%: 10 steps × 15 ms = 150 ms. A ramp from 0 to 45
            // takes 45 steps, about 675 ms.
            for (p in (currentPercent + 1)..safeTarget) {
                percentTextView.text = "$p%"
                if (::progressBar.isInitialized) {
                    progressBar.progress = p
                }
                // A run cancelled by a newer call leaves the last value shown, so the next
                // animation goes on from there.
                currentPercent = p
                // delay is the cancellation point; a newer updateProgress call stops the loop
                // here.
                delay(15)
            }
        }
    }

    /**
     * Full preload. A single coroutine on the main thread runs the steps strictly in order and
     * moves each blocking part to Dispatchers.IO. Progress targets rise 45, 55, 60, 65, then 78 or
     * 88, 98 and 100. Any exception ends the sequence early but still leads to the home screen.
     */
    private fun startRealPreload() {
        lifecycleScope.launch {
            try {
                updateProgress("Carregando séries...", 45)
                // A true result means the disk copy is usable, and the whole network fetch and
                // parse for series is skipped.
                if (DataCache.loadSeriesFromDisk(this@PreloadActivity)) {
                    Log.d("PreloadActivity", "✅ Séries carregadas do disco (cache 48h)")
                } else {
                    val seriesRaw = fetchSeriesInBackground()

                    updateProgress("Carregando categorias de séries...", 55)
                    val seriesCategoriesRaw = withContext(Dispatchers.IO) { PreloadSeriesCategories(this@PreloadActivity).run() }

                    val seriesParsed = parseSeriesInBackground(seriesRaw)

                    // Maps seriesId to a lowercase, accent-free name, e.g. "Ação" → "acao". If two
                    // entries share an id, the later one wins.
                    val seriesNormalized = mutableMapOf<String, String>()
                    seriesParsed.forEach { series ->
                        seriesNormalized[series.seriesId] = normalizeName(series.name)
                    }

                    // Memory first, then disk. The raw series JSON goes only to memory; the disk
                    // copy gets categories, parsed list and the normalized map.
                    DataCache.setSeriesData(
                        seriesRaw,
                        seriesCategoriesRaw,
                        seriesParsed,
                        seriesNormalized
                    )

                    DataCache.saveSeriesToDisk(
                        this@PreloadActivity,
                        seriesCategoriesRaw,
                        seriesParsed,
                        seriesNormalized
                    )
                    Log.d("PreloadActivity", "✅ Séries pré-carregadas e salvas em disco: ${seriesParsed.size} séries")
                }

                updateProgress("Carregando canais ao vivo...", 60)
                withContext(Dispatchers.IO) {
                    // Checked on the IO thread; a live cache that is still valid skips the whole
                    // live download.
                    if (!DataCache.isLiveCacheValid()) {
                        // Categorias + canais, cache em disco e guia XMLTV
                        PreloadLiveTv(this@PreloadActivity).run()
                    }
                }

                updateProgress("Sincronizando Continue Assistindo...", 65)
                // Runs on every full preload, with no cache check in this method.
                withContext(Dispatchers.IO) { PreloadContinueWatching(this@PreloadActivity).run() }

                // Skipping the download needs all three: a valid VOD cache, the parsed movie list
                // and the name index in memory.
                if (DataCache.isVodCacheValid() && DataCache.vodMoviesParsed != null && DataCache.vodNameIndex != null) {
                    Log.d("PreloadActivity", "✅ VOD já no cache válido, pulando download pesado")
                    // Jumps the target to 88; from 65 this is a 23-step ramp.
                    updateProgress("Filmes em cache", 88)
                } else {
                    updateProgress("Baixando filmes...", 78)
                    withContext(Dispatchers.IO) {
                        // Download em blocos para vod_parsed.ndjson + hero em memória
                        PreloadVodMovies(this@PreloadActivity).run()
                    }
                }

                updateProgress("Aplicando temas...", 98)
                withContext(Dispatchers.IO) {
                    // A theme failure is logged and does not stop the branding step that follows
                    // in the same IO block.
                    try {
                        // Pré-carregar cores do ColorManager para garantir que estão em memória
                        ColorManager.getColors()
                        Log.d("PreloadActivity", "✅ Tema pré-carregado com sucesso")
                    } catch (e: Exception) {
                        Log.w("PreloadActivity", "⚠️ Erro ao pré-carregar tema: ${e.message}")
                    }
                    PreloadBranding(this@PreloadActivity).run()
                }

                // Same target as the previous step, so only the message changes; the percent does
                // not move past 98.
                updateProgress("Finalizando...", 98)

                updateProgress("Concluído!", 100)
                delay(300)
                goToHome()

            } catch (e: Exception) {
                // Any exception from the steps above lands here. The error text is shown at 100%
                // for 1.5 s and the app still goes home, with whatever caches were filled so far.
                Log.e("PreloadActivity", "❌ Erro no pré-carregamento", e)
                updateProgress("Erro: ${e.message}", 100)
                delay(1500)
                goToHome()
            }
        }
    }


    // Pré-load de KIDS
    private suspend fun preloadKidsContent() {
        // Order: valid memory cache, then disk cache, then network. The network path needs all
        // three credentials non-empty and returns silently otherwise.
        try {
            if (DataCache.isKidsCacheValid()) {
                Log.d("PreloadActivity", "✅ Cache KIDS em memória válido, pulando preload")
                return
            }
            if (DataCache.loadKidsFromDisk(this@PreloadActivity)) {
                Log.d("PreloadActivity", "✅ Cache KIDS carregado do disco, pulando preload de rede")
                return
            }

            val s = authRepository.server
            val u = authRepository.username
            val p = authRepository.password

            if (s.isNullOrEmpty() || u.isNullOrEmpty() || p.isNullOrEmpty()) return

            // Buscar categorias KIDS da nuvem
            val cloudSyncService = CloudSyncServiceNative(this@PreloadActivity)
            // Category ids come from the cloud config; a null config or an empty list falls back
            // to the single default id below.
            val configs = cloudSyncService.fetchAppCategories()

            // Categorias KIDS (padrão: id "35" para filmes e "57" para séries)
            val kidsMovieCategories = configs?.kidsMovies?.takeIf { it.isNotEmpty() } ?: listOf("35")
            val kidsSeriesCategories = configs?.kidsSeries?.takeIf { it.isNotEmpty() } ?: listOf("57")

            // Pré-carregar filmes KIDS com timeout curto (30 segundos por categoria)
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            // Filled across all categories; one failing category is logged inside the loop and the
            // loop continues with the next.
            val kidsMovies = mutableListOf<Movie>()

            // Categories are fetched one at a time, each with its own request and 30 s
            // connect/read timeouts.
            for (categoryId in kidsMovieCategories) {
                try {
                    val url = "$s/player_api.php?username=$u&password=$p&action=get_vod_streams&category_id=$categoryId"

                    val request = Request.Builder()
                        .url(url)
                        .get()
                        .build()

                    val response = client.newCall(request).execute()
                    // A non-2xx response is skipped without a log; a missing body becomes "[]",
                    // which adds no movies.
                    if (response.isSuccessful) {
                        val body = response.body?.string() ?: "[]"
                        val json = JSONArray(body)

                        // Parsear filmes
                        for (i in 0 until json.length()) {
                            val obj = json.getJSONObject(i)
                            // optString gives "" for a missing key and ifEmpty turns that into
                            // null; a missing stream_id becomes 0. categoryId is the requested id,
                            // not the one in the JSON, and categoryName is fixed to "Kids".
                            val movie = Movie(
                                streamId = obj.optInt("stream_id", 0),
                                name = obj.optString("name", ""),
                                icon = obj.optString("stream_icon", ""),
                                rating = obj.optString("rating").ifEmpty { null },
                                plot = obj.optString("plot").ifEmpty { null },
                                categoryId = categoryId,
                                categoryName = "Kids",
                                containerExtension = obj.optString("container_extension", "mp4"),
                                genre = obj.optString("genre").ifEmpty { null },
                                director = obj.optString("director").ifEmpty { null },
                                cast = obj.optString("cast").ifEmpty { null },
                                releaseDate = obj.optString("release_date").ifEmpty { null }
                            )
                            kidsMovies.add(movie)
                        }
                        Log.d("PreloadActivity", "KIDS: Carregados ${json.length()} filmes da categoria $categoryId")
                    }
                } catch (e: Exception) {
                    Log.w("PreloadActivity", "Erro ao carregar KIDS filmes cat $categoryId: ${e.message}")
                }
            }

            // ✅ Carregar séries KIDS (filtrar do cache já existente)
            val kidsSeries = mutableListOf<Series>()
            // Kids series are not downloaded: they are filtered from the series list already in
            // DataCache by exact categoryId match. If that list is null, the result stays empty.
            DataCache.seriesParsed?.let { allSeries ->
                val validSeriesCategories = kidsSeriesCategories.toSet()
                kidsSeries.addAll(allSeries.filter { series ->
                    validSeriesCategories.contains(series.categoryId)
                })
            }
            // When both kids lists are empty, nothing is written to memory or disk below.
            Log.d("PreloadActivity", "KIDS: Filtradas ${kidsSeries.size} séries das categorias $kidsSeriesCategories")

            // ✅ Salvar em DataCache e em disco
            if (kidsMovies.isNotEmpty() || kidsSeries.isNotEmpty()) {
                // Salvar em memória (rápido)
                DataCache.setKidsData(kidsMovies, kidsSeries)

                // Salvar em disco (rápido)
                DataCache.saveKidsToDisk(this@PreloadActivity, kidsMovies, kidsSeries)
                // Memory is set before disk, so the in-memory data is there even if the disk write
                // fails and throws into the outer catch.
                Log.d("PreloadActivity", "✅ KIDS pré-carregado e salvo em disco: ${kidsMovies.size} filmes, ${kidsSeries.size} séries")
            }

        } catch (e: Exception) {
            // Any error, including from the cache or cloud calls, is only logged, so callers never
            // see an exception from this method.
            Log.w("PreloadActivity", "⚠️ Erro geral preloadKidsContent: ${e.message}")
            // Não lançar exceção para não bloquear o carregamento das abas
        }
    }

    // Pré-load de XXX
    private suspend fun preloadXxxContent() {
        // Same flow as the kids preload: memory cache, then disk, then network with non-empty
        // credentials, but with 60 s timeouts and a total cap on movies.
        try {
            // ✅ Reutiliza cache se válido
            if (DataCache.isXxxCacheValid()) {
                Log.d("PreloadActivity", "✅ Cache XXX em memória válido, pulando preload")
                return
            }
            if (DataCache.loadXxxFromDisk(this@PreloadActivity)) {
                Log.d("PreloadActivity", "✅ Cache XXX carregado do disco, pulando preload de rede")
                return
            }

            val s = authRepository.server
            val u = authRepository.username
            val p = authRepository.password

            if (s.isNullOrEmpty() || u.isNullOrEmpty() || p.isNullOrEmpty()) return

            // Buscar categorias XXX da nuvem
            val cloudSyncService = CloudSyncServiceNative(this@PreloadActivity)
            val configs = cloudSyncService.fetchAppCategories()

            // Categorias XXX (padrão: 2 para filmes se não configurado)
            val xxxMovieCategories = configs?.xxxMovies?.takeIf { it.isNotEmpty() } ?: listOf("2")
            // An empty or missing config list gives an empty list here rather than a default id.
            val xxxChannels = configs?.xxxChannels?.takeIf { it.isNotEmpty() } ?: emptyList()
            val xxxSeriesCategories = configs?.xxxSeries?.takeIf { it.isNotEmpty() } ?: emptyList()

            val client = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

            val xxxMovies = mutableListOf<Movie>()

            // Cap across all categories together. With categories of 7,000 and 5,000 items, the
            // first adds 7,000 and the second adds 3,000 before the inner loop breaks. Later
            // categories are still requested but add nothing.
            val MAX_XXX_MOVIES_TOTAL = 10000 // limite total para evitar travamento

            for (categoryId in xxxMovieCategories) {
                try {
                    val url =
                        "$s/player_api.php?username=$u&password=$p&action=get_vod_streams&category_id=$categoryId"
                    val request = Request.Builder().url(url).get().build()
                    val response = client.newCall(request).execute()

                    if (response.isSuccessful) {
                        val body = response.body?.string() ?: "[]"
                        val json = JSONArray(body)

                        for (i in 0 until json.length()) {
                            // Checked before each add, so the list never exceeds the cap.
                            if (xxxMovies.size >= MAX_XXX_MOVIES_TOTAL) break

                            val obj = json.getJSONObject(i)
                            val movie = Movie(
                                streamId = obj.optInt("stream_id", 0),
                                name = obj.optString("name", ""),
                                icon = obj.optString("stream_icon", ""),
                                rating = obj.optString("rating").ifEmpty { null },
                                plot = obj.optString("plot").ifEmpty { null },
                                categoryId = categoryId,
                                categoryName = "XXX",
                                containerExtension = obj.optString("container_extension", "mp4"),
                                genre = obj.optString("genre").ifEmpty { null },
                                director = obj.optString("director").ifEmpty { null },
                                cast = obj.optString("cast").ifEmpty { null },
                                releaseDate = obj.optString("release_date").ifEmpty { null }
                            )
                            xxxMovies.add(movie)
                        }

                        Log.d(
                            "PreloadActivity",
                            "XXX: Carregados ${xxxMovies.size.coerceAtMost(MAX_XXX_MOVIES_TOTAL)} filmes (parcial) após categoria $categoryId"
                        )
                    }
                } catch (e: Exception) {
                    Log.w("PreloadActivity", "Erro ao carregar XXX filmes cat $categoryId: ${e.message}")
                }
            }

            // ✅ Salvar em memória (rápido)
            if (xxxMovies.isNotEmpty()) {
                // Nothing is cached when no movie was added, so an empty result leaves memory and
                // disk untouched.
                DataCache.setXxxData(xxxMovies)
                DataCache.saveXxxToDisk(this@PreloadActivity, xxxMovies)
                Log.d(
                    "PreloadActivity",
                    "✅ XXX pré-carregado e salvo em disco: ${xxxMovies.size} filmes (cap=$MAX_XXX_MOVIES_TOTAL)"
                )
            }

            // XXX Séries - apenas configuração
            if (xxxSeriesCategories.isNotEmpty()) {
                // Series categories are only logged; no series data is fetched or stored for them.
                Log.d("PreloadActivity", "XXX: Categorias de séries configuradas: $xxxSeriesCategories")
            }

        } catch (e: Exception) {
            Log.w("PreloadActivity", "⚠️ Erro geral preloadXxxContent: ${e.message}")
            // Não lançar exceção para não bloquear o carregamento
        }
    }

    // Busca categorias LIVE - RETORNA JSON
    internal fun fetchLiveCategories(): String {
        // Blocking network call; OkHttp's execute must not run on the main thread, where Android
        // rejects network access. A null credential gives "[]", but empty strings are not checked
        // here.
        val server = authRepository.server
        val username = authRepository.username
        val password = authRepository.password

        if (server == null || username == null || password == null) return "[]"

        val url =
            "$server/player_api.php?username=$username&password=$password&action=get_live_categories"

        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder().url(url).get().build()
            // The body is returned as is, whatever the status code; only an exception or a missing
            // body gives "[]".
            client.newCall(request).execute().body?.string() ?: "[]"
        } catch (e: Exception) {
            Log.e("PreloadActivity", "fetchLiveCategories: Erro", e)
            "[]"
        }
    }

    // Busca streams LIVE - RETORNA JSON
    internal fun fetchLiveStreams(): String {
        // Same pattern as fetchLiveCategories with action=get_live_streams: a new client per call,
        // 30 s timeouts, and "[]" on null credentials, exceptions or a missing body.
        val server = authRepository.server
        val username = authRepository.username
        val password = authRepository.password

        if (server == null || username == null || password == null) return "[]"

        val url = "$server/player_api.php?username=$username&password=$password&action=get_live_streams"

        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().body?.string() ?: "[]"
        } catch (e: Exception) {
            Log.e("PreloadActivity", "fetchLiveStreams: Erro", e)
            "[]"
        }
    }

    // Busca séries - RETORNA JSON BRUTO
    // Mantida com timeout curto para não travar preload
    internal fun fetchSeries(): String {
        // Unlike the other fetchers, it checks the HTTP status and returns "[]" on a non-2xx code,
        // with 35 s timeouts.
        val server = authRepository.server
        val username = authRepository.username
        val password = authRepository.password

        if (server == null || username == null || password == null) {
            Log.w("PreloadActivity", "fetchSeries: Credenciais ausentes")
            return "[]"
        }

        val url = "$server/player_api.php?username=$username&password=$password&action=get_series"
        // Replaces the exact substring "&password=" plus the password with "&password=***" before
        // logging.
        Log.d("PreloadActivity", "fetchSeries: ${url.replace("&password=$password", "&password=***")}")

        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(35, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder().url(url).get().build()

            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                Log.e("PreloadActivity", "fetchSeries: HTTP ${response.code}")
                return "[]"
            }

            response.body?.string() ?: "[]"

        } catch (e: Exception) {
            Log.e("PreloadActivity", "fetchSeries: Erro", e)
            "[]"
        }
    }

    // Busca categorias de séries - RETORNA JSON BRUTO
    internal fun fetchSeriesCategories(): String {
        // Same pattern as fetchLiveCategories, with action=get_series_categories; the body is
        // returned whatever the status code.
        val server = authRepository.server
        val username = authRepository.username
        val password = authRepository.password

        if (server == null || username == null || password == null) return "[]"

        val url =
            "$server/player_api.php?username=$username&password=$password&action=get_series_categories"

        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().body?.string() ?: "[]"
        } catch (e: Exception) {
            Log.e("PreloadActivity", "fetchSeriesCategories: Erro", e)
            "[]"
        }
    }

    // Busca categorias VOD (movies) - RETORNA JSON
    internal fun fetchVodCategories(): String {
        // Same pattern, with action=get_vod_categories.
        val server = authRepository.server
        val username = authRepository.username
        val password = authRepository.password

        if (server == null || username == null || password == null) return "[]"

        val url =
            "$server/player_api.php?username=$username&password=$password&action=get_vod_categories"

        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().body?.string() ?: "[]"
        } catch (e: Exception) {
            Log.e("PreloadActivity", "fetchVodCategories: Erro", e)
            "[]"
        }
    }

    // ============================================================================
    // HELPERS INTERNOS PARA VOD / MOVIES
    // ============================================================================

    // Busca filmes VOD de uma categoria - RETORNA JSON BRUTO (até 100 MB)
    internal fun fetchVodStreamsByCategory(
        server: String,
        user: String,
        pass: String,
        categoryId: String
    ): String {
        // Takes credentials as parameters instead of reading authRepository, so the caller decides
        // which account is used.
        val url =
            "$server/player_api.php?username=$user&password=$pass&action=get_vod_streams&category_id=$categoryId"
        Log.d("PreloadActivity", "fetchVodStreamsByCategory: ${url.replace("&password=$pass", "&password=***")}")

        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                Log.e("PreloadActivity", "fetchVodStreamsByCategory: HTTP ${response.code}")
                return "[]"
            }

            val body = response.body ?: return "[]"
            val source: BufferedSource = body.source()
            // Lê no máximo 100 MB + 1 byte para detectar respostas grandes demais
            source.request(104857601L)
            val buffer: Buffer = source.buffer
            if (buffer.size > 104857600L) {
                Log.e(
                    "PreloadActivity",
                    "fetchVodStreamsByCategory: resposta muito grande (${buffer.size} bytes) para categoria $categoryId, abortando"
                )
                // Closing the body releases the connection without reading the rest of the
                // oversized response.
                body.close()
                return "[]"
            }
            // Decodes everything buffered as UTF-8 into one string.
            buffer.readString(Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e("PreloadActivity", "fetchVodStreamsByCategory: Erro", e)
            "[]"
        }
    }

    // Busca filmes VOD com parse em streaming; os filmes são entregues via onChunk
    internal fun fetchVodStreamsStreaming(
        maxItems: Int = Int.MAX_VALUE,
        logChunk: Int = 10000,
        chunkSize: Int = 10000,
        onChunk: (MutableList<Movie>) -> Unit = {}
    ): List<Movie> {
        // Parses the full VOD list as it streams, so the body is never held as a single string.
        // Movies reach the caller only through onChunk: once whenever the collected list reaches
        // chunkSize, and once more at the end of the array if the list is not empty. Null
        // credentials, a non-2xx status, a missing body or an exception end the fetch with only a
        // log.
        val server = authRepository.server
        val username = authRepository.username
        val password = authRepository.password

        if (server == null || username == null || password == null) {
            Log.w("PreloadActivity", "fetchVodStreamsStreaming: Credenciais ausentes")
            return emptyList()
        }

        val url = "$server/player_api.php?username=$username&password=$password&action=get_vod_streams"
        Log.d("PreloadActivity", "fetchVodStreamsStreaming: ${url.replace("&password=$password", "&password=***")}")

        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("PreloadActivity", "fetchVodStreamsStreaming: HTTP ${response.code}")
                    return@use
                }

                val body = response.body ?: return@use
                // The reader reads straight from the response byte stream; lenient mode accepts
                // slightly malformed JSON.
                JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8)).use { reader ->
                    reader.isLenient = true

                    val movies = ArrayList<Movie>()
                    var parsed = 0

                    try {
                        // A top-level value that is not an array throws here, and the catch below
                        // only logs it. Chunks already delivered stay with the caller.
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Items past maxItems are skipped rather than breaking out, so
                            // endArray still finds the array's end. With maxItems = 5, the sixth
                            // item onward is skipped.
                            if (parsed >= maxItems) {
                                reader.skipValue()
                                continue
                            }
                            // A bad object returns null and counts toward neither parsed nor
                            // maxItems.
                            val movie = parseMovieObject(reader)
                            if (movie != null) {
                                movies.add(movie)
                                parsed++
                                if (logChunk > 0 && parsed % logChunk == 0) {
                                    Log.d("PreloadActivity", "fetchVodStreamsStreaming: parsed chunk=$parsed")
                                }
                                if (movies.size >= chunkSize) {
                                    onChunk(movies)
                                }
                            }
                        }
                        reader.endArray()
                        if (movies.isNotEmpty()) {
                            onChunk(movies)
                        }
                    } catch (e: Exception) {
                        Log.e("PreloadActivity", "fetchVodStreamsStreaming: Erro no parse streaming", e)
                    }

                    Log.d("PreloadActivity", "fetchVodStreamsStreaming: parsed=$parsed, max=$maxItems")
                }
            }
            emptyList()
        } catch (e: Exception) {
            Log.e("PreloadActivity", "fetchVodStreamsStreaming: Erro", e)
            emptyList()
        }
    }

    /**
     * Reads one JSON object from the reader's current position into a Movie. Fields keep their
     * defaults when missing or null, and unknown keys are skipped. nextString also accepts
     * numbers, so a numeric category_id becomes e.g. "12". stream_id needs a numeric value; a
     * non-numeric one throws and makes the whole object null. When both release_date and
     * releaseDate appear, the later key wins.
     */
    private fun parseMovieObject(reader: JsonReader): Movie? {
        return try {
            var streamId = 0
            var name = ""
            var streamIcon = ""
            var rating: String? = null
            var plot: String? = null
            var categoryId = "0"
            var categoryName: String? = null
            var containerExtension = "mp4"
            var genre: String? = null
            var director: String? = null
            var cast: String? = null
            var releaseDate: String? = null

            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()

                // Se o valor é null, apenas pular
                if (reader.peek() == JsonToken.NULL) {
                    // The null token is consumed so the field keeps its default and the next
                    // nextName lines up.
                    reader.skipValue()
                    continue
                }

                // The explicit skipValue branches behave exactly like else; each branch consumes
                // exactly one value, so the name/value pairs stay aligned.
                when (key) {
                    "stream_id" -> streamId = reader.nextInt()
                    "name" -> name = reader.nextString()
                    "stream_icon" -> streamIcon = reader.nextString()
                    "rating" -> rating = reader.nextString()
                    "plot" -> plot = reader.nextString()
                    "category_id" -> categoryId = reader.nextString()
                    "category_name" -> categoryName = reader.nextString()
                    "genre" -> genre = reader.nextString()
                    "director" -> director = reader.nextString()
                    "cast" -> cast = reader.nextString()
                    "container_extension" -> containerExtension = reader.nextString()
                    "release_date" -> releaseDate = reader.nextString()
                    "releaseDate" -> releaseDate = reader.nextString()
                    "direct_source" -> reader.skipValue()
                    "custom_sid" -> reader.skipValue()
                    "added" -> reader.skipValue()
                    "rating_5based" -> reader.skipValue()
                    "num" -> reader.skipValue()
                    "sort" -> reader.skipValue()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            Movie(
                streamId = streamId,
                name = name,
                icon = streamIcon,
                rating = rating,
                plot = plot,
                categoryId = categoryId,
                categoryName = categoryName,
                containerExtension = containerExtension,
                genre = genre,
                director = director,
                cast = cast,
                releaseDate = releaseDate
            )
        } catch (e: Exception) {
            // Any failure inside one object makes it null; the rest of the object is skipped so
            // the caller's next read starts at the next element.
            skipRestOfObject(reader)
            null
        }
    }

    // Parse super leve - apenas campos essenciais para MoviesActivity
    // Usa streaming parse
    private fun parseMoviesLight(json: String): List<Movie> {
        // Parses a whole JSON array string. On an error it logs and returns the movies parsed
        // before the failure, so a truncated response still yields a partial list.
        val movies = mutableListOf<Movie>()
        try {
            val reader = JsonReader(StringReader(json))
            reader.isLenient = true
            reader.beginArray()

            while (reader.hasNext()) {
                val movie = parseMovieObject(reader)
                if (movie != null) {
                    movies.add(movie)
                }
            }

            reader.endArray()
            reader.close()

            Log.d("PreloadActivity", "parseMoviesLight: ${movies.size} filmes parsed (Streaming)")
        } catch (e: Exception) {
            // O Preload não pode quebrar o app.
            Log.e("PreloadActivity", "parseMoviesLight: Erro", e)
        }

        return movies
    }

    /**
     * Same streaming pattern for series: bad objects are dropped through parseSeriesObject, and a
     * structural error returns what was parsed so far.
     */
    internal fun parseSeriesLight(json: String): List<Series> {
        val seriesList = mutableListOf<Series>()
        try {
            val reader = JsonReader(StringReader(json))
            reader.isLenient = true
            reader.beginArray()

            while (reader.hasNext()) {
                val series = parseSeriesObject(reader)
                if (series != null) {
                    seriesList.add(series)
                }
            }

            reader.endArray()
            reader.close()

            Log.d("PreloadActivity", "parseSeriesLight: ${seriesList.size} séries parsed (Streaming)")
        } catch (e: Exception) {
            Log.e("PreloadActivity", "parseSeriesLight: Erro", e)
        }
        return seriesList
    }

    /**
     * Reads one series object. series_id is read with nextString, so a numeric id 123 becomes
     * "123"; a missing id stays "0" and a missing category stays "0". A failing value makes the
     * object null after skipRestOfObject.
     */
    private fun parseSeriesObject(reader: JsonReader): Series? {
        return try {
            var seriesId = "0"
            var name = ""
            var cover: String? = null
            var plot: String? = null
            var cast: String? = null
            var director: String? = null
            var genre: String? = null
            var releaseDate: String? = null
            var rating: String? = null
            var lastModified: String? = null
            var youtubeTrailer: String? = null
            var categoryId = "0"

            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()

                // Se o valor é null, apenas pular
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue()
                    continue
                }

                when (key) {
                    "series_id" -> seriesId = reader.nextString()
                    "name" -> name = reader.nextString()
                    "cover" -> cover = reader.nextString()
                    "plot" -> plot = reader.nextString()
                    "cast" -> cast = reader.nextString()
                    "director" -> director = reader.nextString()
                    "genre" -> genre = reader.nextString()
                    "release_date" -> releaseDate = reader.nextString()
                    "releaseDate" -> releaseDate = reader.nextString()
                    "rating" -> rating = reader.nextString()
                    "category_id" -> categoryId = reader.nextString()
                    "last_modified" -> lastModified = reader.nextString()
                    "youtube_trailer" -> youtubeTrailer = reader.nextString()
                    "custom_sid" -> reader.skipValue()
                    "rating_5based" -> reader.skipValue()
                    "num" -> reader.skipValue()
                    "sort" -> reader.skipValue()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            // Fields not sent by get_series stay null here, including categoryIds and seasons.
            Series(
                seriesId = seriesId,
                name = name,
                cover = cover,
                plot = plot,
                cast = cast,
                director = director,
                genre = genre,
                releaseDate = releaseDate,
                rating = rating,
                rating5based = null,
                backdropPath = null,
                youtubeTrailer = youtubeTrailer,
                episodeRunTime = null,
                categoryId = categoryId,
                categoryIds = null,
                lastModified = lastModified,
                seasons = null
            )
        } catch (e: Exception) {
            skipRestOfObject(reader)
            null
        }
    }

    /**
     * Lowercases first, so uppercase accents are covered too: "CORAÇÃO" → "coração" → "coracao".
     * Kotlin's lowercase() uses the root locale, so the result does not depend on the device
     * language.
     */
    internal fun normalizeName(name: String): String {
        val lower = name.lowercase()
        return removeAccents(lower)
    }

    /**
     * Only the listed characters are replaced; others such as "ý" or "œ" pass through unchanged.
     * Each call compiles seven patterns and scans the text seven times.
     */
    private fun removeAccents(text: String): String {
        var result = text
        result = Pattern.compile("[àáâãäå]").matcher(result).replaceAll("a")
        result = Pattern.compile("[èéêë]").matcher(result).replaceAll("e")
        result = Pattern.compile("[ìíîï]").matcher(result).replaceAll("i")
        result = Pattern.compile("[òóôõö]").matcher(result).replaceAll("o")
        result = Pattern.compile("[ùúûü]").matcher(result).replaceAll("u")
        result = Pattern.compile("[ç]").matcher(result).replaceAll("c")
        result = Pattern.compile("[ñ]").matcher(result).replaceAll("n")
        return result
    }

    /**
     * Plain substring test on the lowercased name, so "Filmes Adultos" matches through "adult" and
     * "Erotismo" through "erot".
     */
    internal fun isAdultCategoryName(name: String): Boolean {
        val raw = name.lowercase()
        val markers = listOf("adult", "adulto", "xxx", "porn", "porno", "sexo", "erot")
        return markers.any { raw.contains(it) }
    }

    /**
     * Blank or null titles are never adult.
     */
    internal fun isAdultTitle(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        val raw = name.lowercase()
        // Matching is by substring, but "sex" and "hot" only as whole words, so "Hotel" and
        // "Essex" are not adult.
        val markers = listOf("xxx", "porn", "porno", "sexo", "adult", "adulto", "erot")
        // Examples: "Hot Shots" matches \bhot\b; "Sexta-feira" does not, because "sex" is followed
        // by a letter and no listed marker occurs in it.
        return markers.any { raw.contains(it) } || Regex("\\b(sex|hot)\\b").containsMatchIn(raw)
    }

    /**
     * Extrai até 10 hero movies da categoria "1000386" entre os primeiros 100 itens do JSON raw de VOD.
     */

    internal fun parseHeroMovies(
        rawVodJson: String,
        rawVodCategoriesJson: String
    ): List<Movie> {

        // Parses the whole VOD string with org.json, but scans only the first 100 elements.
        // optString turns a numeric category_id into text, so both "1000386" and 1000386 match. If
        // any scanned element is not an object, the exception empties the whole result. For
        // example, matches at indexes 3, 40 and 99 give 3 movies, and a match at index 150 is
        // never seen.
        return try {

            val jsonArray =
                JSONArray(rawVodJson)

            val result =
                ArrayList<Movie>()

            val maxScannedItems =
                100

            val totalItems =
                jsonArray.length()

            val scanCount =
                totalItems.coerceAtMost(
                    maxScannedItems
                )

            var index = 0

            while (index < scanCount) {

                val jsObj =
                    jsonArray.getJSONObject(index)

                val categoryId =
                    jsObj.optString(
                        "category_id",
                        "0"
                    )

                if (categoryId == "1000386") {

                    val streamId =
                        jsObj.optInt(
                            "stream_id",
                            0
                        )

                    val name =
                        jsObj.optString(
                            "name",
                            ""
                        )

                    val cover =
                        jsObj.optString(
                            "stream_icon",
                            ""
                        )

                    val rating =
                        jsObj.optString(
                            "rating"
                        ).ifEmpty { null }

                    val plot =
                        jsObj.optString(
                            "plot"
                        ).ifEmpty { null }

                    val catName =
                        jsObj.optString(
                            "category_name",
                            ""
                        )

                    val ext =
                        jsObj.optString(
                            "container_extension",
                            "mp4"
                        )

                    val genre =
                        jsObj.optString(
                            "genre"
                        ).ifEmpty { null }

                    val director =
                        jsObj.optString(
                            "director"
                        ).ifEmpty { null }

                    val cast =
                        jsObj.optString(
                            "cast"
                        ).ifEmpty { null }

                    val releaseDate =
                        jsObj.optString(
                            "release_date"
                        ).ifEmpty { null }
                            ?: jsObj.optString(
                                "releaseDate"
                            ).ifEmpty { null }

                    val movie =
                        Movie(
                            streamId = streamId,
                            name = name,
                            icon = cover,
                            rating = rating,
                            plot = plot,
                            categoryId = categoryId,
                            categoryName = catName,
                            containerExtension = ext,
                            genre = genre,
                            director = director,
                            cast = cast,
                            releaseDate = releaseDate
                        )

                    result.add(movie)

                    // Stops scanning as soon as 10 heroes are collected, even if fewer than 100
                    // elements were checked.
                    if (result.size >= 10)
                        break
                }

                index++
            }

            result

        }
        catch (e: Exception) {

            Log.e(
                "PreloadActivity",
                "parseHeroMovies: Erro",
                e
            )

            emptyList()
        }
    }

    private fun goToHome() {
        // finish removes this activity, so Back from the home screen does not return to the
        // preload.
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

}

/**
 * After a failed read inside an object: skips the bad value and the object's other fields, so the
 * streamed parsers' next read starts at the next element.
 */
internal fun skipRestOfObject(reader: JsonReader) {
    // The reader must be inside the object whose read failed. Any exception here is swallowed, so
    // this helper never throws on top of the original failure.
    try {
        // A failed nextString or nextInt does not consume the value, so skipValue discards it
        // first.
        reader.skipValue()
        // Remaining name/value pairs are consumed in pairs until the object ends, then endObject
        // steps back out to the array level.
        while (reader.hasNext()) { reader.nextName(); reader.skipValue() }
        reader.endObject()
    } catch (_: Exception) {}
}
