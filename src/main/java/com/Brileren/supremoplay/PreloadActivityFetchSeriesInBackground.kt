package com.Brileren.supremoplay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PreloadActivity.seriesStreams(): String =
    withContext(Dispatchers.IO) {
        fetchSeries()
    }
