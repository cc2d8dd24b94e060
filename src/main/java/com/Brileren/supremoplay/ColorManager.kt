package com.Brileren.supremoplay

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.View
import android.content.res.ColorStateList
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Gerenciador centralizado de cores para o app.
 * Busca cores do servidor e aplica nas views da interface.
 */
object ColorManager {

    private const val TAG = "ColorManager"
    private const val PREFS_NAME = "app_colors_prefs"

    // Chaves para cache local
    private const val KEY_PRIMARY = "color_primary"
    private const val KEY_FOCUS_BORDER = "color_focus_border"
    private const val KEY_FALLBACK_BORDER = "color_fallback_border"
    private const val KEY_ACCENT = "color_accent"
    /**
     * This is written on every save, including updateColors, so shouldRefreshFromServer measures
     * time since the last save of either kind.
     */
    private const val KEY_LAST_FETCH = "last_fetch_time"

    // Cores padrão (fallback)
    private const val DEFAULT_PRIMARY = "FFD4AF37"        // Dourado
    private const val DEFAULT_FOCUS_BORDER = "FFD4AF37"   // Dourado
    private const val DEFAULT_FALLBACK_BORDER = "55FFFFFF" // Branco 33%
    private const val DEFAULT_ACCENT = "FFD4AF37"         // Dourado

    // Valores em cache
    private var primaryColor: Int = Color.parseColor("#${DEFAULT_PRIMARY}")
    private var focusBorderColor: Int = Color.parseColor("#${DEFAULT_FOCUS_BORDER}")
    private var fallbackBorderColor: Int = Color.parseColor("#${DEFAULT_FALLBACK_BORDER}")
    private var accentColor: Int = Color.parseColor("#${DEFAULT_ACCENT}")

    // Getters públicos
    fun getPrimary(): Int = primaryColor
    fun getFocusBorder(): Int = focusBorderColor
    fun getFallbackBorder(): Int = fallbackBorderColor
    fun getAccent(): Int = accentColor

    // The same values as properties, for callers that read ColorManager.primary etc.
    @get:JvmName("primaryValue") val primary: Int get() = primaryColor
    @get:JvmName("focusBorderValue") val focusBorder: Int get() = focusBorderColor
    @get:JvmName("fallbackBorderValue") val fallbackBorder: Int get() = fallbackBorderColor
    @get:JvmName("accentValue") val accent: Int get() = accentColor

    data class Colors(val primary: Int, val focusBorder: Int, val fallbackBorder: Int, val accent: Int)

    /** The four colours now in memory (cache or defaults until init/updateColors). */
    fun getColors(): Colors = Colors(primaryColor, focusBorderColor, fallbackBorderColor, accentColor)

    // Strings hex (AARRGGBB)
    fun getPrimaryHex(): String = String.format("%08X", primaryColor)
    fun getFocusBorderHex(): String = String.format("%08X", focusBorderColor)

    private var initialized = false

    /**
     * Inicializa o ColorManager carregando cores do cache local.
     */
    fun init(context: Context) {
        // Only the first call reads the cache. Later calls keep whatever fetchFromServer or
        // updateColors set since.
        if (initialized) return
        loadFromCache(context)
        initialized = true
    }

    /**
     * Carrega cores do cache local (SharedPreferences).
     */
    private fun loadFromCache(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val primaryHex = prefs.getString(KEY_PRIMARY, DEFAULT_PRIMARY)
        val focusHex = prefs.getString(KEY_FOCUS_BORDER, DEFAULT_FOCUS_BORDER)
        val fallbackHex = prefs.getString(KEY_FALLBACK_BORDER, DEFAULT_FALLBACK_BORDER)
        val accentHex = prefs.getString(KEY_ACCENT, DEFAULT_ACCENT)

        primaryColor = parseColorSafe(primaryHex)
        focusBorderColor = parseColorSafe(focusHex)
        fallbackBorderColor = parseColorSafe(fallbackHex, DEFAULT_FALLBACK_BORDER)
        accentColor = parseColorSafe(accentHex)

        Log.d(TAG, "Cores carregadas do cache")
    }

    /**
     * Converte string hex para int de cor, com fallback seguro.
     */
    private fun parseColorSafe(hex: String?, default: String = DEFAULT_PRIMARY): Int {
        // A blank or unparseable value falls back to the color's own default (the fallback border
        // passes DEFAULT_FALLBACK_BORDER; the others' defaults equal DEFAULT_PRIMARY).
        if (hex.isNullOrBlank()) return Color.parseColor("#$default")

        return try {
            // Stripping and then re-adding '#' accepts both "FFD4AF37" and "#FFD4AF37".
            // Color.parseColor throws on anything it cannot read as a color, which is caught
            // below.
            val cleanHex = hex.removePrefix("#")
            Color.parseColor("#$cleanHex")
        } catch (e: Exception) {
            Log.w(TAG, "Cor inválida: $hex, usando padrão")
            Color.parseColor("#$default")
        }
    }

    /**
     * Salva cores no cache local.
     */
    private fun saveToCache(
        context: Context,
        primary: String?,
        focusBorder: String?,
        fallbackBorder: String?,
        accent: String?
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // This stores the raw strings, not the parsed ints, so an invalid value stays stored and
        // falls back again on every loadFromCache. apply() writes asynchronously.
        prefs.edit()
            .putString(KEY_PRIMARY, primary)
            .putString(KEY_FOCUS_BORDER, focusBorder)
            .putString(KEY_FALLBACK_BORDER, fallbackBorder)
            .putString(KEY_ACCENT, accent)
            .putLong(KEY_LAST_FETCH, System.currentTimeMillis())
            .apply()
    }

    /**
     * Busca cores do servidor e atualiza cache.
     * Deve ser chamado de uma coroutine; a requisição roda em Dispatchers.IO.
     *
     * @param context Contexto Android
     * @param serverUrl URL base do servidor (ex: http://servidor.example:8080)
     * @return true se conseguiu atualizar, false caso contrário
     */
    suspend fun fetchFromServer(context: Context, serverUrl: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Remove "/api" da URL e adiciona o path do endpoint
                val baseUrl = serverUrl.replace("/api", "")
                val urlString = "$baseUrl/app_colors.php"
                
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // On any non-200 reply, colors and cache stay unchanged and KEY_LAST_FETCH is not
                // written, so shouldRefreshFromServer keeps returning true.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Erro ao buscar cores: HTTP ${connection.responseCode}")
                    return@withContext false
                }

                val response = connection.inputStream.bufferedReader().readText()
                val json = JSONObject(response)

                // A missing key takes that field's own default. parseColorSafe never throws, so
                // once parsing succeeds all four colors are assigned together.
                val primary = json.optString("primary", DEFAULT_PRIMARY)
                val focusBorder = json.optString("focus_border", DEFAULT_FOCUS_BORDER)
                val fallbackBorder = json.optString("fallback_border", DEFAULT_FALLBACK_BORDER)
                val accent = json.optString("accent", DEFAULT_ACCENT)

                // Atualiza valores em memória
                primaryColor = parseColorSafe(primary)
                focusBorderColor = parseColorSafe(focusBorder)
                fallbackBorderColor = parseColorSafe(fallbackBorder, DEFAULT_FALLBACK_BORDER)
                accentColor = parseColorSafe(accent)

                // Salva no cache
                saveToCache(context, primary, focusBorder, fallbackBorder, accent)

                Log.i(TAG, "Cores atualizadas do servidor: primary=$primary, focus=$focusBorder")
                true

            } catch (e: Exception) {
                Log.e(TAG, "Erro ao buscar cores do servidor: ${e.message}")
                false
            }
        }
    }

    /**
     * Verifica se precisa atualizar cores (cache expirou ou nunca foi buscado).
     *
     * @param maxAgeMs Idade máxima do cache em milissegundos
     */
    fun shouldRefreshFromServer(context: Context, maxAgeMs: Long): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastFetch = prefs.getLong(KEY_LAST_FETCH, 0)
        if (lastFetch <= 0) return true
        // For example, with maxAgeMs 3_600_000 and a fetch 7_200_000 ms ago, 7_200_000 > 3_600_000
        // gives true. A clock set back before lastFetch gives false.
        return System.currentTimeMillis() - lastFetch > maxAgeMs
    }

    /**
     * Aplica cor de fundo (primary) em uma view.
     */
    fun applyBackgroundColor(view: View) {
        view.setBackgroundColor(primaryColor)
    }

    /**
     * Aplica um stroke com a cor de foco ao drawable.
     */
    fun applyStrokeToDrawable(drawable: GradientDrawable, strokeWidth: Int) {
        // GradientDrawable takes strokeWidth in pixels.
        drawable.setStroke(strokeWidth, focusBorderColor)
    }

    /**
     * Aplica cor de destaque em um ImageView (tint).
     */
    fun applyTintToImageView(imageView: android.widget.ImageView) {
        // Tint, text and progress bar all use primaryColor, not accentColor.
        imageView.imageTintList = ColorStateList.valueOf(primaryColor)
    }

    /**
     * Aplica cor em TextView (para textos destacados).
     */
    fun applyToTextView(textView: android.widget.TextView) {
        textView.setTextColor(primaryColor)
    }

    /**
     * Aplica cor ao ProgressBar.
     */
    fun applyToProgressBar(progressBar: android.widget.ProgressBar) {
        progressBar.progressTintList = ColorStateList.valueOf(primaryColor)
    }

    /**
     * Atualiza cores manualmente e salva no cache.
     */
    fun updateColors(
        context: Context,
        primary: String,
        focusBorder: String,
        fallbackBorder: String,
        accent: String
    ) {
        primaryColor = parseColorSafe(primary)
        focusBorderColor = parseColorSafe(focusBorder)
        fallbackBorderColor = parseColorSafe(fallbackBorder, DEFAULT_FALLBACK_BORDER)
        accentColor = parseColorSafe(accent)

        saveToCache(context, primary, focusBorder, fallbackBorder, accent)

        Log.i(TAG, "Cores atualizadas: primary=$primary, focus=$focusBorder")
    }
}
