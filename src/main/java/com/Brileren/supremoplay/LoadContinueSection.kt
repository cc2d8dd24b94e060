package com.Brileren.supremoplay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SeriesActivity.loadContinueSection() {
    try {
        loadContinueList()
        // Showing touches views, so it runs on the main dispatcher.
        withContext(Dispatchers.Main) { showContinueSection() }
    } catch (e: Exception) {
        // Failures while loading the continue list are ignored
    }
}
