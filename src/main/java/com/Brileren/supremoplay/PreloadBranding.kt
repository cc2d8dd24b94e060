package com.Brileren.supremoplay

import android.util.Log

/**
 * Preloads branding assets.
 */
internal class PreloadBranding(private val activity: PreloadActivity) {

    /**
     * Delegates to `activity.preloadBrandingAssets()`; failures are only logged.
     */
    suspend fun run() {
        try {
            // Exceptions are logged and not rethrown, so the caller always gets a normal return.
            activity.preloadBrandingAssets()
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Erro ao pré-carregar branding: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "PreloadActivity"
    }
}
