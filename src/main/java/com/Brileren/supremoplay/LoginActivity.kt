/*
 * Shows a sign-in form styled from cached theme colors and cached branding images, then signs the
 * user in and opens PreloadActivity. onCreate binds the views, applies ColorManager colors and
 * cached branding, and then starts a refresh. When the cached data is stale, that refresh fetches
 * new branding and colors from CloudSyncServiceNative and may replace the images and re-tint the
 * form. The branding SharedPreferences file ties the two steps together: the refresh writes it,
 * and later launches read it back. Login runs AuthRepository.loginAuto off the main thread and
 * locks the form until it returns.
 */
package com.Brileren.supremoplay

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tela de login: usuário/senha.
 * Ao validar, segue para a tela de pré-carregamento.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Names the branding preferences file and its keys. The movies/series background and updatedAt
     * values are written here but never read by this class.
     */
    companion object {
        private const val BRANDING_CACHE_PREFS = "app_branding_cache"
        private const val BRANDING_KEY_LOGO = "logo_url"
        private const val BRANDING_KEY_BG = "background_url"
        private const val BRANDING_KEY_MOVIES_SERIES_BG = "movies_series_background_url"
        private const val BRANDING_KEY_UPDATED_AT = "updated_at"
        private const val BRANDING_KEY_LAST_FETCH = "last_fetch_time"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms. The L suffix makes the product a Long, so it can be
         * compared directly with currentTimeMillis differences.
         */
        private const val BRANDING_MAX_AGE_MS = 24 * 60 * 60 * 1000L // 24 horas
        private const val COLORS_MAX_AGE_MS = 24 * 60 * 60 * 1000L   // 24 horas
    }

    private lateinit var usernameEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var errorTextView: TextView
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var titleTextView: TextView
    private lateinit var loginLogoImage: ImageView
    private lateinit var loginBackgroundImage: ImageView
    private lateinit var usernameIcon: ImageView
    private lateinit var passwordIcon: ImageView

    /**
     * Assigned in onCreate. Reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var authRepository: AuthRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // ColorManager.init runs before applyThemeColors, which reads ColorManager.accent and
        // primary.
        authRepository = AuthRepository(this)

        // Inicializar ColorManager
        ColorManager.init(this)

        usernameEditText = findViewById(R.id.usernameEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        loginButton = findViewById(R.id.loginButton)
        errorTextView = findViewById(R.id.errorTextView)
        loadingProgressBar = findViewById(R.id.loadingProgressBar)
        titleTextView = findViewById(R.id.titleTextView)
        loginLogoImage = findViewById(R.id.loginLogoImage)
        loginBackgroundImage = findViewById(R.id.loginBackgroundImage)
        usernameIcon = findViewById(R.id.usernameIcon)
        passwordIcon = findViewById(R.id.passwordIcon)

        // Cached colors and images go on synchronously, so the screen is styled before the
        // asynchronous refresh, which may later overwrite them.
        applyThemeColors()
        applyBrandingFromCache()
        refreshBrandingFromServerIfNeeded()

        loginButton.setOnClickListener { handleLogin() }
    }

    /**
     * Aplica as cores do tema (ColorManager) nos ícones e no botão.
     */
    private fun applyThemeColors() {
        val accent = ColorManager.accent

        usernameIcon.imageTintList = ColorStateList.valueOf(accent)
        passwordIcon.imageTintList = ColorStateList.valueOf(accent)

        // The button gradient runs from accent on the left to primary on the right. The 16dp
        // radius becomes pixels through density, so 2.0 gives 32px.
        val bg = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            // Accent -> Primary
            intArrayOf(accent, ColorManager.primary)
        ).apply {
            cornerRadius = 16f * resources.displayMetrics.density
        }
        loginButton.background = bg
        loginButton.setTextColor(Color.BLACK) // Sempre preto
    }

    /** Recupera logo e plano de fundo do cache (salvos pela cloud). */
    private fun applyBrandingFromCache() {
        // The refresh coroutine wrote these values on an earlier launch. On a first launch both
        // are null, so no background is loaded and the launcher icon is used.
        val prefs = getSharedPreferences(BRANDING_CACHE_PREFS, MODE_PRIVATE)
        val logoUrl = prefs.getString(BRANDING_KEY_LOGO, null)
        val backgroundUrl = prefs.getString(BRANDING_KEY_BG, null)
        if (!backgroundUrl.isNullOrBlank()) {
            Coil.imageLoader(loginBackgroundImage.context).enqueue(
                ImageRequest.Builder(loginBackgroundImage.context)
                    .data(backgroundUrl)
                    .target(loginBackgroundImage)
                    .build()
            )
        }
        // Both branches show the logo view and hide the title text. Only the image source differs:
        // the cached URL or the launcher icon.
        if (!logoUrl.isNullOrBlank()) {
            loginLogoImage.visibility = View.VISIBLE
            titleTextView.visibility = View.GONE
            Coil.imageLoader(loginLogoImage.context).enqueue(
                ImageRequest.Builder(loginLogoImage.context)
                    .data(logoUrl)
                    .target(loginLogoImage)
                    .build()
            )
        } else {
            loginLogoImage.visibility = View.VISIBLE
            titleTextView.visibility = View.GONE
            loginLogoImage.setImageResource(R.mipmap.ic_launcher)
        }
    }

    /** Ao entrar: se o cache for mais antigo que 24h, puxa logo/fundo do servidor; as cores seguem o controle do ColorManager. */
    private fun refreshBrandingFromServerIfNeeded() {
        // The coroutine is bound to lifecycleScope, so it is cancelled if the activity is
        // destroyed before the fetches finish.
        lifecycleScope.launch {
            val prefs = getSharedPreferences(BRANDING_CACHE_PREFS, MODE_PRIVATE)
            val lastFetch = prefs.getLong(BRANDING_KEY_LAST_FETCH, 0L)
            // A missing timestamp reads as 0 and forces a fetch. A fetch 90,000,000 ms ago exceeds
            // 86,400,000 and refetches. One fetched an hour ago (3,600,000 ms) is kept.
            if (lastFetch <= 0L || (System.currentTimeMillis() - lastFetch) > BRANDING_MAX_AGE_MS) {
                val branding = withContext(Dispatchers.IO) {
                    // runCatching turns any fetch exception into null. The cache and the timestamp
                    // then stay untouched, so the fetch is tried again on the next launch.
                    runCatching {
                        CloudSyncServiceNative(this@LoginActivity).fetchAppBranding()
                    }.getOrNull()
                }
                if (branding != null) {
                    // The timestamp is stamped only after a successful fetch, together with the
                    // new URLs.
                    prefs.edit()
                        .putString(BRANDING_KEY_LOGO, branding.logoUrl)
                        .putString(BRANDING_KEY_BG, branding.backgroundUrl)
                        .putString(BRANDING_KEY_MOVIES_SERIES_BG, branding.moviesSeriesBackgroundUrl)
                        .putString(BRANDING_KEY_UPDATED_AT, branding.updatedAt)
                        .putLong(BRANDING_KEY_LAST_FETCH, System.currentTimeMillis())
                        .apply()
                    // This runs back on the main thread after withContext returns, so Coil targets
                    // the views from the UI thread.
                    if (!branding.backgroundUrl.isNullOrBlank()) {
                        Coil.imageLoader(loginBackgroundImage.context).enqueue(
                            ImageRequest.Builder(loginBackgroundImage.context)
                                .data(branding.backgroundUrl)
                                .target(loginBackgroundImage)
                                .build()
                        )
                    }
                    // There is no else branch, so a blank logo URL from the server leaves whatever
                    // applyBrandingFromCache already showed.
                    if (!branding.logoUrl.isNullOrBlank()) {
                        loginLogoImage.visibility = View.VISIBLE
                        titleTextView.visibility = View.GONE
                        Coil.imageLoader(loginLogoImage.context).enqueue(
                            ImageRequest.Builder(loginLogoImage.context)
                                .data(branding.logoUrl)
                                .target(loginLogoImage)
                                .build()
                        )
                    }
                }
            }

            // Com controle de 24 horas: só refresca cores depois de 24h
            if (ColorManager.shouldRefreshFromServer(this@LoginActivity, COLORS_MAX_AGE_MS)) {
                withContext(Dispatchers.IO) {
                    runCatching { CloudSyncServiceNative(this@LoginActivity).fetchAppColors() }.getOrNull()
                }?.let { appColors ->
                    ColorManager.updateColors(
                        this@LoginActivity,
                        appColors.primary,
                        appColors.focusBorder,
                        appColors.fallbackBorder,
                        appColors.accent
                    )
                    // Re-tints the icons and rebuilds the button gradient so the open screen
                    // reflects the colors just stored.
                    applyThemeColors()
                }
            }
        }
    }

    private fun handleLogin() {
        // Both fields are trimmed, so input made only of spaces counts as empty and is rejected
        // without a request.
        val username = usernameEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()

        if (username.isEmpty() || password.isEmpty()) {
            showError("Informe usuário e senha")
            return
        }

        // Clears any earlier error before the new attempt and locks the form.
        showError(null)
        setLoading(true)

        lifecycleScope.launch {
            // loginAuto runs on the IO dispatcher and its Boolean result decides the branch.
            val success = withContext(Dispatchers.IO) {
                authRepository.loginAuto(username, password)
            }
            // Unlocks the form before branching, so a failed attempt leaves the fields editable
            // for a retry.
            setLoading(false)

            if (success) {
                goToNextScreen()
            } else {
                showError("Não foi possível conectar. Verifique usuário, senha ou DNS.")
            }
        }
    }

    /**
     * Disabling the button and fields while a request is in flight stops a second submit.
     */
    private fun setLoading(loading: Boolean) {
        loadingProgressBar.visibility = if (loading) View.VISIBLE else View.GONE
        loginButton.isEnabled = !loading
        usernameEditText.isEnabled = !loading
        passwordEditText.isEnabled = !loading
    }

    private fun showError(message: String?) {
        // Passing null or an empty string hides the error view and clears its text.
        if (message.isNullOrEmpty()) {
            errorTextView.visibility = View.GONE
            errorTextView.text = ""
        } else {
            errorTextView.visibility = View.VISIBLE
            errorTextView.text = message
        }
    }

    private fun goToNextScreen() {
        startActivity(Intent(this, PreloadActivity::class.java))
        // finish removes the login screen from the back stack, so pressing back from
        // PreloadActivity does not return here.
        finish()
    }
}
