/*
 * Supplies today's list of games, reading them from a five-minute SharedPreferences cache when
 * possible and otherwise downloading a dated JSON file over OkHttp. getJogosDodia drives the flow.
 * It checks getCachedJogos, then calls fetchJogosFromServer, which asks getSportsBaseUrl for the
 * base address before building the request, and stores the result through cacheJogos. The base
 * address is cached for an hour in the same preferences file, with a stale copy and then a
 * built-in default as fallbacks. Network and parsing failures are absorbed, so callers get stale
 * data or an empty list rather than an exception.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class JogosService(private val context: Context) {
    
    companion object {
        private const val TAG = "JogosService"
        private const val PREFS_NAME = "jogos_cache"
        /**
         * The games list is stored as a Gson JSON string, next to the epoch-millisecond time it
         * was written.
         */
        private const val KEY_JOGOS = "cached_jogos"
        private const val KEY_LAST_UPDATE = "last_update"
        private const val KEY_SPORTS_BASE_URL = "sports_base_url"
        /**
         * Epoch milliseconds of the last successful base URL fetch; when absent it reads as 0, so
         * the URL cache starts out expired.
         */
        private const val KEY_SPORTS_URL_UPDATE = "sports_url_update"
        
        // Cache de 5 minutos
        private const val CACHE_DURATION_MS = 300_000
        // Cache da URL de 1 hora
        private const val URL_CACHE_DURATION_MS = 3600_000
        
        // URL do JSON de configuração de esportes
        private const val SPORTS_CONFIG_URL = "https://sports-config.example/oficial/app_sports.php"
        
        // URL base padrão (fallback)
        private const val FALLBACK_BASE_URL = "http://jogos.example:2052/jogos-api-novo/json"
        
        /**
         * Sent only on the games request; the configuration request goes out with OkHttp's default
         * headers.
         */
        private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36"
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Both requests share these 15-second connect and read timeouts; a timeout surfaces as an
     * exception handled by the callers.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()
    
    /**
     * Runs on the IO dispatcher because preference reads and blocking OkHttp calls happen inside.
     * forceRefresh skips only the fresh-cache check, so a failed forced fetch still falls back to
     * old data.
     */
    suspend fun getJogosDodia(forceRefresh: Boolean = false): List<Jogo> = withContext(Dispatchers.IO) {
        // Verificar cache (se não for forçar refresh)
        if (!forceRefresh) {
            val cachedJogos = getCachedJogos()
            if (cachedJogos != null) {
                Log.d(TAG, "Usando jogos do cache: ${cachedJogos.size}")
                return@withContext cachedJogos
            }
        }
        
        // Buscar do servidor
        try {
            // An empty list from the server is cached too, and is then served for the next five
            // minutes.
            val jogos = fetchJogosFromServer()
            cacheJogos(jogos)
            return@withContext jogos
        } catch (e: Exception) {
            // Any failure lands here, including HTTP errors and bad JSON. The cache is then read
            // without the age check, and a null result (no data or unreadable data) becomes an
            // empty list.
            Log.e(TAG, "Erro ao buscar jogos", e)
            // Tentar usar cache mesmo expirado
            return@withContext getCachedJogos(ignoreExpiration = true) ?: emptyList()
        }
    }
    
    private suspend fun fetchJogosFromServer(): List<Jogo> = withContext(Dispatchers.IO) {
        // Obter data de hoje no formato yyyy-MM-dd
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Uses the device's default time zone, so the file chosen follows local midnight; the same
        // string is reused for filtering below.
        val today = dateFormat.format(Date())
        
        // Buscar URL base dinâmica
        val baseUrl = getSportsBaseUrl()
        // A base ending in /json and a date in yyyy-MM-dd form give /json/jogos_<date>.json; a
        // base that ends in a slash would produce a double slash.
        val url = "$baseUrl/jogos_$today.json"
        
        Log.d(TAG, "Fetching jogos from: $url")
        
        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json, text/plain, */*")
            .build()
        
        // use closes the response even when the checks below throw.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Propagates to getJogosDodia, which falls back to the cache.
                throw Exception("HTTP error: ${response.code}")
            }
            
            val body = response.body?.string() ?: throw Exception("Empty response")
            // TypeToken keeps the generic element type, which a plain List class would lose, so
            // Gson builds Jogo objects instead of maps.
            val listType = object : TypeToken<List<Jogo>>() {}.type
            // The file may hold more than today's games; only entries whose dataJogo equals
            // today's string or contains "hoje" are kept.
            val allJogos = gson.fromJson<List<Jogo>>(body, listType)
            
            // Filtrar apenas jogos de hoje
            val jogosDodia = allJogos.filter { 
                // Comparar data do jogo com hoje (pode ser "yyyy-MM-dd" ou contém "hoje")
                it.dataJogo == today || it.dataJogo.contains("hoje")
            }
            
            Log.d(TAG, "Jogos carregados: ${allJogos.size}, Jogos de hoje: ${jogosDodia.size}")
            
            return@withContext jogosDodia
        }
    }
    
    /**
     * Obtém a URL base para jogos. Primeiro verifica se há uma URL salva (cache de 1h).
     * Se não houver ou estiver expirada, busca do servidor.
     */
    private suspend fun getSportsBaseUrl(): String = withContext(Dispatchers.IO) {
        // A default of 0 makes the URL cache look expired on first run.
        val lastUrlUpdate = prefs.getLong(KEY_SPORTS_URL_UPDATE, 0)
        val currentTime = System.currentTimeMillis()
        
        // 1. Tentar usar URL do cache (se ainda não estiver expirada)
        if (currentTime - lastUrlUpdate < URL_CACHE_DURATION_MS) {
            val cachedUrl = prefs.getString(KEY_SPORTS_BASE_URL, null)
            // An empty saved string is treated like no saved URL.
            if (!cachedUrl.isNullOrEmpty()) {
                Log.d(TAG, "Usando URL de esportes do cache: $cachedUrl")
                return@withContext cachedUrl
            }
        }
        
        // 2. Buscar URL do servidor em tempo real
        try {
            val request = Request.Builder()
                .url(SPORTS_CONFIG_URL)
                .get()
                .build()
            
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string()
                    if (!body.isNullOrEmpty()) {
                        // Malformed JSON throws here and is handled by the catch below.
                        val config = gson.fromJson(body, JsonObject::class.java)
                        // The response counts only when ok is true and base_url is a non-empty
                        // string; anything else falls through to the fallbacks.
                        if (config != null && config.get("ok")?.asBoolean == true) {
                            val serverUrl = config.get("base_url")?.asString
                            if (!serverUrl.isNullOrEmpty()) {
                                // The URL and its timestamp are saved in one editor, so the
                                // one-hour window is measured from this fetch; apply writes to
                                // disk in the background.
                                prefs.edit()
                                    .putString(KEY_SPORTS_BASE_URL, serverUrl)
                                    .putLong(KEY_SPORTS_URL_UPDATE, currentTime)
                                    .apply()
                                Log.d(TAG, "URL de esportes atualizada do servidor: $serverUrl")
                                return@withContext serverUrl
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only the message is logged, and execution continues to the fallbacks.
            Log.e(TAG, "Erro ao buscar URL de esportes do servidor: ${e.message}")
        }
        
        // 3. Fallback: tentar cache (mesmo expirado)
        val fallbackCachedUrl = prefs.getString(KEY_SPORTS_BASE_URL, null)
        // A saved URL older than an hour is still preferred over the built-in default.
        if (!fallbackCachedUrl.isNullOrEmpty()) {
            Log.d(TAG, "Usando URL de esportes do cache (fallback): $fallbackCachedUrl")
            return@withContext fallbackCachedUrl
        }
        
        // 4. Fallback final: URL padrão
        Log.d(TAG, "Usando URL de esportes padrão (fallback): $FALLBACK_BASE_URL")
        return@withContext FALLBACK_BASE_URL
    }
    
    /**
     * Overwrites the previous list and restarts the five-minute window from now.
     */
    private fun cacheJogos(jogos: List<Jogo>) {
        val json = gson.toJson(jogos)
        prefs.edit()
            .putString(KEY_JOGOS, json)
            .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
            .apply()
    }
    
    /**
     * Returns null when the cache is too old (unless ignoreExpiration is set), missing, or
     * unparsable, and callers treat all three the same.
     */
    private fun getCachedJogos(ignoreExpiration: Boolean = false): List<Jogo>? {
        // Example: if the list was written at time t, a read at t+300,000 ms still passes because
        // the check is strictly greater-than, but a read at t+300,001 returns null. With nothing
        // written, lastUpdate is 0 and the check fails at once.
        val lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0)
        val now = System.currentTimeMillis()
        
        // Verificar se o cache expirou
        if (!ignoreExpiration && (now - lastUpdate) > CACHE_DURATION_MS) {
            return null
        }
        
        // Even with ignoreExpiration, no stored JSON still means null.
        val json = prefs.getString(KEY_JOGOS, null) ?: return null
        return try {
            val listType = object : TypeToken<List<Jogo>>() {}.type
            gson.fromJson(json, listType)
        } catch (e: Exception) {
            // A corrupt stored string is treated like no cache instead of throwing.
            null
        }
    }
}
