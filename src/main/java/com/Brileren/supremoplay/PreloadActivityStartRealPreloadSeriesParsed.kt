package com.Brileren.supremoplay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun PreloadActivity.seriesParsed(
    seriesStreams: String
): List<Series> =
    withContext(Dispatchers.Default) {
        parseSeriesLight(seriesStreams)
    }
