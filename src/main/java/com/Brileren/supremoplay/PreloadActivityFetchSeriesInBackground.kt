/*
 * Runs the blocking fetchSeries on the IO dispatcher and returns its string.
 */
package com.Brileren.supremoplay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PreloadActivity.fetchSeriesInBackground(): String =
    withContext(Dispatchers.IO) {
        fetchSeries()
    }
