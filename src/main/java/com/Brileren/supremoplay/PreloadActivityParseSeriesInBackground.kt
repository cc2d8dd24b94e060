/*
 * Runs parseSeriesLight on the Default dispatcher, so CPU-bound parsing of the series JSON stays
 * off the main thread.
 */
package com.Brileren.supremoplay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PreloadActivity.parseSeriesInBackground(
    seriesJson: String
): List<Series> =
    withContext(Dispatchers.Default) {
        parseSeriesLight(seriesJson)
    }
