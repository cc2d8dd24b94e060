package com.Brileren.supremoplay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun PreloadActivity.seriesStreams(): String =
    withContext(Dispatchers.IO) {
        fetchSeries()
    }
