package com.Brileren.supremoplay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PreloadActivity.seriesParsed(
    seriesStreams: String
): List<Series> =
    withContext(Dispatchers.Default) {
        parseSeriesLight(seriesStreams)
    }
